/*
 * Declares an empty class with no fields or methods, so its instances hold no state.
 */
package com.mivino.net.p2p.rudp.structs;

public class SGRudpAttribute
{
}
