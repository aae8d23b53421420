/*
 * First step of password recovery: the parent enters a phone number, and the server's answer to a
 * User_check request decides whether to open step two, open registration, or show a message.
 * inputWatch enables the submit button only at 11 characters. The click handler validates the
 * number, sends the request through initIntenNet and shows a blocking progress dialog that both
 * response callbacks dismiss. The activity also binds WebService for its whole lifetime.
 * CheckPhoneNumStatusTask sends a status command through the resulting Messenger and waits up to 8
 * seconds for the reply.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.command.GetPhoneStatusCommand;
import com.bribenor.kindergarten.service.WebService;
import com.bribenor.kindergarten.utils.AppUtil;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class FogetPassWord extends AbstractActivity {
  private static final String TAG = FogetPassWord.class.getSimpleName();
  private LinearLayout mBack;
  private  Button mSubmitButton;
  private EditText mPhoneNumText;
  private RadioGroup mTypeRadioGroup;
  /**
   * Set on submit and reused by the response handlers as the extra passed to the next screen.
   */
  private String phoneNum;
  private ProgressDialog mWaitRegisterDialog;
  private TextView title;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_foget_pass_word);
    title= (TextView) findViewById(R.id.title);
    title.setText("找回密码第一步(共三步)");
    OnClickListener clickListener = new OnClickListener();
    mBack=(LinearLayout) findViewById(R.id.back);
    mBack.setOnClickListener(clickListener);
    mPhoneNumText=(EditText) findViewById(R.id.et_foget_one_phone);
    mPhoneNumText.addTextChangedListener(inputWatch);
    mSubmitButton = (Button) $(R.id.btn_fogot_one_submit);
    mSubmitButton.setOnClickListener(clickListener);
    Intent bindIntent = new Intent(this, WebService.class);
    // Bound here and unbound in onDestroy, so the service connection spans the whole activity
    // lifetime.
    bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
  }
  @Override
  protected void onStop() {
    super.onStop();
  }
  @Override
  protected void onDestroy() {
    super.onDestroy();
    unbindService(mConnection);
  }
  private void initIntenNet() {
    JSONObject userInfo=new JSONObject();
    JSONObject userMessge=new JSONObject();
    JSONObject person=new JSONObject();
    try {
      person.put("phone_num",phoneNum);
      // The body is {json_text:{parameter:{phone_num, forgot_pw}}}, with forgot_pw fixed to Y and
      // no cookies.
      person.put("forgot_pw","Y");
      userInfo.put("parameter",person);
      userMessge.put("json_text",userInfo);
      Log.i("------","----封装json---jsonObject---"+userMessge);
    } catch (JSONException e) {
      // A failed put only prints the trace; the request is still sent.
      e.printStackTrace();
    }
    String url=Config.WEB_URL + "User_check";
    JsonRequest<JSONObject> jsonRequest=new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
      @Override public void onResponse(JSONObject jsonObject) {
        // The progress dialog is shown after this request is queued. This works because Volley
        // delivers responses later on the main thread, after the click handler that shows the
        // dialog has returned.
        if (mWaitRegisterDialog != null) {
          mWaitRegisterDialog.dismiss();
        }
        Log.i("------","-------成功--检测---"+jsonObject);
        parseJson(jsonObject);
      }
    }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError volleyError) {
        if (mWaitRegisterDialog != null) {
          mWaitRegisterDialog.dismiss();
        }
        Log.i("------","-------失败--检测---"+volleyError);
        ToastUtil.showShort(FogetPassWord.this,getString(R.string.network_error));
      }
    }){
      @Override public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json; charset=utf-8");
        return headers;
      }
    };
    addRequestQueue(jsonRequest);
  }
  private void parseJson(JSONObject jsonString) {
    try {
      // result is a JSON string nested inside the response and is parsed again to read code.
      String result = jsonString.getString("result");
      Log.i("--------","-----result\u05b5-----"+result);
      JSONObject jsonObject=new JSONObject(result);
      String code= jsonObject.getString("code");
      Log.i("--------","-----code\u05b5-----"+code);
      // 0507 and 0100 only show a message; 0508 opens step two with the number; 0000 shows a
      // not-registered toast and opens registration with the number; any other code only gets
      // logged.
      if("0507".equals(code)){
        ToastUtil.showShort(FogetPassWord.this,getString(R.string.invalid_phone_num));
      }else
        if("0100".equals(code)){
        ToastUtil.showShort(FogetPassWord.this,getString(R.string.number_format_error));
      }else
        if("0508".equals(code)){
        Intent intent=new Intent(FogetPassWord.this,FogetPassWordTwoActivity.class).putExtra("phone_num",phoneNum);
        startActivity(intent);
       }else
          if("0000".equals(code)){
          ToastUtil.showShort(FogetPassWord.this,"您的手机号未注册，正在为您跳转到注册页面");
            Intent intent=new Intent(FogetPassWord.this,RegisterStepTwoActivity.class).putExtra("phone_num",phoneNum);
            startActivity(intent);
        }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      Log.d(TAG, "onServiceConnected, component=" + name);
      // Wrapping the binder gives the Messenger that CheckPhoneNumStatusTask sends to; it is null
      // until the connection completes and again after a disconnect.
      mWebServiceMessenger = new Messenger(service);
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.d(TAG, "onServiceDisconnected, component=" + name);
      mWebServiceMessenger = null;
    }
  };
  private Messenger mWebServiceMessenger;
  /**
   * Runs the status check on a background thread: it sends a command to WebService and blocks
   * until the reply handler signals or 8 seconds pass. onPostExecute then acts on the command's
   * status code on the main thread.
   */
  class CheckPhoneNumStatusTask extends AsyncTask<Void, Void, Boolean> {
    private GetPhoneStatusCommand mCommand;
    private Lock mResultLock = new ReentrantLock(); // 控制锁
    private Condition mResultCondition = mResultLock.newCondition(); // 控制等待
    /**
     * Holds msg.what of the reply; only 1 counts as success, and it stays 0 on a timeout.
     */
    private int mExecuteResult = 0; // 执行结果
    private String mPassword;
    private String phoneNum;
    public CheckPhoneNumStatusTask(String phoneNum) {
      this.phoneNum = phoneNum;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
      if (mWebServiceMessenger != null) {
        try {
          Message msg = new Message();
          mCommand = new GetPhoneStatusCommand(phoneNum);
          // 将command设置为Message的obj成员
          msg.obj = mCommand;
          // 在服务返回时，该handler收到服务返回的消息
          msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
              super.handleMessage(msg);
              // 收到返回消息后通知等待的线程
              mResultLock.lock();
              try {
                mExecuteResult = msg.what;
                mResultCondition.signal();
              } finally {
                mResultLock.unlock();
              }
            }
          });
          Log.d(TAG, "send command msg to service");
          // 向服务发送消息
          mWebServiceMessenger.send(msg);
          // 等待服务返回时的通知
          mResultLock.lock();
          try {
            // 最多等待8秒
            mResultCondition.await(8, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            Log.e(TAG, "Condition.await", e);
          } finally {
            mResultLock.unlock();
          }
          // A timeout or an interrupt also ends up here; the result is whatever the reply stored,
          // or 0 if no reply came.
          return (mExecuteResult == 1);
        } catch (RemoteException e) {
          Log.e(TAG, "call Messenger.send fail", e);
        }
      } else {
        Log.e(TAG, "Messenger == null");
      }
      // A missing Messenger and a failed send both end as false, which onPostExecute reports as a
      // network error.
      return false;
    }
    @Override
    protected void onPostExecute(final Boolean executeSuccess) {
      if (mWaitRegisterDialog != null) {
        mWaitRegisterDialog.dismiss();
      }
      if (!executeSuccess) {
        new AlertDialog.Builder(FogetPassWord.this).setMessage(getString(R.string.network_error)).show();
      } else {
        mCommand.getResultCode();
        // Apart from delivery, the command's own success decides between reading the status code
        // and showing a system error.
        if (mCommand.isRunSuccess()) {
          String statusCode = mCommand.getStatusCode();
          Log.d(TAG, "phone number status code= " + statusCode);
          // NR shows a toast and AR opens step two with the number. NE and FE show dialogs with
          // the number appended, whose confirm button puts focus back on the input. Any other code
          // does nothing.
          if ("NR".equals(statusCode)) {
                Toast.makeText(FogetPassWord.this,R.string.foget_step_one_already_registered,Toast.LENGTH_SHORT).show();
          }else
          if ("AR".equals(statusCode)) {
            Intent intent = new Intent(FogetPassWord.this, FogetPassWordTwoActivity.class).putExtra("phone_num", phoneNum);
            startActivity(intent);
          }else
          if ("NE".equals(statusCode)) {
                 new AlertDialog.Builder(FogetPassWord.this).setMessage(getString(R.string.register_step_one_not_in_sys) + (phoneNum)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                     mPhoneNumText.requestFocus();
                   }
                 }).show();
          }else
          if ("FE".equals(statusCode)) {
            new AlertDialog.Builder(FogetPassWord.this).setMessage(getString(R.string.register_step_one_invalid_phone_num) + (phoneNum)).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                mPhoneNumText.requestFocus();
              }
            }).show();
          }
        } else {
          new AlertDialog.Builder(FogetPassWord.this).setMessage(getString(R.string.system_error)).show();
        }
      }
    }
  }
  TextWatcher inputWatch =new TextWatcher() {
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override public void afterTextChanged(Editable s) {
      // Surrounding spaces are ignored in the count, so eleven digits with a trailing space still
      // enable submit; any other length disables it and makes it unfocusable.
      if (s.toString().trim().length() == 11) {
        mSubmitButton.setEnabled(true);
      } else {
        mSubmitButton.setEnabled(false);
        mSubmitButton.setFocusable(false);
      }
    }
  };
  class OnClickListener implements View.OnClickListener{

    @Override public void onClick(View v) {
      if(v==mBack){
        if (!isFinishing()){
          finish();
        }
      }else
        if(v==mSubmitButton){
          // Read untrimmed, so the value that is validated and sent can still carry the spaces the
          // watcher ignored.
          phoneNum = mPhoneNumText.getText().toString();
          // An invalid number gets an inline red error and focus instead of a request.
          if (!AppUtil.isValidMobileNO(phoneNum)) {
            mPhoneNumText.setError(Html.fromHtml("<font color='red'>" + FogetPassWord.this.getString(R.string.invalid_phone_num) + "</font>"));
            mPhoneNumText.requestFocus();
          }else {
            initIntenNet();
            mWaitRegisterDialog = new ProgressDialog(FogetPassWord.this);
            mWaitRegisterDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mWaitRegisterDialog.setMessage(getString(R.string.register_step_one_wait_server));
            mWaitRegisterDialog.setIndeterminate(false);
            // Not cancelable, so the user waits until one of the request callbacks dismisses it.
            mWaitRegisterDialog.setCancelable(false);
            mWaitRegisterDialog.show();
          }
    }
    }
  }
}
