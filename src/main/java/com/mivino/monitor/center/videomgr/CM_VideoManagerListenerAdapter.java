/*
 * Implements every CM_VideoManagerListener callback with an empty body, so a subclass can override
 * only the events it needs and ignore the rest.
 */
package com.mivino.monitor.center.videomgr;

import com.mivino.ioframe.IOSession;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.util.CM_Channel;

public class CM_VideoManagerListenerAdapter implements CM_VideoManagerListener {

	@Override
	public void onChannelConnectResponse(int errCode, long channelKey,
			CM_Channel channel, CM_Constants.UI_MODULE_ID caller, IOSession session) {

	}

	@Override
	public void onChannelError(long channelKey, VidoeError error) {

	}

	@Override
	public void onChannelDisconnetResponse(int errCode, long channelKey,
			CM_Constants.UI_MODULE_ID caller) {

	}

	@Override
	public void onNotifyVideoData(long channelKey, VideoData videoData) {

	}

}
