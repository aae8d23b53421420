package com.mivino.net;

/**
 * Result of a request handed to the network layer.
 */
public enum SGNetResult {
	HR_SUCCESS, HR_ERROR, HR_UNKNOW
}
