/*
 * Holds the fields of a packet header as package-private values with no behavior.
 */
package com.mivino.ioframe;

/* packet header */
class FixedHead {
	int 	pdulen;

    boolean	isMore;
    boolean	isUsedConnId;
    int	    mask;
    int	    cmd;

    long	pkgId;
    int	    pkgCnt;
    int	    len;

    int	    localConnId;
    int	    remoteConnId;

    byte[] key;
};
