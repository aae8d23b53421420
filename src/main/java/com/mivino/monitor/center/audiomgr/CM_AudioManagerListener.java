/*
 * Empty callback type that startListen stores with the listen record.
 */
package com.mivino.monitor.center.audiomgr;

public abstract interface CM_AudioManagerListener
{

}
