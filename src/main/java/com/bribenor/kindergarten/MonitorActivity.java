/*
 * Fetches the logged-in user's camera list over an HTTP POST with Volley, shows it in a grid, and
 * opens a tapped camera. getMonitorInfo builds the request body from stored login data, queues the
 * request tagged with this fragment, and rebuilds the grid adapter. The response goes through
 * parseJson, which either swaps in a new mIPCameraList and notifies the adapter, or ends the
 * loading state with a message. onAttach must create the queue before onCreateView starts the
 * first fetch; onResume fetches again and onStop cancels whatever is still pending. A tap checks
 * Wi-Fi, asks for confirmation if needed, then toLookCamera opens the camera or the plugin install
 * screen.
 */
package com.bribenor.kindergarten;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.cqyanyu.yuntongxun.common.utils.LogUtil;
import com.fenletro.app.mipca.MipcCtrl;
import com.fenletro.app.mipca.MipcCtrlCtx;
import com.bribenor.kindergarten.bean.IPCameraBean;
import com.bribenor.kindergarten.utils.AndroidUtil;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像头界面
 */
public class MonitorActivity extends Fragment {
    /**
     * Package checked with AndroidUtil.isAppInstalled before a camera is opened; when it is absent
     * the install screen is started instead.
     */
    private static final String pkgName = "com.fenletro.app.mipcha";
    private RequestQueue requestQueue;
    private ProgressBar mProgressBar;
    private TextView mTextView;
    private TextView infoTextView;
    private MonitorListAdapter mListAdapter;
    private LoginData mLoginData;
    private GridView gridLayout;
    /**
     * Read directly by the adapter on every call. parseJson replaces it with a new list rather
     * than adding to it, so notifyDataSetChanged must follow each swap. Starting empty makes
     * getCount return 0 until the first reply.
     */
    private List<IPCameraBean> mIPCameraList = new ArrayList<IPCameraBean>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here because onCreateView and onResume both add requests to it through
        // getMonitorInfo, and getActivity is available once super.onAttach has run.
        requestQueue = Volley.newRequestQueue(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_monitor, container, false);
        gridLayout = (GridView) view.findViewById(R.id.gridView);
        mTextView = (TextView) view.findViewById(R.id.moni_li_jiazai_tv);
        infoTextView = (TextView) view.findViewById(R.id.no_info_monitor_tv);
        mProgressBar = (ProgressBar) view.findViewById(R.id.monitor_pr);
        getMonitorInfo();
        return view;
    }

    private void getMonitorInfo() {
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        // A JSONException here, for example a title that is not JSON or has no "userflag", is only
        // printed; the request below is still sent with whatever part of the body was built.
        try {
            /**
             * 从登录信息中取出userflag与account拼接cookies
             */
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", mLoginData.getPhoneNum());
            userInfo.put("parameter", person);
            // Resulting body:
            // {"cookies":{"account":..,"userflag":..},"json_text":{"parameter":{"phone_num":..}}}.
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "----封装json---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_camera";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.i("-----", "---成功-----" + jsonObject);
                        String jsonStr = jsonObject.toString();
                        // The reply is turned back into a string and parsed again inside
                        // parseJson.
                        parseJson(jsonStr);
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Any network or HTTP failure ends the loading state and shows
                        // infoTextView with its layout text, while setDefault also sets a message.
                        mTextView.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                        infoTextView.setVisibility(View.VISIBLE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // The tag lets onStop's cancelAll(this) drop a pending request so its callbacks do not run
        // after the fragment stops.
        jsonRequest.setTag(this);
        requestQueue.add(jsonRequest);
        // Runs right after queueing, so a new adapter and click listener are set on every fetch.
        // Volley delivers replies on the main thread after this method returns, so mListAdapter
        // exists by the time parseJson uses it.
        initCamera();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // 摄像头数据解析
    private void parseJson(String jsonObject) {
        // getString returns an object's text form, so "result" and "data" parse whether the server
        // sends them as nested objects or as JSON strings.
        try {
            JSONObject object = new JSONObject(jsonObject);
            String result = object.getString("result");
            JSONObject data = new JSONObject(result);
            String code = data.getString("code");
            String jsondata = data.getString("data");
            // Parsed before the code is checked, so a reply whose "data" is not a JSON object goes
            // to the catch block even when the code is an error code.
            JSONObject jsonDate = new JSONObject(jsondata);
            // Example: "0000" fills the grid, "0502" and "0503" show a camera-not-found message,
            // "0514" shows an unpaid message, and any other code shows the not-entered text.
            if ("0000".equals(code)) {
                JSONArray jsonArray = jsonDate.getJSONArray("camera_list");
                Log.i("--------", "----camera_list------" + jsonArray);
                final List<IPCameraBean> list = new ArrayList<>();
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    // A single entry missing any of the three keys throws and aborts the whole
                    // parse, so no partial list is shown.
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    String designation = jsonObj.getString("designation");
                    String cameraPassword = jsonObj.getString("cameraPassword");
                    String cameraId = jsonObj.getString("cameraId");
                    IPCameraBean ipCameraBean = new IPCameraBean(designation, cameraId, cameraPassword);
                    LogUtil.i("----------", "----ipCameraBean----集合---" + ipCameraBean.toString());
                    list.add(ipCameraBean);
                }
                if (list.size() > 0) {
                    // new Handler() binds to the main looper, where Volley delivers. The list swap
                    // and notify happen together 50 ms later inside the runnable, so the adapter
                    // never sees a new list without being notified.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gridLayout.setVisibility(View.VISIBLE);
                            mTextView.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            mIPCameraList = list;
                            mListAdapter.notifyDataSetChanged();
                        }
                    }, 50);
                } else {
                    // An empty camera_list gets the same message as an unrecognised code.
                    setDefault("尚未录入摄像头");
                }
            } else if ("0502".equals(code)) {
                String toastMessage = "没有搜索到摄像头，请检查!";
                setDefault(toastMessage);
            } else if ("0503".equals(code)) {
                String toastMessage = "没有搜索到摄像头，请检查!";
                setDefault(toastMessage);
            } else if ("0514".equals(code)) {
                String toastMessage = "用户未缴费!";
                setDefault(toastMessage);
            } else {
                String toastMessage = "尚未录入摄像头";
                setDefault(toastMessage);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            infoTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the loading state; the grid's visibility is left as it was.
     */
    private void setDefault(String toastMessage) {
        mTextView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        infoTextView.setVisibility(View.VISIBLE);
        infoTextView.setText(toastMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on the first display, right after onCreateView's fetch, so opening the screen
        // queues two requests.
        getMonitorInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes every still-queued request tagged with this fragment.
        requestQueue.cancelAll(this);
    }

    /**
     * 判断当前是否连接wifi
     */
    public static boolean isWifiConn(Context context) {
        // Returns true only when a Wi-Fi NetworkInfo exists and reports connected; mobile data
        // alone gives false.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifi = networkInfo != null && networkInfo.isConnected();
        if (isWifi) {
            return true;
        } else {
            return false;
        }

    }

    private void initCamera() {
        mListAdapter = new MonitorListAdapter();
        gridLayout.setAdapter(mListAdapter);
        // 点击摄像头进入观看，非wifi时先确认
        gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position is final so the dialog's positive button can still use it after this
                // method returns.
                if (isWifiConn(getActivity())) {
                    toLookCamera(position);
                } else {
                    CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                    builder.setMessage("你当前不是wifi状态，建议连接wifi进行观看！");
                    builder.setTitle("是否继续");
                    builder.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            toLookCamera(position);
                        }
                    });
                    builder.setNegativeButton(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }

                    });

                    // The negative button only closes the dialog, so no camera is opened.
                    builder.create().show();
                }
            }
        });
    }

    /**
     * Finds the tapped camera by comparing references with the adapter's item at thePosition;
     * since getItem returns that same list element, info is that element. With an empty list the
     * loop never runs and nothing happens.
     */
    public void toLookCamera(int thePosition) {
        IPCameraBean info = null;
        for (int i = 0; i < mIPCameraList.size(); i++) {
            if (mListAdapter.getItem(thePosition) == mIPCameraList.get(i)) {
                info = mIPCameraList.get(i);
            }
        }
        if (info != null) {
            // 判断摄像头插件应用是否安装
            if (!AndroidUtil.isAppInstalled(getActivity(), pkgName)) {
                Intent intent = new Intent(getActivity(), InstallMonitorPluginActivity.class);
                // NO_HISTORY keeps the install screen out of the back stack once the user leaves
                // it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            } else {
                MipcCtrlCtx ctx = new MipcCtrlCtx();
                ctx.context = getActivity();
                ctx.sn = info.getCameraId();
                ctx.pass = info.getCameraPassword();
                ctx.target = "miningmipch";
                // Creating MipcCtrl with the filled context is the whole hand-off; the instance is
                // not kept.
                new MipcCtrl(ctx);
            }
        }

    }

    // 摄像头列表展示类
    private class MonitorListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mIPCameraList.size();
        }

        @Override
        public Object getItem(int position) {
            return mIPCameraList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are list positions, so they change when the list is replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            IPCameraBean info = mIPCameraList.get(position);
            String name = info.getDesignation();
            // A recycled view brings its ViewHolder in its tag, which skips inflation and the
            // findViewById lookup.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_monitor_layout, parent, false);
                viewHolder.nameTestView = (TextView) convertView.findViewById(R.id.name_monitor_tv);
                convertView.setTag(viewHolder);
            }
            viewHolder.nameTestView.setText(name);
            return convertView;
        }


        class ViewHolder {
            TextView nameTestView;
        }
    }

    class MonitorResultBean {
        private List<IPCameraBean> camera_list;
    }
}
