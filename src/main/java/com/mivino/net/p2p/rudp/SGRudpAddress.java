/*
 * Holds an address as a type tag plus raw address bytes.
 */
package com.mivino.net.p2p.rudp;

import com.mivino.lang.SGUShort;

public class SGRudpAddress{

	 SGUShort type;
	 byte data[] ;

}
