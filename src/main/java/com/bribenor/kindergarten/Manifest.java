package com.bribenor.kindergarten;

public final class Manifest {

	/**
	 * These permission strings are compared by exact value and must match the names declared for
	 * the app.
	 */
	public static final class permission {
		/** 推送消息需要的权限. */
		public static final String JPUSH_MESSAGE = "com.bribenor.kindergarten.permission.JPUSH_MESSAGE";
		/** For RongCloud SDK, youer should claim the permission for you app. */
		public static final String RECEIVE_MSG = "com.bribenor.kindergarten.permission.RECEIVE_MSG";
		/** 来电需要的权限. */
		public static final String INCOMING_CALL = "com.bribenor.kindergarten.permission.INCOMING_CALL";
	}
}
