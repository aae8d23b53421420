/*
 * Abstract base that restates all ten callbacks of CM_UserManagerListener as abstract. It supplies
 * no default behaviour, so a subclass must still implement every one.
 */
package com.mivino.monitor.center.usermgr;

public abstract class CM_UserManagerListenerAdapter implements CM_UserManagerListener
{
	@Override
	public abstract void onUserDataReady(int result);

	@Override
	public abstract void onConnectError(int result);

	@Override
	public abstract void onUnrecvError(int result);

	@Override
	public abstract void onChangePasswordResponse(int result);

	@Override
	public abstract void onNotifyClientLogout(int result);

	@Override
	public abstract void onNotifyClientReconnectFailed(int result);

	@Override
	public abstract void onGetOwnerPermDataReply(int result, boolean perm);

	@Override
	public abstract void onNotifyPermChange(boolean perm, boolean ptzPerm);

	@Override
	public abstract void onGetAccountBalanceInfo(int result, long uiAccountID,
			long ulCHCnt);

	@Override
	public abstract void onSyncLogonAccountBalanceInfo(long uiAccountID,
			long ulCHCnt);

}
