/*
 * Lists the callbacks that a channel's listeners receive: connect response, channel error,
 * disconnect response and each video data item. CM_VideoService calls each one on every registered
 * listener of that channel, in list order.
 */
package com.mivino.monitor.center.videomgr;

import com.mivino.ioframe.IOSession;
import com.mivino.monitor.center.outlet.CM_Constants;
import com.mivino.monitor.util.CM_Channel;

public interface CM_VideoManagerListener {
	void onChannelConnectResponse(int errCode, long channelKey, CM_Channel channel, CM_Constants.UI_MODULE_ID caller, IOSession session);
	void onChannelError(long channelKey, VidoeError error);
	void onChannelDisconnetResponse(int errCode, long channelKey, CM_Constants.UI_MODULE_ID caller);
	void onNotifyVideoData(long channelKey, VideoData videoData);
}
