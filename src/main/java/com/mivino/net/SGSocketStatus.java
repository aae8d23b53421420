package com.mivino.net;

/**
 * State of a socket reported with a TCP error.
 */
public enum SGSocketStatus {
	SS_ERROR
}
