/*
 * Keeps one shared instance that owns a single CM_CenterController, created lazily and initialised
 * with init(1, 2) when the instance is first built. Only the context from that first call is
 * stored; later calls ignore theirs.
 */
package com.bribenor.kindergarten.yst.sdkdevcenter;

import android.content.Context;

import com.mivino.monitor.center.outlet.CM_CenterController;

public class CM_SDKDevResCenter {
	private static CM_SDKDevResCenter mAppRes = null;
	private CM_CenterController centerController = null;
	private Context context;
	
	
	public CM_SDKDevResCenter(Context contecx){
		this.context = contecx;
		getCenterController().init(1, 2);
	}
	
	
	public static CM_SDKDevResCenter getSDKDevResCenter(Context context){
		if(mAppRes == null)
			mAppRes = new CM_SDKDevResCenter(context);
		return mAppRes;
	}
	
	
	
	public CM_CenterController getCenterController(){
		if(centerController == null)
			centerController = new  CM_CenterController();
		return centerController;
	}

}
