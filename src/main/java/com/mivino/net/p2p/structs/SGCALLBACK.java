/*
 * Enum with one constant, TT_CALLBACK, used as a callback type tag.
 */
package com.mivino.net.p2p.structs;

public enum SGCALLBACK {
	TT_CALLBACK,
}
