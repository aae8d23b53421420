/*
 * Lazily creates and caches one MyPlayerController, and inside it one CM_PlayerController built
 * from the SDK device resource center for the stored context. Only the first caller's context is
 * kept, and contexts passed on later calls are ignored.
 */
package com.bribenor.kindergarten.yst.center;

import android.content.Context;

import com.bribenor.kindergarten.yst.center.videomgr.CM_PlayerController;
import com.bribenor.kindergarten.yst.sdkdevcenter.CM_SDKDevResCenter;

public class MyPlayerController {
	private Context mContext;
	private static MyPlayerController mController = null;
	private CM_PlayerController playerController = null;

	public MyPlayerController(Context context) {
		mContext = context;
	}

	/**
	 * Returns the shared instance, creating it on first call; mContext here is only used when the
	 * instance is still null.
	 */
	public static MyPlayerController getMyPlayerController(Context mContext) {
		if (mController == null) {
			mController = new MyPlayerController(mContext);
		}
		return mController;
	}

	/**
	 * The player controller is created on first request and reused afterwards, so every caller
	 * shares the same playback state.
	 */
	public CM_PlayerController getPlayerController() {
		if (playerController == null) {
			playerController = new CM_PlayerController(CM_SDKDevResCenter.getSDKDevResCenter(mContext));
		}
		return playerController;
	}
}
