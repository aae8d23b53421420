/*
 * Runs the flow that opens the EZOpenSDK service for the logged-in user's phone number. On
 * creation it reads the stored login and sets up the title bar, then requests an SMS code and
 * shows a dialog for entering it. Two static AsyncTasks make the SDK calls off the main thread:
 * one requests the code, the other opens the service with the phone and the code. Each task keeps
 * an error code that its onPostExecute turns into a toast, unless the code is in a short list of
 * silent codes.
 */
package com.bribenor.kindergarten.cameras.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.cameras.adapter.HomeAdapter;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECListDialog;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.common.utils.ToastUtil;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.Utils;
import com.videogo.widget.TitleBar;

public class YSYOpenServiceActivity extends AbstractActivity {
    protected static final String TAG = "CameraListActivity";

    private LinearLayout mNoCameraTipLy = null;
    private LinearLayout mGetCameraFailTipLy = null;
    private TextView mCameraFailTipTv = null;
    private EZOpenSDK mEZOpenSDK = null;
    private Context mContext ;
    SwipeRefreshLayout mSwiftLayout;
    private LoginData mLoginData;
    String userPhone;

    private boolean mHeaderOrFooter = true;
    private View mNoMoreView;
    private HomeAdapter mAdapter;


    private TitleBar mPortraitTitleBar = null;

    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ysy_login);
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        // userPhone must be set before judgeNoOpenService runs, because every task started from
        // there sends this number.
        userPhone = mLoginData.getPhoneNum();
        initTitleBar();
        // Assigned before judgeNoOpenService, which hands mContext to the dialog and to both
        // tasks.
        mContext = YSYOpenServiceActivity.this;
        mEZOpenSDK = EZOpenSDK.getInstance();
        judgeNoOpenService();
    }


    private void initTitleBar(){
        mPortraitTitleBar = (TitleBar) findViewById(R.id.tb_openservice);
        mPortraitTitleBar.setVisibility(View.VISIBLE);
        mPortraitTitleBar.setTitle("开通服务");
        mPortraitTitleBar.addBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only finishes the activity.
                YSYOpenServiceActivity.this.finish();
            }
        });

    }



    /**
     * Requests an SMS code straight away, shows a notice and then builds the code-entry dialog.
     * Its get-code button sends another request, cancel closes the dialog and the activity, and
     * confirm starts OpenYSServiceTask when the field is not empty.
     */
    private void judgeNoOpenService () {

        new GetSmsCodeTask(mContext).execute(userPhone);
        android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(YSYOpenServiceActivity.this);
        builder.setMessage("如果您要观看宝贝们在学校的情况，请先注册开通萤石云服务").show();
        final ECListDialog dialog = new ECListDialog(mContext);
        // Back presses cannot dismiss the dialog, so leaving goes through the cancel button, which
        // also finishes the activity.
        dialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        // The views below are looked up in this inflated view, not in the activity's own layout.
        View view = inflater.inflate(R.layout.dialog_ysy_login, null, true);
        dialog.setContentView(view);
        final EditText sysMSMCode = (EditText) view.findViewById(R.id.et_sys_msmcode);
        final TextView tvSYSSure = (TextView) view.findViewById(R.id.tv_sys_sure);
        final TextView tvSYSCancel = (TextView) view.findViewById(R.id.tv_sys_cancel);
        final TextView tvGetSYSCode = (TextView) view.findViewById(R.id.tv_get_sysCode);
        dialog.show();
        tvGetSYSCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new task, because an AsyncTask instance can only be executed
                // once.
                new GetSmsCodeTask(mContext).execute(userPhone);
            }
        });
        tvSYSCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog and finishes the activity only while the dialog is showing.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    YSYOpenServiceActivity.this.finish();
                }
            }
        });
        tvSYSSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LogUtil.d("验证输入框---" + sysMSMCode.getText());
                // Only an empty field is rejected, so a single space has length 1 and is still
                // sent.
                if(sysMSMCode.getText().toString().length()>0){
                    new OpenYSServiceTask(mContext, userPhone, sysMSMCode.getText().toString()).execute();
                }
                else {
                    LogUtil.d("验证码不可为空！");
                    ToastUtil.showMessage("验证码不可为空！");
                }
            }
        });
    }


    /**
     * Static, so it holds no implicit reference to the activity and uses only the context it is
     * given.
     */
    private static class OpenYSServiceTask extends AsyncTask<Void, Void, Boolean>{
        private Context mContext;
        private String mPhone;
        private String mSmsCode;
        /**
         * 0 means no error. It is set in doInBackground and read in onPostExecute on the main
         * thread.
         */
        private int mErrorCode = 0;

        public OpenYSServiceTask(Context context, String phone, String smsCode) {
            mContext = context;
            mPhone = phone;
            mSmsCode = smsCode;
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With no network the SDK is never called, and the task fails with a fixed code.
            if (!ConnectionDetector.isNetworkAvailable(mContext)) {
                // no network connection
                mErrorCode = 20006;
                return false;
            }
            try {
                // The SDK result passes through unchanged. If it returns false without throwing,
                // mErrorCode stays 0, so onPostExecute calls onError(0), which falls to the
                // default branch and shows the failure toast with 0.
                return EZOpenSDK.getInstance().openEzvizService(mPhone, mSmsCode);
            } catch (BaseException e) {
                mErrorCode = e.getErrorCode();
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The outcome is judged by mErrorCode and by result. Any other outcome goes to
            // onError.
            if (mErrorCode == 0 && Boolean.TRUE.equals(result)) {
                // 成功
                Utils.showToast(mContext, R.string.open_ys_service_success);
            } else {
                onError(mErrorCode);
            }
        }

        protected void onError(int errorCode) {
            // The three listed codes produce no toast. Every other code, including 0 and the
            // no-network code, shows the failure toast with mErrorCode, which equals errorCode as
            // the method is called here.
            switch (errorCode) {
                // these errors are not shown to the user
                case 10002:
                case 10003:
                case 20004:
                    break;
                default:
                    Utils.showToast(mContext, R.string.open_ys_service_fail, mErrorCode);
                    break;
            }
        }
    }



    /**
     * Reports only failures: a successful request shows nothing.
     */
    private static class GetSmsCodeTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        private int mErrorCode = 0;

        public GetSmsCodeTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (!ConnectionDetector.isNetworkAvailable(mContext)) {
                // no network connection
                mErrorCode = 20006;
                return false;
            }
            try {
                // execute must be passed the phone number as its first argument; the value is
                // forwarded as given.
                return EZOpenSDK.getInstance().getOpenEzvizServiceSMSCode(params[0]);
            } catch (BaseException e) {
                mErrorCode = e.getErrorCode();
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Unlike OpenYSServiceTask, a false result with mErrorCode still 0 shows nothing.
            if (mErrorCode != 0) {
                onError(mErrorCode);
            }
        }

        protected void onError(int errorCode) {
            switch (errorCode) {
                // these errors are not shown to the user
                case 10002:
                case 10003:
                case 20004:
                    break;
                default:
                    Utils.showToast(mContext, R.string.get_sms_code_fail, mErrorCode);
                    break;
            }
        }
    }









}
