/*
 * Enum of timer kinds: public address probe, public address update and tick.
 */
package com.mivino.net.p2p.structs;

public enum SGTimerType {
	TIMER_PROBE_PUBLIC_ADDR,
	TIMER_UPDATE_PUBLIC_ADDR,
	TIMER_TICK;
}
