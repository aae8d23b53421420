/*
 * Holds static helpers for RUDP errors.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.util.SGAssert;

public class SGRudpCommonMethod {
	
	
	/**
	 * Returns the constant name for the ordinals of SUCCESS, UNKNOWN, REMOTE_DISCONNECT and
	 * RETRANSMIT_TIMEOUT; any other value trips SGAssert.isTrue(false), and if that returns, the
	 * result is null.
	 */
	public static String LookupRudpErr(int iErr)
	{
		String Text = null;
		if( iErr==SGRudpError.RUDP_E_SUCCESS.ordinal() )
		{
			Text = "RUDP_E_SUCCESS";
		}
		else if( iErr==SGRudpError.RUDP_E_UNKNOWN.ordinal()  )
		{
			Text = "RUDP_E_UNKNOWN";
		}
		else if( iErr==SGRudpError.RUDP_E_REMOTE_DISCONNECT.ordinal()  )
		{
			Text = "RUDP_E_REMOTE_DISCONNECT";
		}
		else if( iErr==SGRudpError.RUDP_E_RETRANSMIT_TIMEOUT.ordinal()  )
		{
			Text = "RUDP_E_RETRANSMIT_TIMEOUT";
		}
		else
		{
			SGAssert.isTrue(false);
		}
		return Text;
	}

	private static long FIELD_OFFSET()	{ 
		return 0L;
	} 

	public SGRudpCommonMethod(){
	}
}
