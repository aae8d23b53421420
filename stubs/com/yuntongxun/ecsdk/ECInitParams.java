/*
 * Stand-in for the login parameters of the chat and call SDK of package com.yuntongxun.ecsdk
 * (a chat and call sign-in service), which can't be had here: the account, its password and who
 * is told the outcome. See ECDevice.
 */
package com.yuntongxun.ecsdk;

public class ECInitParams {
    private String mUserid;
    private String mPwd;
    private ECDevice.OnECDeviceConnectListener mListener;

    public String getUserid() {
        return mUserid;
    }

    public void setUserid(String userid) {
        mUserid = userid;
    }

    public String getPwd() {
        return mPwd;
    }

    public void setPwd(String pwd) {
        mPwd = pwd;
    }

    public ECDevice.OnECDeviceConnectListener getOnDeviceConnectListener() {
        return mListener;
    }

    public void setOnDeviceConnectListener(ECDevice.OnECDeviceConnectListener listener) {
        mListener = listener;
    }
}
