/*
 * Callbacks through which CM_UserManager reports login, password change, disconnect, permission
 * and balance messages. Result parameters carry the server's integer code as read, except
 * reconnect failure, which gets a fixed local code.
 */
package com.mivino.monitor.center.usermgr;

public interface CM_UserManagerListener
{
	public void onUserDataReady(int result);
	
	public void onConnectError(int result);
	
	public void onUnrecvError(int result);
	
	public void onChangePasswordResponse(int result);
	public void onNotifyClientLogout(int result);
	
	public void onNotifyClientReconnectFailed(int result);

	/**
	 * @brief  查询用户权限信息
	 * */
	public void onGetOwnerPermDataReply(int result, boolean perm);

	/**
	 * @brief  权限更改
	 * */
	public void onNotifyPermChange(boolean perm, boolean ptzPerm);

	/**
	 * @brief  获取用户计价类型和余额
	 * */
	public void onGetAccountBalanceInfo(
			int result, long uiAccountID, long ulCHCnt);
	
	/**
	 * @brief  同步计价类型和余额[用户帐号计价信息发生变化]
	 * */
	public void onSyncLogonAccountBalanceInfo(long uiAccountID, long ulCHCnt);
	
	
}
