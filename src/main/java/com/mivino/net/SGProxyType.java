package com.mivino.net;

/**
 * Kind of proxy a connection goes through.
 */
public enum SGProxyType {
	PT_INVALID, PT_SOCKS4, PT_SOCKS5, PT_HTTPCONNECT, PT_HTTPTUNNEL
}
