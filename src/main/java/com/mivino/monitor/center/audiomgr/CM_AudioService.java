/*
 * The constructor ignores its controller and uninitialize does nothing; the listen record field
 * stays null.
 */
package com.mivino.monitor.center.audiomgr;

import com.mivino.monitor.center.outlet.CM_CenterController;

public class CM_AudioService {
	private CM_ListenRealTimeData audioInfos = null;
	public CM_AudioService(CM_CenterController centerController) {
	} 

	public void uninitialize() {
	}
}
