// Stand-in for the EZVIZ camera cloud client (com.videogo.openapi.EZOpenSDK). No camera cloud can be
// reached here: the stand-in keeps the access token, opens the cloud service for a phone number
// with a one-time SMS code (written to the log, as no SMS gateway exists), lists no cameras of its
// own and plays through EZPlayer. Only the members the app calls.
package com.videogo.openapi;

import android.app.Application;
import android.util.Log;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class EZOpenSDK {

    private static final String TAG = "EZOpenSDK";

    /** Error code of the stand-in: the phone number already has the service. */
    private static final int ERROR_PHONE_BOUND = 110012;
    /** Error code of the stand-in: no SMS code was sent to this phone, or it does not match. */
    private static final int ERROR_WRONG_SMS_CODE = 110001;

    private static final EZOpenSDK INSTANCE = new EZOpenSDK();

    private String mAccessToken;
    private final Map<String, String> mSmsCodes = new HashMap<String, String>();
    private final Set<String> mOpenedPhones = new HashSet<String>();
    private final Random mRandom = new Random();

    public static void initLib(Application application, String appKey, String extra) {
    }

    public static EZOpenSDK getInstance() {
        return INSTANCE;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /** The stand-in cloud holds no cameras of its own; the app server lists them. */
    public List<EZCameraInfo> getCameraList(int pageIndex, int pageSize) throws BaseException {
        return new ArrayList<EZCameraInfo>();
    }

    public synchronized boolean getOpenEzvizServiceSMSCode(String phone) throws BaseException {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mSmsCodes.put(phone, code);
        Log.i(TAG, "SMS code for " + phone + ": " + code);
        return true;
    }

    public synchronized boolean openEzvizService(String phone, String smsCode) throws BaseException {
        if (mOpenedPhones.contains(phone)) {
            throw new BaseException("phone already bound", ERROR_PHONE_BOUND);
        }
        String code = mSmsCodes.get(phone);
        if (code == null || !code.equals(smsCode)) {
            throw new BaseException("wrong SMS code", ERROR_WRONG_SMS_CODE);
        }
        mSmsCodes.remove(phone);
        mOpenedPhones.add(phone);
        return true;
    }

    /** The stand-in has no login page; nothing is opened. */
    public void openLoginPage() {
    }

    public EZPlayer createPlayer(String cameraId) {
        return new EZPlayer(mAccessToken);
    }
}
