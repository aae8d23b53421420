/*
 * Shows a pending Alipay order for the logged-in user and lets them pay it. onCreate loads the
 * account credentials and phone number from stored login data, then builds the views and posts a
 * query for the prepaid order. A "0000" reply fills in the title, amount and tips and enables the
 * pay button; any other code opens a dialog that closes the screen. Pressing pay posts the
 * displayed amount, runs the returned signed string through the Alipay SDK on a worker thread, and
 * hands the raw result to payHandler, which shows a toast on the main thread.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.utils.alipay.PayResult;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECAlertDialog;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title:PayOrderActivity
 * Description:支付订单
 */


public class PayOrderActivity extends AbstractActivity{

    private LinearLayout mBackButton;
    private TextView titleView;
    private Button btnToPay;  //去支付按钮
    private TextView tvPayAccount;  //付款账号
    private TextView tvPayAmount;  //支付金额
    private TextView tvPayTips;  //支付提示

    /**
     * Filled by initData from stored login data and sent with both requests: account and userflag
     * as the "cookies" object, phoneNum as the "phone_num" parameter.
     */
    String saccount;
    String suserflag;
    String payMoney;
    String phoneNum;

    ECAlertDialog errorAlert;
    /**
     * Message tag that the pay thread sets and payHandler switches on.
     */
    public static final int SDK_PAY_FLAG = 1;
    private LoginData mLoginData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_order);
        // initData must run before initView, because initView masks phoneNum and getOrderInfo
        // sends the credentials it sets.
        initData();
        initView();
    }

    private void initView(){
        titleView = (TextView)findViewById(R.id.title);
        mBackButton = (LinearLayout)findViewById(R.id.back);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvPayAccount = (TextView)findViewById(R.id.tv_pay_account);
        tvPayAmount = (TextView)findViewById(R.id.tv_pay_amount);
        tvPayTips = (TextView)findViewById(R.id.tv_pay_tips);
        // Keeps the first three characters and everything from index 7, so "13812345678" shows as
        // "138****5678". A null number or one shorter than seven characters throws here.
        tvPayAccount.setText(phoneNum.substring(0,3)+"****"+phoneNum.substring(7,phoneNum.length()));
        btnToPay = (Button)findViewById(R.id.btn_to_pay);
        btnToPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount text stays empty until a "0000" order reply fills it, so a press
                // before then, or after a refusal, sends nothing.
                if(tvPayAmount.getText().length() > 0){
                    toPayOrder();
                }
            }
        });

        // Runs once the views are bound, since the response handler writes into titleView,
        // tvPayAmount, tvPayTips and btnToPay.
        getOrderInfo();
    }

    private void initData(){
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        phoneNum = mLoginData.getPhoneNum();
        try {
            // The stored title is itself a JSON string. If it fails to parse, the error is only
            // printed and saccount and suserflag stay null.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            saccount = js.getString("account");
            suserflag = js.getString("userflag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getOrderInfo(){
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        // Body shape: {"cookies":{"account","userflag"},"json_text":{"parameter":{"phone_num"}}}.
        // toPayOrder repeats it and adds "money".
        try {
            JSONObject ocookie = new JSONObject();
            ocookie.put("account",saccount);
            ocookie.put("userflag", suserflag);

            person.put("phone_num", phoneNum);
            userInfo.put("parameter",person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text",userInfo);
            LogUtil.i("------","---getPayOrderInfo---jsonObject---"+userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestUrl = Config.WEB_URL + "alipay_getprepaid";

        JsonRequest orderInfoRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST,requestUrl,
                userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            LogUtil.i("------","----请求返回的数据---"+jsonObject);
                            // If "result" or "data" is missing, optJSONObject returns null and the
                            // next call throws. The catch below turns that into the failure toast.
                            JSONObject result = jsonObject.optJSONObject("result");
                            String code = result.optString("code");
                            if("0000".equals(code)){
                                JSONObject date = result.optJSONObject("data");
                                date.optString("type");
                                titleView.setText(date.optString("title"));
                                tvPayAmount.setText(date.optString("money"));
                                tvPayTips.setText(date.optString("explain"));
                                btnToPay.setEnabled(true);
                            }else{
                                notNeedPay();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            ToastUtil.showShort(PayOrderActivity.this, "获取订单信息失败");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //网络请求错误
                        ToastUtil.showShort(PayOrderActivity.this, "网络请求错误");
                    }
                }
        );
        // addRequestQueue is inherited from AbstractActivity. The Volley listeners above run
        // later, when the response arrives.
        addRequestQueue(orderInfoRequest);
    }

    /**
     * 请求支付订单接口
     */
    private void toPayOrder(){
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject ocookie = new JSONObject();
            ocookie.put("account",saccount);
            ocookie.put("userflag", suserflag);

            // Sends exactly the text the order query displayed, so the server receives the amount
            // it returned itself.
            person.put("money",tvPayAmount.getText());  //付款金额
            person.put("phone_num", phoneNum);
            userInfo.put("parameter",person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text",userInfo);
            LogUtil.i("------","---toPayOrderRequst---jsonObject---"+userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestUrl = Config.WEB_URL + "alipay_payment";

        JsonRequest toPayOrderRequst = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST,requestUrl,
                userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            LogUtil.i("------","----请求返回的数据---"+jsonObject);
                            JSONObject result = jsonObject.optJSONObject("result");
                            String code = result.optString("code");
                            if("0000".equals(code)){
                                JSONObject date = result.optJSONObject("data");
                                // optString returns "" when "SignURL" is absent, and that empty
                                // string is still passed to the SDK.
                                final String SignURL = date.optString("SignURL");
                                Runnable payRunnable = new Runnable() {  //调用支付宝SDK

                                    // 构造PayTask 对象
                                    @Override
                                    public void run() {
                                        // PayTask.pay blocks until the Alipay flow ends, so it
                                        // runs on its own thread. The second argument asks the SDK
                                        // to show its loading indicator.
                                        PayTask alipay = new PayTask(PayOrderActivity.this);
                                        String result = alipay.pay(SignURL, true);
                                        Message msg = new Message();
                                        msg.what = SDK_PAY_FLAG;
                                        msg.obj = result;
                                        // Toasts must be shown on the main thread, so the result
                                        // string travels through payHandler instead of being
                                        // handled here.
                                        payHandler.sendMessage(msg);
                                    }
                                };
                                //启动支付宝Thread
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();

                            }else{
                                ToastUtil.showShort(PayOrderActivity.this, "支付请求失败");
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            ToastUtil.showShort(PayOrderActivity.this, "支付请求失败");
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        //网络请求错误
                        ToastUtil.showShort(PayOrderActivity.this, "网络请求错误");
                    }
                }
        );
        addRequestQueue(toPayOrderRequst);
    }

    /**
     * A Handler built without a Looper binds to the thread that creates it. That is the main
     * thread, because this field is set up when the activity is constructed.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case SDK_PAY_FLAG:{
                    // PayResult parses the raw string that pay() returned. Only resultStatus
                    // decides which toast appears; the value from getResult is discarded.
                    PayResult payResult = new PayResult((String)msg.obj);
                    //返回支付宝结果
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // "9000" is the only status reported as success.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Toast.makeText(PayOrderActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    } else {
                        // "8000"代表支付结果还在等待确认
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(PayOrderActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值判断为支付失败
                            Toast.makeText(PayOrderActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Shown when the order query returns a non-"0000" code.
     */
    private void notNeedPay(){
        errorAlert = ECAlertDialog.buildAlert(this, "支付方式为现金支付或您已经支付过，点击确定返回", this
                .getString(R.string.dialog_btn_confim),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        errorAlert.dismiss();
                        finish();
                    }
                });
        errorAlert.setTitle("提示");
        errorAlert.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by back or by touching outside it, so the confirm button,
        // which also finishes the activity, is the only way out.
        errorAlert.setCancelable(false);
        errorAlert.show();
    }
}
