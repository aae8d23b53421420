/*
 * Enum of log levels in declaration order from LL_BASE to LL_FULL, with no explicit codes.
 */
package com.mivino.net.p2p.structs;

public enum SGLogLel {
    LL_BASE,
    LL_PDU,
    LL_LOWEST,
    LL_BELOW_NORMAL,
    LL_NORMAL,
    LL_ABOVE_NORMAL,
    LL_HIGHEST,
    LL_FULL,
}
