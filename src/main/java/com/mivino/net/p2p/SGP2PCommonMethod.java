/*
 * Static helpers for debug output and for mapping error and status types of the rudp and P2P
 * layers to names or P2P error values. OutputRelayInfo prints a relay array when
 * SGP2PConstants.DBG_OUTPUT is nonzero, calling LookupRelayType for each entry. The Lookup methods
 * turn codes into the names of their constants. The Rudp and Sock conversion methods translate
 * lower-layer errors into SGP2PError values or their ordinals. Each lookup and rudp switch sends
 * an unexpected value to SGAssert.isTrue(false); if that call returns, the result is null or falls
 * back to P2P_E_UNKNOWN.
 */
package com.mivino.net.p2p;

import com.mivino.ioframe.IOError;
import com.mivino.net.p2p.rudp.SGRudpError;
import com.mivino.net.p2p.structs.SGP2PError;
import com.mivino.net.p2p.structs.SGP2PRelayInfo;
import com.mivino.net.p2p.structs.SGP2PStatus;
import com.mivino.util.SGAssert;

import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.List;

/**
 * 此类用于打印一些辅助内容<p>
 *
 * 1. 显示打印的信息
 * <li>myprintf(String format, Object... args) 日志输出（当前为空实现）
 * <li>OutputSockAddr 显示SocketAddress（当前为空实现）
 * <li>OutputRelayInfo 显示SGP2PRelayInfo
 * <li>LookupBool 得到Bool的字符串 false和true
 * 
 * 2. 通过一些InputSGP2PError得到对应的String
 * <li>LookupP2PErr 通过InputSGP2PError得到对应的String
 * <li>LookupP2PStatus 更近一步 通过InputSGP2PStatus得到对应的String
 * 
 * 3. 其它
 * <li>LookupIOErr 返回 "SUCCESS" "FAIL" "TIMEOUT" 中三个其一
 * <li>RudpErr2P2PErr SGRudpError 返回 int
 * <li>RudpErr2P2PErrT SGRudpError 返回 SGP2PError
 * <li>SockErr2P2PErr int 参数&返回值
 */
public class SGP2PCommonMethod {
	
	
	public static void myprintf(String format, Object... args) {
	}


	//--------------------------------------------------------------------------
			public static void OutputSockAddr(String strClass, List<SocketAddress> SALst, int nCnt) {
			}		
			
			public static void OutputSockAddr(String strClass, SocketAddress[] SALst, int nCnt) {
			}		
		
	
	//--------------------------------------------------------------------------
			public static void OutputRelayInfo(String strClass, List<SGP2PRelayInfo> RelayInfoLst, int nCnt) {

		}
			
			public static void OutputRelayInfo(String strClass, SGP2PRelayInfo[] RelayInfoLst, int nCnt) {
				// DBG_OUTPUT is a compile-time constant, currently 1, so this early return is
				// taken only if that constant is changed to 0.
				if( 0 == SGP2PConstants.DBG_OUTPUT ) {
					return;
				}
				
				// The text starts with strClass and gets one line appended per relay, then goes
				// out in a single println call.
				String strList = "";
				
				strList += strClass;
		        
		        String ss = "OutputRelayInfo {0} Address={1}:{2} {3}\n";
		        // Only the first nCnt entries are read, so nCnt must not exceed the array length
		        // and each of those entries needs a non-null addrRelay. With nCnt 0, only strClass
		        // is printed.
		        for (int i=0; i<nCnt; i++) {
	        		// Entries are numbered from 1: for i equal to 0 the line begins
	        		// "OutputRelayInfo 1 Address=".
	        		String strAddr = MessageFormat.format(ss, new Object[] {
										i+1,// 从1开始
										RelayInfoLst[i].addrRelay.getHostName(), 
										RelayInfoLst[i].addrRelay.getPort(),
										LookupRelayType(RelayInfoLst[i].eRelay)
	                                });
	        		
	                strList += strAddr;
		        }

		        System.out.println(strList);

			}		
			
	//--------------------------------------------------------------------------
			public static String LookupRelayType(int e) {
				String Str = null;
				// Only 0 and 1 are known relay types. Any other value hits the assertion and, if
				// that returns, yields null, which MessageFormat in OutputRelayInfo prints as
				// "null".
				switch (e)
				{
				case 0: // rylay_udp
		          Str = "rylay_udp";
		          break;
				case 1: // rylay_tcp
		          Str = "rylay_tcp";
		          break;
				default:
		          SGAssert.isTrue(false);
		          break;
				}
				return Str;
		}

			public static String LookupBool(boolean b) {
				return (  b ? "true" : "false");
			}
		
	//--------------------------------------------------------------------------
	public static String LookupP2PErr(int nError) {
		String Str = null;
		// Maps the codes 0 to 4 to fixed SGP2PError constants and delegates to the enum overload
		// for the name, so 3 gives "P2P_E_RETRANSMIT_TIMEOUT". Codes outside 0 to 4 hit the
		// assertion and return null.
		switch(nError)
		{
		case 0: 
	      Str = LookupP2PErr(SGP2PError.P2P_E_SUCCESS);
	      break;
		case 1: 
	      Str = LookupP2PErr(SGP2PError.P2P_E_UNKNOWN);
	      break;
		case 2: 
	      Str = LookupP2PErr(SGP2PError.P2P_E_REMOTE_DISCONNECT);
	      break;
		case 3: 
	      Str = LookupP2PErr(SGP2PError.P2P_E_RETRANSMIT_TIMEOUT);
	      break;
		case 4: 
	      Str = LookupP2PErr(SGP2PError.P2P_E_NET_TIMEOUT);
	      break;
		default:
	      SGAssert.isTrue(false);
	      break;
		}
		return Str;
	}

	public static String LookupP2PErr(SGP2PError error) {
		String Str = null;
		// Switching on a null enum throws NullPointerException before any case is tested; the same
		// holds for the other enum switches in this class.
		switch(error) 
	    {
	      case P2P_E_SUCCESS: 
	        Str = "P2P_E_SUCCESS";
	        break;
	      case P2P_E_UNKNOWN: 
	        Str = "P2P_E_UNKNOWN";
	        break;
	      case P2P_E_REMOTE_DISCONNECT: 
	        Str = "P2P_E_REMOTE_DISCONNECT";
	        break;
	      case P2P_E_RETRANSMIT_TIMEOUT: 
	        Str = "P2P_E_RETRANSMIT_TIMEOUT";
	        break;
	      case P2P_E_NET_TIMEOUT: 
	        Str = "P2P_E_NET_TIMEOUT";
	        break;
	      default:
	        SGAssert.isTrue(false);
	        break;
	    }
	    return Str;
	}
	
	public static String LookupP2PStatus(SGP2PStatus e) {
		String str = null;
		// The seven listed statuses map to their own names; any other SGP2PStatus constant reaches
		// the assertion and returns null.
		switch(e) 
	    {
		  case P2P_STATUS_START_TRY_DIRECT_PRIVATE: 
	        str = "P2P_STATUS_START_TRY_DIRECT_PRIVATE";
	        break;
      	case P2P_STATUS_START_TRY_DIRECT_PUBLIC: 
	        str = "P2P_STATUS_START_TRY_DIRECT_PUBLIC";
	        break;
	      case P2P_STATUS_START_TRY_UDP_RELAY: 
	        str = "P2P_STATUS_START_TRY_UDP_RELAY";
	        break;
		  case P2P_STATUS_USE_DIRECT: 
	        str = "P2P_STATUS_USE_DIRECT";
	        break;
	      case P2P_STATUS_USE_UDP_RELAY: 
	        str = "P2P_STATUS_USE_UDP_RELAY";
	        break;
		  case P2P_STATUS_KEEPALIVE_TIMEOUT: 
	        str = "P2P_STATUS_KEEPALIVE_TIMEOUT";
	        break;
	      case P2P_STATUS_CONNECT_FAILED: 
	        str = "P2P_STATUS_CONNECT_FAILED";
	        break;

	      default:
	        SGAssert.isTrue(false);
	        break;
	    }
	    return str;
	}	
		
	//--------------------------------------------------------------------------
	public static String LookupIOErr(IOError error) {
		String Str = null;
		switch(error) 
	    {
	      case SUCCESS:
	        Str = "SUCCESS";
	        break;
	      case FAIL:
	        Str = "FAIL";
	        break;
	      case TIMEOUT:
	        Str = "TIMEOUT";
	        break;
	      default:
	        SGAssert.isTrue(false);
	        break;
	    }
	    return Str;
	}
	
	//--------------------------------------------------------------------------
	//参数：rudp的err
	//返回值：返回p2p的err,int型
		public static int RudpErr2P2PErr(SGRudpError iRudpErr) {
			int iP2PErr = 0;
			
		// The result is an ordinal, so its number follows the declaration order of SGP2PError
		// rather than a fixed code. P2P_E_NET_TIMEOUT never comes out of this mapping.
		switch(iRudpErr)
		{
		  case RUDP_E_SUCCESS:
			iP2PErr = SGP2PError.P2P_E_SUCCESS.ordinal();
		    break;
		  case RUDP_E_UNKNOWN:
		    iP2PErr = SGP2PError.P2P_E_UNKNOWN.ordinal();
		    break;
		  case RUDP_E_REMOTE_DISCONNECT:
		    iP2PErr = SGP2PError.P2P_E_REMOTE_DISCONNECT.ordinal();
		    break;
		  case RUDP_E_RETRANSMIT_TIMEOUT:
		    iP2PErr = SGP2PError.P2P_E_RETRANSMIT_TIMEOUT.ordinal();
		    break;
		  default:
		    SGAssert.isTrue(false);
		    // After the assertion, an unmapped rudp code falls back to P2P_E_UNKNOWN, not to the
		    // zero the variable started with.
		    iP2PErr = SGP2PError.P2P_E_UNKNOWN.ordinal();
		    break;
		}
		
		return iP2PErr;
	}	
	
	// 参数：rudp的err
	// 返回值：返回p2p的err,SGP2PError枚举类型
	public static SGP2PError RudpErr2P2PErrT(SGRudpError iRudpErr) {
		// The initial P2P_E_SUCCESS is always overwritten, since every branch, the default
		// included, assigns a value.
		SGP2PError iP2PErr = SGP2PError.P2P_E_SUCCESS;
		
		switch( iRudpErr ) {
			case RUDP_E_SUCCESS:
				iP2PErr = SGP2PError.P2P_E_SUCCESS; 
				break;
				
			case RUDP_E_UNKNOWN:
				iP2PErr = SGP2PError.P2P_E_UNKNOWN;
				break;
				
			case RUDP_E_REMOTE_DISCONNECT:
				iP2PErr = SGP2PError.P2P_E_REMOTE_DISCONNECT;
				break;

			case RUDP_E_RETRANSMIT_TIMEOUT:
				iP2PErr = SGP2PError.P2P_E_RETRANSMIT_TIMEOUT;
				break;
				
			default:
				SGAssert.isTrue(false);
				iP2PErr = SGP2PError.P2P_E_UNKNOWN;
				break;
		}
		
		return iP2PErr;
	}
	
	//--------------------------------------------------------------------------
	public static int SockErr2P2PErr(int iErr) {
		// The result starts as the ordinal of P2P_E_UNKNOWN and only input 0 replaces it. So 0
		// maps to 0, and any other socket error, such as -1, maps to that ordinal.
		int iP2PErr = SGP2PError.P2P_E_UNKNOWN.ordinal();
		
		switch( iErr ) {
			case 0: // 0 is success
				// Case 0 falls through into default, which only breaks, so the fall-through
				// changes nothing.
				iP2PErr = 0;
			default:
				break;
		}
		return iP2PErr;
	}
}
