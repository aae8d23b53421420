/*
 * Wraps one InetSocketAddress as a peer address that can be built from a numeric IP and a port,
 * copied, and compared by value. setAddress turns the long into a string with
 * SGNetIPLimit.BigIntToString and builds the socket address from that string and the port. The
 * copy constructor and operatorEquals share the source's InetSocketAddress reference and do not
 * build a new one. equals and hashCode both treat a null address as a value, so two empty
 * instances are equal and both hash to 0.
 */
package com.mivino.net.p2p.rudp.structs;

import com.mivino.net.SGNetIPLimit;
import com.mivino.util.SGAssert;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class SGRudpAddrT
{
	/**
	 * Null until setAddress or operatorEquals sets it, and it must be set before getHostName,
	 * getPort or getInetAddress is called.
	 */
	public InetSocketAddress socketaddress;

	public SGRudpAddrT()
	{

	}

	public SGRudpAddrT( SGRudpAddrT addr )
	{
		operatorEquals( addr );
	}

	public void operatorEquals( SGRudpAddrT addr )
	{
		SGAssert.isTrue( addr != null );
		this.socketaddress = addr.socketaddress;
	}

	public String getHostName()
	{
		return socketaddress.getHostName();
	}

	public int getPort()
	{
		return socketaddress.getPort();
	}

	/**
	 * 域名与InetAddress转换调用方法：public static InetAddress getByName(String host)throws UnknownHostException{}
	 * @return InetAddress
	 */
	@SuppressWarnings("static-access")
	public InetAddress getInetAddress()
	{
		InetAddress in = null;
		// getByName is static, so the call works through the null local. On an unknown host the
		// stack trace is printed and null is returned.
		try
		{
			in = in.getByName(getHostName());
		}
		catch( UnknownHostException e )
		{
			e.printStackTrace();
		}
		
		return in;
	}

	public void setAddress( long lIP, int nPort )
	{
		BigInteger bigInt = BigInteger.valueOf( lIP );

		String strAddr = SGNetIPLimit.BigIntToString( bigInt );

		socketaddress = new InetSocketAddress( strAddr, nPort );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( obj instanceof SGRudpAddrT )
		{
			SGRudpAddrT addrT = (SGRudpAddrT)obj;
			return socketaddress == null ? addrT.socketaddress == null : socketaddress.equals( addrT.socketaddress );
		}

		// Object.equals is identity, so for null or any object of another type this returns false.
		return super.equals( obj );
	}

	public int hashCode()
	{
		return socketaddress == null ? 0 : socketaddress.hashCode();
	}

}
