/*
 * Static access point to one shared CM_SDKDevResCenter and its CM_CenterController, through which
 * callers log in and reach the user and device managers. The constructor stores the context and
 * handler-backed user listener in static fields, so every static method below works on whatever
 * the latest instance set up. The context must be stored before the first getSDKDevResCenter call,
 * because that call builds the resource center with it. releaseSDKDevRes drops the cached
 * references and this instance's listener, so later calls fetch the managers again from the
 * resource center.
 */
package com.bribenor.kindergarten.yst.sdkdevcenter;

import android.content.Context;
import android.os.Handler;

import com.mivino.monitor.center.devmgr.CM_DevManager;
import com.mivino.monitor.center.usermgr.CM_UserManager;
import com.bribenor.kindergarten.yst.center.devmgr.CM_GetDevListInterface;
import com.bribenor.kindergarten.yst.center.usermgr.CM_UserManagerInterface;

public class CM_SDKDevCenter {
	private static final String TAG = "--->SG_AppCenter<---";
	private static CM_SDKDevResCenter appResCenter = null;
	private static CM_UserManagerInterface userManagerListener = null;
	private CM_UserManagerInterface ownUserListener = null;

	private static Context mContext;
	
	private static CM_SDKDevCenter mAppCenter = null;

	/**
	 * mContext is assigned first so the getSDKDevResCenter call just after it has a context if it
	 * creates the resource center; each new instance replaces the shared static listener.
	 */
	public CM_SDKDevCenter(Context context,Handler handler) {
		mContext = context;
		appResCenter = getSDKDevResCenter();
		userManagerListener = new CM_UserManagerInterface(handler);
		ownUserListener = userManagerListener;
	}

	/**
	 * Caches the result; since CM_SDKDevResCenter keeps its own single instance, refetching after
	 * release returns that same object.
	 */
	public static CM_SDKDevResCenter getSDKDevResCenter() {
		if (appResCenter == null) 
			appResCenter =  CM_SDKDevResCenter.getSDKDevResCenter(mContext);
		return appResCenter;
	}

	/** 用户接口 **/
	private static CM_UserManager userManager = null;

	/**
	 * Refetched on every call rather than cached, so the static field always holds the manager
	 * last handed out, which releaseSDKDevRes uses to unregister.
	 */
	public static final CM_UserManager getUserManager() {
		userManager = getSDKDevResCenter().getCenterController().getUserManager();
		return userManager;
	}

	/**
	 * The listener is registered after login returns, whatever the result code, which is passed
	 * back unchanged.
	 */
	public static final int userLogin(String userName, String userPwd, String host, short port) {
		int result = getSDKDevResCenter().getCenterController().getLoginManager().login(userName, userPwd, host, port);
		addUserListener();
		return result;
	}

	public static final void addUserListener() {
		getUserManager().addListener(userManagerListener);
	}

	public static final void removeUserListener() {
		getUserManager().removeListener(userManagerListener);
	}

	/** 设备接口 **/
	private static CM_DevManager devManager = null;

	/**
	 * Fetched once and reused until releaseSDKDevRes clears the cache.
	 */
	public static final CM_DevManager getDevManager() {
		if (devManager == null)
			devManager = getSDKDevResCenter().getCenterController().getDevManager();
		return devManager;
	}

	public static final void addDevListener(CM_GetDevListInterface devInterface) {
		getDevManager().addListener(devInterface);
	}

	public static final void removeDevListener(CM_GetDevListInterface devInterface) {
		getDevManager().removeListener(devInterface);
	}

	public final void userLogout() {
		System.out.println(appResCenter == null);
		getSDKDevResCenter().getCenterController().unInit();
	}

	public final void getUserPermData() {
		getUserManager().getOwnerPermData();
	}

	/**
	 * The shared listener is cleared only if it is still the one this instance created, so a
	 * listener from a newer instance stays in place.
	 */
	public final void releaseSDKDevRes() {
		if (appResCenter != null) {
			appResCenter = null;
		}
		if (userManager != null)
			userManager.removeListener(ownUserListener);
		if (userManagerListener == ownUserListener) {
			userManagerListener = null;
		}
		if (devManager != null) {
			devManager = null;
		}
		if (userManager != null) {
			userManager = null;
		}
		if (mAppCenter != null) {
			try {
				mAppCenter.finalize();
				mAppCenter = null;
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null after the owning instance has released its resources.
	 */
	public static CM_UserManagerInterface getUserManagerListener() {
		return userManagerListener;
	}

	
}
