/*
 * Shows a grid of the cameras the logged-in user may watch, picking one of three back ends in
 * onAttach from the stored "cameraway" value: "hk", "fsk" or "limit", with "limit" as the default.
 * Each back end builds a POST body of cookies (account and userflag parsed from the login title)
 * plus json_text.parameter, sends it on one Volley queue tagged with this fragment, branches on
 * result.code and fills an adapter. The "hk" and "limit" grids page through newIndexPage: a
 * pull-to-refresh resets it to 1, a touch released at the scroll bottom raises it, and an empty
 * page steps it back. Tip and footer visibility change through Runnables posted to mHandler.
 * Tapping a camera checks the network, asks for confirmation off Wi-Fi, asks the server whether
 * viewing is allowed, then opens a player screen. onAttach must fill requestQueue, mLoginData,
 * phone_num and mContext before onCreateView sends the first request.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.fenletro.app.mipca.MipcCtrl;
import com.fenletro.app.mipca.MipcCtrlCtx;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.adapder.LimitVideoAdapter;
import com.bribenor.kindergarten.bean.IPCameraBean;
import com.bribenor.kindergarten.bean.LimitVideoInfo;
import com.bribenor.kindergarten.cameras.adapter.MonitorAdapter;
import com.bribenor.kindergarten.cameras.ui.EZRealPlayActivity;
import com.bribenor.kindergarten.utils.AndroidUtil;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.view.CustomDialog;
import com.bribenor.kindergarten.widget.ElasticScrollView;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECListDialog;
import com.bribenor.kindergarten.yuntongxun.common.dialog.ECProgressDialog;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.videogo.androidpn.NetworkUtil;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.Utils;
import com.videogo.widget.TitleBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorActivity extends Fragment {

    /**
     * Host activity captured in onAttach; adapters, dialogs and toasts use it.
     */
    private Context mContext;
    /**
     * Grid for the "fsk" mode; initCamera binds it to MonitorListAdapter and its click handler.
     */
    private GridView gridLayout;

    /**
     * Backing list of MonitorListAdapter; parseJson replaces the whole reference with each fresh
     * result instead of appending to it.
     */
    private List<IPCameraBean> mIPCameraList = new ArrayList<>();
    private MonitorListAdapter mListAdapter;
    private TextView mTextView;
    private TextView infoTextView;
    private ProgressBar mProgressBar;
    /**
     * Read in onAttach; its getTitle() must be a JSON object with "account" and "userflag",
     * because every request body copies those two values into "cookies".
     */
    private LoginData mLoginData;
    private String phone_num;
    private RequestQueue requestQueue;
    /**
     * Grid shared by the "hk" and "limit" layouts; which adapter it holds depends on cameraType.
     */
    private GridView gv_new;
    SwipeRefreshLayout mSwiftLayout;
    /**
     * Adapter of the "hk" grid, created in initNewView; showNoDataTip reads its count after every
     * token or list response, so it has to exist before the first request returns.
     */
    private MonitorAdapter mAdapter;
    /**
     * SDK singleton; parseHKJson hands it the access token and GetCamersInfoListTask reads camera
     * pages from it.
     */
    private EZOpenSDK mEZOpenSDK = null;
    private ElasticScrollView scrollView;
    private LinearLayout ll;
    /**
     * Back-end selector; it keeps "limit" whenever the stored value is missing or is none of "1",
     * "2" or "3".
     */
    private String cameraType = "limit";
    private LinearLayout mGetCameraFailTipLy = null;
    private TextView mCameraFailTipTv = null;
    private ECProgressDialog mPostingdialog;
    private TitleBar mPortraitTitleBar = null;
    /**
     * One-based page number sent as "page" for the "hk" list and "limit" video requests;
     * GetCamersInfoListTask also turns it into an SDK page index.
     */
    private int newIndexPage = 1;
    /**
     * Becomes true on server code 0981 or when page 1 of the "hk" list has cameras; while it is
     * false, refresh and page-1 parsing call tellServiceHadOpen.
     */
    private boolean hadOpen = false;
    /**
     * Most recent "hk" list or "limit" video request, replaced on each page load.
     */
    JsonRequest videoRequest;
    /**
     * Handler used to post the visibility Runnables below; onDestroy empties its queue so none of
     * them runs after the fragment is gone.
     */
    final Handler mHandler = new Handler();
    // 非fsk摄像头滑动加载更多的loadingGif
    private LinearLayout footer;
    /**
     * SMS-code dialog kept across judgeNoOpenService calls; it is set back to null after a
     * successful service opening or error 110012, so the next call builds a new one.
     */
    ECListDialog dialog = null;
    /**
     * Hides both the failure tip and the loading footer; posted once a response has items to show.
     */
    final Runnable mUpdateNo = new Runnable() {
        public void run() {
            invisibleNo();
        }
    };
    /**
     * Shows the failure tip only; the footer is left as it is.
     */
    final Runnable mUpdateYes = new Runnable() {
        public void run() {
            invisibleYes();
        }
    };
    /**
     * Hides only the footer; posted at the start of every token and "limit" video request so a
     * previous load-more spinner goes away.
     */
    final Runnable mUpdateMore = new Runnable() {
        public void run() {
            footer.setVisibility(View.GONE);
        }
    };

    /**
     * Pull-to-refresh container of the "fsk" layout.
     */
    SwipeRefreshLayout srl_old;
    /**
     * Adapter of the "limit" grid; the finally block of limitJson reads its count to pick the tip
     * state.
     */
    private LimitVideoAdapter limitVideoAdapter;

    /**
     * Resolves cameraType and caches the queue, SDK, login data and context before any view or
     * request is created.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //获取摄像头状态----1 为海康威视，2为方视科，3为limit  当未请求到数据时，使用limit摄像头
        if (SPUtils.get(getActivity(), "cameraway", cameraType) != null) {
            // The read passes cameraType ("limit") as the default, so a missing key yields
            // "limit"; for example a stored "2" turns into "fsk".
            if ("1".equals(SPUtils.get(getActivity(), "cameraway", cameraType).toString())) {
                cameraType = "hk";
            } else if ("2".equals(SPUtils.get(getActivity(), "cameraway", cameraType).toString())) {
                cameraType = "fsk";
            } else if ("3".equals(SPUtils.get(getActivity(), "cameraway", cameraType).toString())) {
                cameraType = "limit";
            }
        }

        // A queue is created per attach; every request sent here is tagged with this fragment, so
        // cancelAllRequest can drop all of them at once.
        requestQueue = Volley.newRequestQueue(getActivity());

        //海康威视sdk入口
        mEZOpenSDK = EZOpenSDK.getInstance();

        // Login data and phone number are read here because all request builders below use them.
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        phone_num = mLoginData.getPhoneNum();
        mContext = getActivity();

    }

    /**
     * Inflates the layout for cameraType and starts the first load; cameraType only ever holds one
     * of the three tested values, so one branch always runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;

        if (cameraType.equals("hk")) {
            view = inflater.inflate(R.layout.cameralist_page, container, false);
            initNewView(view);
            // Page is reset before the token request, whose success chains into the page-1 camera
            // list.
            newIndexPage = 1;
            getHKToken();
        } else if (cameraType.equals("fsk")) {
            view = inflater.inflate(R.layout.activity_monitor, container, false);

            //刷新
            srl_old = (SwipeRefreshLayout) view.findViewById(R.id.srl_old);
            // Refresh waits 1000 ms on a new Handler, refetches the list, then stops the spinner
            // without waiting for the response.
            srl_old.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getMonitorInfo();
                            srl_old.setRefreshing(false);
                        }
                    }, 1000);

                }
            });
            srl_old.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            // These views are read by the response handlers of getMonitorInfo and parseJson.
            gridLayout = (GridView) view.findViewById(R.id.gridView);
            mTextView = (TextView) view.findViewById(R.id.moni_li_jiazai_tv);
            infoTextView = (TextView) view.findViewById(R.id.no_info_monitor_tv);
            mProgressBar = (ProgressBar) view.findViewById(R.id.monitor_pr);
            // getMonitorInfo also calls initCamera, which installs the adapter this grid needs.
            getMonitorInfo();
        } else if (cameraType.equals("limit")) {
            // The "limit" mode reuses the "hk" layout and only swaps in a different adapter and
            // click handling.
            view = inflater.inflate(R.layout.cameralist_page, container, false);
            initLimitView(view);
            newIndexPage = 1;
            getLimitVideo();
        }

        return view;
    }

    /**
     * Posts {cookies:{account,userflag}, json_text:{parameter:{phone_num}}} to user_camera; if the
     * login title fails to parse, the exception is only printed and the body is sent as {}.
     */
    private void getMonitorInfo() {
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();

        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "----封装json---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = Config.WEB_URL + "user_camera";
        // A response goes to parseJson as a string; a network error hides the loading text and bar
        // and shows the no-info text.
        JsonRequest getMonitorRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogUtil.i("-----", "---成功-----" + jsonObject);
                String jsonStr = jsonObject.toString();
                parseJson(jsonStr);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                mTextView.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                infoTextView.setVisibility(View.VISIBLE);
            }
        });
        // The tag lets cancelAllRequest and onDestroy cancel this request.
        getMonitorRequest.setTag(MonitorActivity.this);
        requestQueue.add(getMonitorRequest);
        // Runs right after enqueuing, so each call, including every refresh, builds and installs a
        // new MonitorListAdapter.
        initCamera();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Walks result.code and result.data; getString turns a nested object into its text form, so
     * result and data may arrive either as objects or as JSON strings.
     */
    private void parseJson(String jsonObject) {

        try {
            JSONObject object = new JSONObject(jsonObject);
            String result = object.getString("result");
            JSONObject data = new JSONObject(result);
            // data is parsed before the code is checked, so a reply with an error code but no
            // parseable data lands in the catch block.
            String code = data.getString("code");
            String jsondata = data.getString("data");
            JSONObject jsonDate = new JSONObject(jsondata);

            if ("0000".equals(code)) {
                // Each camera_list entry must carry designation, cameraPassword and cameraId;
                // getString throws if any is missing, and the whole list is then dropped.
                JSONArray jsonArray = jsonDate.getJSONArray("camera_list");
                LogUtil.i("--------", "----camera_list------" + jsonArray);
                final List<IPCameraBean> list = new ArrayList<>();

                for (int i = 0, len = jsonArray.length(); i < len; i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    String designation = jsonObj.getString("designation");
                    String cameraPassword = jsonObj.getString("cameraPassword");

                    String cameraId = jsonObj.getString("cameraId");
                    IPCameraBean ipCameraBean = new IPCameraBean(designation, cameraId, cameraPassword);
                    LogUtil.i("----------", "----ipCameraBean----集合---" + ipCameraBean.toString());
                    list.add(ipCameraBean);
                }

                // A non-empty list is shown 50 ms later on a new Handler, where the field is
                // swapped and the adapter notified on the main thread.
                if (list.size() > 0) {
                    //延迟窗口初始化显示摄像头界面
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            gridLayout.setVisibility(View.VISIBLE);
                            mTextView.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            // The field is reassigned rather than appended to, so the grid shows
                            // exactly the latest result.
                            mIPCameraList = list;
                            mListAdapter.notifyDataSetChanged();
                        }
                    }, 50);
                } else {
                    // Code 0000 with an empty camera_list shows the same "no camera entered" text
                    // as any unknown code.
                    setDefault("尚未录入摄像头");
                }
            } else {
                // 0502 and 0503 share one message and 0514 has its own; every other code falls
                // back to the default text.
                if ("0502".equals(code)) {
                    setDefault("没有搜索到摄像头，请检查!");
                } else if ("0503".equals(code)) {
                    setDefault("没有搜索到摄像头，请检查!");
                } else if ("0514".equals(code)) {
                    setDefault("用户未缴费!");
                } else {
                    setDefault("尚未录入摄像头");
                }
            }
        } catch (JSONException e) {
            // After a parse error the no-info text is shown with whatever text it already held.
            e.printStackTrace();
            mTextView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            infoTextView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the grid and loading views and writes the message into infoTextView; despite the
     * parameter name, nothing is shown as a toast.
     */
    private void setDefault(String toastMessage) {
        gridLayout.setVisibility(View.GONE);
        mTextView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
        infoTextView.setVisibility(View.VISIBLE);
        infoTextView.setText(toastMessage);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels every queued request tagged with this fragment, which covers every request this
     * class sends.
     */
    private void cancelAllRequest() {
        requestQueue.cancelAll(this);
    }

    /**
     * True only when Wi-Fi info exists and reports connected; any other network, mobile data for
     * example, gives false.
     */
    public static boolean isWifiConn(Context context) {
        boolean flag = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected())
            flag = true;
        return flag;
    }

    /**
     * Installs a new adapter and the click handler: on Wi-Fi the camera opens directly, otherwise
     * a dialog asks first and only its positive button opens it.
     */
    private void initCamera() {
        mListAdapter = new MonitorListAdapter();
        gridLayout.setAdapter(mListAdapter);
        gridLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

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

                    builder.create().show();
                }
            }
        });
    }

    /**
     * Looks for the element that is the same object (==) as the adapter's item at this position;
     * because getItem returns mIPCameraList.get(position), the match is that element, and if
     * several match the last one wins.
     */
    public void toLookCamera(int thePosition) {
        IPCameraBean info = null;
        for (int i = 0; i < mIPCameraList.size(); i++) {
            if (mListAdapter.getItem(thePosition) == mIPCameraList.get(i)) {
                info = mIPCameraList.get(i);
            }
        }

        if (info != null) {
            // Without the package named in the literal, an install screen opens instead of the
            // camera.
            if (!AndroidUtil.isAppInstalled(getActivity(), "com.fenletro.app.mipcha")) {
                Intent intent = new Intent(getActivity(), InstallMonitorPluginActivity.class);
                // NO_HISTORY keeps the install screen off the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);

            } else {
                // The context, camera serial, password and target string are handed to MipcCtrl
                // through its constructor; nothing is kept afterwards.
                MipcCtrlCtx ctx = new MipcCtrlCtx();
                ctx.context = getActivity();
                ctx.sn = info.getCameraId();
                ctx.pass = info.getCameraPassword();
                ctx.target = "miningmipch";

                new MipcCtrl(ctx);
            }
        }
    }

    /**
     * 初始化新界面
     *
     * @param view
     */
    private void initNewView(View view) {
        // 设置下拉效果
        mSwiftLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout_camera);
        // Refresh waits 1000 ms, resets to page 1, reports service opening if hadOpen is still
        // false, then requests a new token, which in turn reloads the list.
        mSwiftLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("---下拉刷新");
                        newIndexPage = 1;
                        if (!hadOpen) { // 第一次请求数据返回服务没开通提交
                            tellServiceHadOpen();
                        }
                        getHKToken();
                        mSwiftLayout.setRefreshing(false);
                    }
                }, 1000);

            }
        });
        // The four colours are cycled by the refresh spinner.
        mSwiftLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        gv_new = (GridView) view.findViewById(R.id.gv_new);
        // Created here so showNoDataTip and hkIdJson find a non-null adapter.
        mAdapter = new MonitorAdapter(mContext);
        gv_new.setAdapter(mAdapter);
        gv_new.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                // The position is only logged; the checks below stop at the first failure: no
                // network, then offline camera, then the Wi-Fi prompt.
                LogUtil.d("点击事件的position----" + position);
                if (!TextUtils.equals("", "" + position)) {
                    if (!NetworkUtil.isNetworkAvaible(getActivity())) {
                        ToastUtil.showShort(getActivity(), "网络不可用");
                        return;
                    }
                    EZCameraInfo cameraInfo = (EZCameraInfo) mAdapter.getItem(position);
                    // Only online status 1 can be opened; hkIdJson sets this status from the
                    // server's "state" field.
                    if (cameraInfo.getOnlineStatus() != 1) {
                        ToastUtil.showShort(mContext, "设备不在线，不可观看");
                        return;
                    }
                    // On Wi-Fi the server permission check starts at once; otherwise it starts
                    // only after the user confirms in the dialog.
                    if (isWifiConn(getActivity())) {
                        judgeUserCanLook(position);
                    } else {
                        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                        builder.setMessage("你当前不是wifi状态，建议连接wifi进行观看！");
                        builder.setTitle("是否继续");
                        builder.setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                judgeUserCanLook(position);

                            }
                        });

                        builder.setNegativeButton(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.create().show();
                    }
                }
            }
        });
        // Tip and footer views are toggled by invisibleNo, invisibleYes and mUpdateMore.
        mGetCameraFailTipLy = (LinearLayout) view.findViewById(R.id.get_camera_fail_tip_ly);
        mCameraFailTipTv = (TextView) view.findViewById(R.id.get_camera_list_fail_tv);
        scrollView = (ElasticScrollView) view.findViewById(R.id.sv);
        footer = (LinearLayout) view.findViewById(R.id.footer);
        ll = (LinearLayout) view.findViewById(R.id.ll);
        // When the finger lifts and the scroll offset equals content height minus viewport height,
        // the list is at its bottom and the next page loads; for example an 2400 px ll in a 1600
        // px scroll view triggers at offset 800.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private int lastY = 0;
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastY = scrollView.getScrollY();
                    //当滚动到底部时
                    if (lastY == (ll.getHeight() - scrollView.getHeight())) {
                        footer.setVisibility(View.VISIBLE);
                        addMoreData();
                    }
                }
                // Returning false lets the scroll view still handle the touch as a normal scroll.
                return false;
            }

        });
    }

    /**
     * Loads the next "hk" page: cancels pending requests, shows the tip, raises the page and
     * restarts from the token request.
     */
    private void addMoreData() {

        requestQueue.cancelAll(videoRequest);
        // Drops every request tagged with this fragment, including a pending token or list
        // request, so an older page cannot land after the new one is asked for.
        cancelAllRequest();
        LogUtil.e("---新增更多");

        mHandler.post(mUpdateYes);
        // For example page 2 becomes 3; hkIdJson lowers it again if page 3 turns out empty.
        newIndexPage += 1;
        getHKToken();
    }

    /**
     * 判断用户是否可以观看摄像头
     *
     * @param pos 摄像头在列表的位置
     */
    private void judgeUserCanLook(int pos) {
        // Only the camera id is sent; the position is carried through so the player opens the same
        // grid slot once the server approves.
        EZCameraInfo cameraInfo = (EZCameraInfo) mAdapter.getItem(pos);
        userCanLookOrNot(cameraInfo.getCameraId(), pos);
    }

    /**
     * 跳转播放界面
     *
     * @param pos 摄像头在列表的位置
     */
    private void jumpToPlay(int pos) {
        // The item is read again by position when the approval arrives, so if the list changed
        // meanwhile, the camera at that slot is the one opened.
        EZCameraInfo cameraInfo = (EZCameraInfo) mAdapter.getItem(pos);
        // Video level 2 is set on the adapter's own object before it goes into the intent.
        cameraInfo.setVideoLevel(2);
        Intent intent = new Intent(mContext, EZRealPlayActivity.class);
        // The player reads the camera under this exact extra key.
        intent.putExtra(
                "com.videogo.EXTRA_CAMERA_INFO",
                cameraInfo);
        startActivity(intent);
    }

    /**
     * 获取EZCameraInfo具体数据 列表
     */
    private void getCameraInfoList() {
        // Runs the SDK paging task, which fills mAdapter with online cameras on the main thread.
        GetCamersInfoListTask getCamersInfoListTask = new GetCamersInfoListTask();
        getCamersInfoListTask.execute();
    }

    /**
     * 获取海康威视摄像头token
     */
    private void getHKToken() {
        // Same body as getMonitorInfo, sent to hvcamera_getAccToken; success sets the SDK token
        // and then requests the camera list.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "---获取token---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The footer is hidden before the request goes out, so a load-more spinner ends even if
        // this request fails.
        mHandler.post(mUpdateMore);
        String url = Config.WEB_URL + "hvcamera_getAccToken";
        LogUtil.i("------", "---获取token---URL：" + url);
        // Failures are only logged; the tip and grid stay as they were.
        JsonRequest getTokenRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogUtil.i("-----", "---hkgetToken-----");
                parseHKJson(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---hkgetToken失败-----" + volleyError);
            }
        });
        getTokenRequest.setTag(MonitorActivity.this);
        requestQueue.add(getTokenRequest);
    }

    /**
     * Branches on result.code; on 0000 the token goes into the SDK and the page given by
     * newIndexPage is requested next.
     */
    private void parseHKJson(JSONObject jsonObject) {

        // The tip and footer are hidden first; the finally block below decides the final tip
        // state.
        mHandler.post(mUpdateNo);
        try {
            JSONObject date = jsonObject.optJSONObject("result");
            String c = date.getString("code");
            JSONObject da = date.optJSONObject("data");
            if ("0000".equals(c)) {
                String theTestToken = da.optString("token");
                // The token must be in the SDK before getHKCameraId, since the player screen later
                // relies on it.
                mEZOpenSDK.setAccessToken(theTestToken);
                try {
                    // Thread.sleep is static and blocks the thread delivering this response for
                    // 1000 ms before the list request is sent.
                    Thread.currentThread().sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getHKCameraId();
            } else if ("0850".equals(c)) {
                // 0850 shows a "no camera to watch yet" dialog, 0855 opens the SMS verification
                // flow, 0879 asks the user to wait five minutes, and any other code gives a
                // generic failure toast.
                new AlertDialog.Builder(mContext).setMessage("您目前还没有可以观看的摄像头").show();
            } else if ("0855".equals(c)) {
                judgeNoOpenService();
            } else if ("0879".equals(c)) {
                ToastUtil.showShort(mContext, "请求过于频繁，请五分钟后再试");
            } else {
                ToastUtil.showShort(mContext, "摄像头列表获取失败");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including parse errors; after a token success it counts what the
            // adapter held before the new list arrives.
            showNoDataTip();
        }
    }

    /**
     * 如果未开通服务则发请求获取验证码
     */
    private void judgeNoOpenService() {
        // Reuses the dialog if one exists but inflates and sets a new content view each time, so
        // listeners always point at the current views.
        if (null == dialog) {
            dialog = new ECListDialog(mContext);
        }
        // Not cancelable, so the user has to press cancel or finish the verification to close it.
        dialog.setCancelable(false);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_ysy_login, null, true);
        dialog.setContentView(view);
        final EditText sysMSMCode = (EditText) view.findViewById(R.id.et_sys_msmcode);
        TextView tvSYSSure = (TextView) view.findViewById(R.id.tv_sys_sure);
        TextView tvSYSCancel = (TextView) view.findViewById(R.id.tv_sys_cancel);
        TextView tvGetSYSCode = (TextView) view.findViewById(R.id.tv_get_sysCode);

        dialog.show();
        // 获取验证码
        tvGetSYSCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks the SDK to send an SMS code to the logged-in phone number in the
                // background.
                new GetSmsCodeTask(mContext).execute(phone_num);
            }
        });

        //验证码验证取消
        tvSYSCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses; the dialog object is kept for the next call.
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        //验证码验证确定
        tvSYSSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d("验证输入框---" + sysMSMCode.getText().length());

                // The empty check uses the untrimmed text while the task gets the trimmed text, so
                // input of only spaces is sent as an empty code.
                if (sysMSMCode.getText().toString().length() <= 0) {
                    LogUtil.d("验证码不可为空！");
                    ToastUtil.showShort(mContext, "验证码不可为空！");
                } else {
                    OpenYSServiceTask openYSServiceTask = new OpenYSServiceTask(mContext, phone_num, sysMSMCode.getText().toString().trim());
                    openYSServiceTask.execute();
                }
            }
        });
    }

    /**
     * 告诉服务器服务已经打开，修改数据库服务打开值
     */
    private void tellServiceHadOpen() {

        // Posts the standard body to hvcamera_booregist; only a reply with code 0981 sets hadOpen
        // to true, and every other code or error leaves it unchanged.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "---hadOpen---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String tellUrl = Config.WEB_URL + "hvcamera_booregist";
        LogUtil.i("------", "---hadOpen---URL：" + tellUrl);
        // Called from refresh, page-1 parsing, showNoDataTip when the adapter is empty, and after
        // the service is opened or already bound.
        JsonRequest tellRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, tellUrl, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonStr = jsonObject.toString();
                LogUtil.i("-----", "---hadOpen-----" + jsonStr);
                JSONObject date = null;
                try {
                    date = jsonObject.optJSONObject("result");
                    // A reply without "result" leaves date null here.
                    String c = date.getString("code");
                    if ("0981".equals(c)) {
                        hadOpen = true;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---hadOpen-----" + volleyError);
            }
        });
        tellRequest.setTag(MonitorActivity.this);
        requestQueue.add(tellRequest);
    }

    /**
     * 获取海康威视摄像头id列表
     */
    private void getHKCameraId() {
        // Same body as getHKToken plus "page", posted to hvcamera_getHkCameraList; the request is
        // stored in videoRequest.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            // The page number goes out as-is; for example after two scroll-to-bottom loads it is
            // 3.
            person.put("page", newIndexPage);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "---getHKCameraId---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = Config.WEB_URL + "hvcamera_getHkCameraList";
        LogUtil.i("------", "---getHKCameraId---URL：" + url);
        videoRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogUtil.i("-----", "---videoRequest-----" + jsonObject);
                hkIdJson(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---getHKCameraId失败-----" + volleyError);
            }
        });
        // Tagged so addMoreData can cancel it before the next page is asked for.
        videoRequest.setTag(MonitorActivity.this);
        requestQueue.add(videoRequest);
    }

    /**
     * On 0000, data.type holds the page's cameras; an empty array means the server had nothing for
     * that page.
     */
    private void hkIdJson(JSONObject jsonObject) {

        try {

            JSONObject date = jsonObject.optJSONObject("result");
            String c = date.getString("code");
            JSONObject da = date.optJSONObject("data");
            if ("0000".equals(c)) {
                JSONArray dataType = da.optJSONArray("type");
                if (dataType.length() == 0) {
                    // An empty page moves the counter back so the next scroll asks for the same
                    // page again; for example 3 becomes 2, while 1 becomes 0 and is clamped back
                    // to 1.
                    newIndexPage -= 1;
                    if (newIndexPage < 1) {
                        newIndexPage = 1;
                    }
                } else {
                    List<EZCameraInfo> cameraInfoList = new ArrayList<>();
                    if (cameraInfoList.size() > 0) {
                        cameraInfoList.clear();
                    }
                    // Each entry supplies "derstion" as the name, "cameraid" and "state";
                    // optString and optInt return "" and 0 for a missing key instead of throwing.
                    for (int i = 0, len = dataType.length(); i < len; i++) {
                        JSONObject object = dataType.getJSONObject(i);
                        String hkCameraName = object.optString("derstion");
                        String hkCameraId = object.optString("cameraid");
                        int hkCameraState = object.optInt("state");

                        EZCameraInfo cameraInfo = new EZCameraInfo();

                        //如果相同名字摄像头，则不添加第二次
                        if (object.optString("derstion").equals(cameraInfo.getCameraName())) {
                            break;
                        } else {
                            cameraInfo.setCameraName(hkCameraName);
                            // Level 2 is preset on every parsed camera, as jumpToPlay does again
                            // before playing.
                            cameraInfo.setVideoLevel(2);
                            cameraInfo.setOnlineStatus(hkCameraState);
                            cameraInfo.setCameraId(hkCameraId);

                            cameraInfoList.add(cameraInfo);
                        }
                    }
                    // Guards against a missing adapter, although initNewView normally creates it
                    // before any request.
                    if (null == mAdapter) {
                        mAdapter = new MonitorAdapter(mContext);
                    }
                    // Items arrived, so the tip and footer are hidden and the grid is shown.
                    mHandler.post(mUpdateNo);
                    gv_new.setVisibility(View.VISIBLE);
                    // Page 1 replaces the grid's contents and decides hadOpen from whether
                    // anything was parsed; later pages append to what is already there.
                    if (newIndexPage == 1) {
                        if (cameraInfoList.size() > 0) {
                            hadOpen = true;
                        } else {
                            hadOpen = false;
                        }
                        // 第一次请求数据返回服务没开通提交
                        if (!hadOpen) {
                            // A page-1 result with nothing parsed reports service opening to the
                            // server.
                            tellServiceHadOpen();
                        }
                        // Cleared before adding so a refresh shows only page 1.
                        mAdapter.clearCameraInfo();
//                        去除重复数据
                        cameraInfoList = removeDuplicate(cameraInfoList);
                        // Duplicates are removed within this page only; items already in the
                        // adapter from earlier pages are not compared.
                        mAdapter.addCameraList(cameraInfoList);
                        mAdapter.notifyDataSetChanged();
                    } else {
//                        去除重复数据
                        cameraInfoList = removeDuplicate(cameraInfoList);
                        // Later pages are appended, so the grid grows with each scroll-to-bottom
                        // load.
                        mAdapter.addCameraList(cameraInfoList);
                        mAdapter.notifyDataSetChanged();
                    }

                }
            } else if ("0850".equals(c)) {
                // 0850 and 0855 behave as in parseHKJson; 0999 and unknown codes say there are no
                // more cameras; 0983 says the cameras were closed and empties the grid.
                new AlertDialog.Builder(mContext).setMessage("您目前还没有可以观看的摄像头").show();
            } else if ("0855".equals(c)) {
                judgeNoOpenService();
            } else if ("0999".equals(c)) {
                ToastUtil.showShort(mContext, "没有更多摄像头了");
            } else if ("0983".equals(c)) {
                ToastUtil.showShort(mContext, "摄像头已关闭，请联系校方");
                mAdapter.clearCameraInfo();
                mAdapter.notifyDataSetChanged();
            } else {
                ToastUtil.showShort(mContext, "没有更多摄像头了");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs after every branch and after parse errors, setting the tip from the adapter's
            // final count.
            showNoDataTip();
        }
    }

    /**
     * 显示没有数据的提示
     */
    private void showNoDataTip() {
        // A non-empty grid hides the tip and footer; an empty one reports service opening to the
        // server and shows the failure tip.
        if (mAdapter.getCount() > 0) {
            mHandler.post(mUpdateNo);
        } else {
            tellServiceHadOpen();
            mHandler.post(mUpdateYes);
        }
    }

    /**
     * Posted through mHandler so it runs on the handler's thread and is removed by onDestroy if
     * still pending.
     */
    private void invisibleNo() {
        mGetCameraFailTipLy.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
    }

    /**
     * Only the tip is shown; the footer keeps its current state.
     */
    private void invisibleYes() {
        mGetCameraFailTipLy.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels requests and pending handler posts so no callback touches the views after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests still queued or in flight are cancelled, so their listeners are not called.
        cancelAllRequest();
        //发送消息的空耗干掉
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 去除摄像头数据列表中的重复摄像头
     */
    private static List<EZCameraInfo> removeDuplicate(List<EZCameraInfo> list) {
        // Keeps the first of each group of equal items, using EZCameraInfo's equals and hashCode,
        // and preserves input order; for example [A, B, A] becomes [A, B].
        Set<EZCameraInfo> set = new HashSet<EZCameraInfo>();
        List<EZCameraInfo> newList = new ArrayList<EZCameraInfo>();
        for (Iterator<EZCameraInfo> iter = list.iterator(); iter.hasNext(); ) {
            EZCameraInfo element = iter.next();
            // Set.add returns false for an item already present, so later copies are skipped.
            if (set.add(element))
                newList.add(element);
        }
        return newList;
    }

    /**
     * 海康威视判断用户是否可以观看摄像头
     */
    private void userCanLookOrNot(String theCameraId, final int lookPos) {

        // Asks hvcamera_bocamera whether this camera may be watched; the body carries "cameraid"
        // instead of the phone number.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("cameraid", theCameraId);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "---lookRequest---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String lookUrl = Config.WEB_URL + "hvcamera_bocamera";
        LogUtil.i("------", "---lookRequest---URL：" + lookUrl);
        // 0000 opens the player for lookPos, 0991 says the camera is closed and suggests a
        // refresh, and any other code is shown in brackets, for example "[0123]".
        JsonRequest lookRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, lookUrl, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonStr = jsonObject.toString();
                LogUtil.i("-----", "---lookRequest-----" + jsonStr);
                try {
                    String c = jsonObject.optJSONObject("result").getString("code");
                    if ("0000".equals(c)) {
                        jumpToPlay(lookPos);
                    } else if ("0991".equals(c)) {
                        new AlertDialog.Builder(getActivity()).setMessage("该监控已关闭，刷新下看看").show();
                    } else {
                        new AlertDialog.Builder(getActivity()).setMessage("视频不能正常观看[" + c + "]").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---lookRequest-----" + volleyError);
                // A network failure gives a dialog rather than a toast, so the user has to dismiss
                // it.
                new AlertDialog.Builder(getActivity()).setMessage("网络请求异常").show();
            }
        });
        // Tagged like every other request, so onDestroy cancels a pending check.
        lookRequest.setTag(MonitorActivity.this);
        requestQueue.add(lookRequest);
    }

    /**
     * Reads mIPCameraList on every call rather than holding its own copy, so after parseJson swaps
     * the field, notifyDataSetChanged is enough to show the new list.
     */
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
            // Ids are simply positions, so they change when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            IPCameraBean info = mIPCameraList.get(position);
            String name = info.getDesignation();

            ViewHolder viewHolder;
            // Inflates a row only when there is no recycled view; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_monitor_layout, parent, false);
                viewHolder.nameTestView = (TextView) convertView.findViewById(R.id.name_monitor_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.nameTestView.setText(name);

            return convertView;
        }

        /**
         * Caches the name view so findViewById runs once per inflated row.
         */
        class ViewHolder {
            TextView nameTestView;
        }
    }

    /**
     * 如果未开通萤石服务则开通服务，根据错误码进行操作
     */
    private class OpenYSServiceTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * 0 means success; 20006 is stored for no network, and otherwise the SDK exception's code
         * is kept for onError.
         */
        private int mErrorCode = 0;
        /**
         * Shadows the fragment's mContext; this task's toasts use the context passed to the
         * constructor.
         */
        private Context mContext = null;
        private String mPhone = null;
        private String mSmsCode = null;

        public OpenYSServiceTask(Context context, String phone, String smsCode) {
            mContext = context;
            mPhone = phone;
            mSmsCode = smsCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * 判断网络和请求openEzvizService
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Checks connectivity before calling the SDK, returning false with code 20006 when
            // there is none.
            if (!ConnectionDetector.isNetworkAvailable(mContext)) {
                mErrorCode = 20006;
                return false;
            }
            try {
                // The SDK call is blocking, which is why it runs in doInBackground.
                return EZOpenSDK.getInstance().openEzvizService(mPhone, mSmsCode);
            } catch (BaseException e) {
                mErrorCode = e.getErrorCode();
                e.printStackTrace();
                return false;
            }
        }

        /**
         * 请求后的动作
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Success needs both a zero error code and a TRUE result; a false result without an
            // exception goes to onError(0), which reaches the default branch.
            if (mErrorCode == 0 && Boolean.TRUE.equals(result)) {
                dialog.dismiss();
                // Clearing the field makes judgeNoOpenService build a new dialog next time.
                dialog = null;
                Utils.showToast(mContext, R.string.open_ys_service_success);
                // The server is told the service is now open, and it answers with the code that
                // sets hadOpen.
                tellServiceHadOpen();
            } else {
                onError(mErrorCode);
            }

        }

        protected void onError(int errorCode) {

            // 10002, 10003 and 20004 do nothing; 110012 is treated like success and also reloads
            // from page 1; any other code shows the failure text with the code.
            switch (errorCode) {
                case 10002:
                case 10003:
                case 20004:
                    break;
                case 110012:
                    Utils.showToast(mContext, "您的手机号码已绑定");
                    dialog.dismiss();
                    dialog = null;
                    LogUtil.e("---手机号被绑定");
                    tellServiceHadOpen();
                    // Reset before getHKToken so the reload starts with page 1 and clears the
                    // grid.
                    newIndexPage = 1;
                    getHKToken();
                    break;
                default:
                    Utils.showToast(mContext, R.string.open_ys_service_fail, errorCode);
                    break;
            }
        }
    }

    /**
     * 获取短信验证码的task，获取验证码
     */
    private class GetSmsCodeTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Set only when the network check fails (20006) or the SDK throws.
         */
        private int mErrorCode = 0;
        private Context mContext = null;

        public GetSmsCodeTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Same network guard as OpenYSServiceTask; params[0] is the phone number passed to
            // execute.
            if (!ConnectionDetector.isNetworkAvailable(mContext)) {
                mErrorCode = 20006;
                return false;
            }
            try {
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
            // Success depends only on mErrorCode; the returned Boolean is not checked.
            if (mErrorCode == 0) {
                Utils.showToast(mContext, R.string.end_sms_code_ok);
            } else {
                onError(mErrorCode);
            }

        }

        protected void onError(int errorCode) {
            // Every failure shows the same toast with the stored code.
            Utils.showToast(mContext, R.string.get_sms_code_fail, mErrorCode);
            switch (errorCode) {
                default:
                    break;
            }
        }
    }

    /**
     * 通过萤石sdk获取设备列表
     */
    private class GetCamersInfoListTask extends AsyncTask<Void, Void, List<EZCameraInfo>> {

        /**
         * Stays 0 unless the network check or the SDK call fails, and in both cases null is
         * returned.
         */
        private int mErrorCode = 0;
        /**
         * Page size passed to the SDK, 20 cameras per call.
         */
        private int loadNum = 20;

        @Override
        protected List<EZCameraInfo> doInBackground(Void... params) {

            // Reads the fragment's mContext, since this task has no context field of its own.
            if (!ConnectionDetector.isNetworkAvailable(mContext)) {
                mErrorCode = 20006;
                return null;
            }
            try {
                // Both branches give index newIndexPage - 1: page 1 asks for index 0 and page 3
                // asks for index 2, each with 20 cameras.
                if (newIndexPage == 1) {
                    return mEZOpenSDK.getCameraList(0, loadNum);
                } else {
                    return mEZOpenSDK.getCameraList(newIndexPage - 1, loadNum);
                }
            } catch (BaseException e) {
                mErrorCode = e.getErrorCode();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<EZCameraInfo> ezCameraInfos) {
            super.onPostExecute(ezCameraInfos);

            // Created if missing so the count checks below can run.
            if (null == mAdapter) {
                mAdapter = new MonitorAdapter(mContext);
            }
            // A null list, from no network or an SDK error, only shows a toast; the grid keeps its
            // contents.
            if (ezCameraInfos == null) {
                ToastUtil.showShort(mContext, "没有获取到更多摄像头信息");

            } else {
                int count = ezCameraInfos.size();
                List<EZCameraInfo> cameraInfoList = new ArrayList<EZCameraInfo>();

                if (cameraInfoList.size() > 0) {
                    cameraInfoList.clear();
                }
                // Only cameras with online status 1 are kept, so offline devices never reach the
                // grid through this path.
                for (int i = 0; i < count; i++)
                    if (ezCameraInfos.get(i).getOnlineStatus() == 1) {
                        EZCameraInfo cameraInfo = ezCameraInfos.get(i);
                        cameraInfoList.add(cameraInfo);
                    }
                gv_new.setVisibility(View.VISIBLE);
                // Page 1 replaces the grid's contents; later pages append.
                if (newIndexPage == 1) {
                    mAdapter.clearCameraInfo();
                    mAdapter.addCameraList(cameraInfoList);
                    mAdapter.notifyDataSetChanged();
                } else {
                    mAdapter.addCameraList(cameraInfoList);
                    mAdapter.notifyDataSetChanged();
                }

                if (mErrorCode != 0) {
                    onError(mErrorCode);
                }
            }

        }

        /**
         * 10002, 10003 and 20004 open the SDK login page; other codes show the failure tip when
         * the grid is empty and a toast when it already has items.
         */
        protected void onError(int errorCode) {
            switch (errorCode) {
                case 10002:
                case 10003:
                case 20004:
                    mEZOpenSDK.openLoginPage();
                    break;
                default:
                    // An empty grid is replaced by the tip text so the user sees why nothing
                    // loaded.
                    if (mAdapter.getCount() == 0) {
                        gv_new.setVisibility(View.GONE);
                        mCameraFailTipTv.setText(Utils.getErrorTip(mContext, R.string.get_camera_list_fail, errorCode));
                        mGetCameraFailTipLy.setVisibility(View.VISIBLE);
                    } else {
                        Utils.showToast(mContext, R.string.get_camera_list_fail, errorCode);
                    }
                    break;
            }
        }
    }


    /**
     * Holds a camera list field in the shape of a camera_list reply; no method here reads or
     * writes it.
     */
    class MonitorResultBean {
        private List<IPCameraBean> camera_list;
    }


    /**
     * 初始化莉美吉摄像头界面
     *
     * @param view
     */
    private void initLimitView(View view) {
        // 设置下拉效果
        mSwiftLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout_camera);
        // Refresh waits 1000 ms, resets to page 1 and reloads the video list; unlike the "hk"
        // refresh, nothing is reported to the server.
        mSwiftLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.e("limit---下拉刷新");
                        newIndexPage = 1;
                        getLimitVideo();
                        mSwiftLayout.setRefreshing(false);
                    }
                }, 1000);

            }
        });
        mSwiftLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        gv_new = (GridView) view.findViewById(R.id.gv_new);
        // The same grid id as the "hk" layout, filled with a LimitVideoAdapter.
        limitVideoAdapter = new LimitVideoAdapter(mContext);
        gv_new.setAdapter(limitVideoAdapter);
        // Clicks check in order: closed camera, then no network, then the Wi-Fi prompt, before the
        // server check.
        gv_new.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                LogUtil.d("limit点击事件的position----" + position);
                LimitVideoInfo cameraInfo = (LimitVideoInfo) limitVideoAdapter.getItem(position);
                //  0 表示关闭
                if (cameraInfo.getStateto().equals("0")) {
                    // stateto "0" marks a closed camera; limitJson stores "" for a missing value,
                    // and such entries pass this check.
                    ToastUtil.showShort(mContext, "摄像头被关闭");
                    return;
                }
                if (!NetworkUtil.isNetworkAvaible(getActivity())) {
                    ToastUtil.showShort(getActivity(), "网络不可用");
                    return;
                }
                // Off Wi-Fi the server check runs only after the user confirms in the dialog.
                if (isWifiConn(getActivity())) {
                    judgeLimitCanLook(position);
                } else {
                    CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
                    builder.setMessage("你当前不是wifi状态，建议连接wifi进行观看！");
                    builder.setTitle("是否继续");
                    builder.setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            judgeLimitCanLook(position);

                        }
                    });

                    builder.setNegativeButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }

            }
        });
        mGetCameraFailTipLy = (LinearLayout) view.findViewById(R.id.get_camera_fail_tip_ly);
        mCameraFailTipTv = (TextView) view.findViewById(R.id.get_camera_list_fail_tv);
        scrollView = (ElasticScrollView) view.findViewById(R.id.sv);
        footer = (LinearLayout) view.findViewById(R.id.footer);
        ll = (LinearLayout) view.findViewById(R.id.ll);
        // Same scroll-bottom detection as the "hk" grid; here the next page loads inline instead
        // of through addMoreData.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            private int lastY = 0;
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastY = scrollView.getScrollY();
                    //当滚动到底部时
                    if (lastY == (ll.getHeight() - scrollView.getHeight())) {
                        footer.setVisibility(View.VISIBLE);
                        // Pending requests are dropped first so an older page cannot arrive after
                        // the newer one is asked for.
                        cancelAllRequest();
                        LogUtil.e("---Limit新增更多");
                        mHandler.post(mUpdateYes);
                        // For example page 1 becomes 2; limitJson lowers it again if page 2 is
                        // empty.
                        newIndexPage += 1;
                        getLimitVideo();
                    }
                }
                return false;
            }

        });
    }

    /**
     * 获取莉美吉云视频列表
     */
    private void getLimitVideo() {
        // Posts the standard body plus "page" to yun_getcmaera; on a network error only the tip is
        // shown.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            person.put("page", newIndexPage);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "---getLimitVideo---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = Config.WEB_URL + "yun_getcmaera";
        LogUtil.i("------", "---getLimitVideo---URL：" + url);

        // The footer is hidden at request start, so a load-more spinner ends even if the request
        // fails.
        mHandler.post(mUpdateMore);
        videoRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogUtil.i("-----", "---getLimitVideo-----" + jsonObject);
                limitJson(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The grid keeps its contents on failure; only the tip becomes visible.
                LogUtil.i("-----", "---getLimitVideo-----" + volleyError);
                mHandler.post(mUpdateYes);
            }
        });
        // Tagged so later scroll loads and onDestroy can cancel it.
        videoRequest.setTag(MonitorActivity.this);
        requestQueue.add(videoRequest);
    }

    /**
     * On 0000, data.type holds this page's videos; an empty array moves the page back the same way
     * hkIdJson does, for example 2 becomes 1.
     */
    private void limitJson(JSONObject jsonObject) {
        try {
            JSONObject date = jsonObject.optJSONObject("result");
            String c = date.getString("code");
            JSONObject da = date.optJSONObject("data");
            if ("0000".equals(c)) {
                JSONArray dataType = da.optJSONArray("type");
                if (dataType.length() == 0) {
                    newIndexPage -= 1;
                    if (newIndexPage < 1) {
                        newIndexPage = 1;
                    }
                } else {
                    List<LimitVideoInfo> cameraInfoList = new ArrayList<>();
                    if (cameraInfoList.size() > 0) {
                        cameraInfoList.clear();
                    }
                    // Every field is read with optString, so a missing key becomes "" rather than
                    // throwing.
                    for (int i = 0, len = dataType.length(); i < len; i++) {
                        JSONObject object = dataType.getJSONObject(i);
                        String limit_id = object.optString("ID");
                        String limit_name = object.optString("name");
                        String limit_ip = object.optString("ip");
                        String limit_user = object.optString("user");
                        String limit_amstarttime = object.optString("amstarttime");
                        String limit_amengtime = object.optString("amendtime");
                        String limit_pmstarttime = object.optString("pmstarttime");
                        String limit_pmendtime = object.optString("pmendtime");
                        String limit_stateto = object.optString("stateto");

                        LimitVideoInfo limitVideoInfo = new LimitVideoInfo();
                        limitVideoInfo.setID(limit_id);
                        limitVideoInfo.setName(limit_name);
                        limitVideoInfo.setIp(limit_ip);
                        limitVideoInfo.setUser(limit_user);
                        limitVideoInfo.setAmstarttime(limit_amstarttime);
                        limitVideoInfo.setAmendtime(limit_amengtime);
                        limitVideoInfo.setPmstarttime(limit_pmstarttime);
                        limitVideoInfo.setPmendtime(limit_pmendtime);
                        limitVideoInfo.setStateto(limit_stateto);

                        cameraInfoList.add(limitVideoInfo);
                    }

                    if (null == limitVideoAdapter) {
                        limitVideoAdapter = new LimitVideoAdapter(mContext);
                    }
                    // Items arrived, so the tip and footer are hidden before the grid is shown.
                    mHandler.post(mUpdateNo);
                    gv_new.setVisibility(View.VISIBLE);
                    // Page 1 clears before adding so a refresh shows only its own results; later
                    // pages append.
                    if (newIndexPage == 1) {

                        limitVideoAdapter.clearCameraInfo();
//                        去除重复数据
                        cameraInfoList = removeLimitDuplicate(cameraInfoList);
                        // Duplicates are removed within this page only, using LimitVideoInfo's
                        // equals and hashCode.
                        limitVideoAdapter.addCameraList(cameraInfoList);
                    } else {
//                        去除重复数据
                        cameraInfoList = removeLimitDuplicate(cameraInfoList);
                        limitVideoAdapter.addCameraList(cameraInfoList);
                    }
                }
            } else if ("0991".equals(c)) {
                // 0991 shows a dialog that the cameras may be closed, empties the grid and hides
                // the tip.
                new AlertDialog.Builder(mContext).setMessage("您目前还没有可以观看的摄像头，可能是摄像头被关闭").show();
                limitVideoAdapter.clearCameraInfo();
                limitVideoAdapter.notifyDataSetChanged();
                mHandler.post(mUpdateNo);
            } else if ("0996".equals(c)) {
                // 0996 and every unknown code both show the "no more cameras" toast.
                ToastUtil.showShort(mContext, "没有更多摄像头了");
            } else {
                ToastUtil.showShort(mContext, "没有更多摄像头了");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs after every branch and after parse errors; the tip is shown exactly when the
            // grid ends up empty.
            if (limitVideoAdapter.getCount() > 0) {
                mHandler.post(mUpdateNo);
            } else {
                mHandler.post(mUpdateYes);
            }
        }
    }

    /**
     * Keeps the first of each group of equal items and preserves order; for example [A, B, A]
     * becomes [A, B].
     */
    private static List<LimitVideoInfo> removeLimitDuplicate(List<LimitVideoInfo> list) {
        Set<LimitVideoInfo> set = new HashSet<LimitVideoInfo>();
        List<LimitVideoInfo> newList = new ArrayList<LimitVideoInfo>();
        for (Iterator<LimitVideoInfo> iter = list.iterator(); iter.hasNext(); ) {
            LimitVideoInfo element = iter.next();
            if (set.add(element))
                newList.add(element);
        }
        return newList;
    }

    /**
     * 判断用户是否可以观看莉美吉视频
     *
     * @param pos 摄像头在列表的位置
     */
    private void judgeLimitCanLook(int pos) {
        // Sends the item's ID and keeps the position for opening the player after approval.
        LimitVideoInfo cameraInfo = (LimitVideoInfo) limitVideoAdapter.getItem(pos);
        limitCanLookOrNot(cameraInfo.getID(), pos);
    }

    /**
     * 跳转莉美吉播放界面
     *
     * @param pos 摄像头在列表的位置
     */
    private void jumpLimitVideo(int pos) {
        // Re-reads the item by position when approval arrives, so it is whatever occupies that
        // slot at that moment.
        LimitVideoInfo limitVideoInfo = (LimitVideoInfo) limitVideoAdapter.getItem(pos);

        Intent intent = new Intent(mContext, WebClientActivity.class);
        Bundle bundle = new Bundle();
        // The item is wrapped in a Bundle under "limitVideoInfo", and the bundle is the
        // "EXTRA_CAMERA_INFO" extra, so the receiver must unpack both levels.
        bundle.putSerializable("limitVideoInfo", limitVideoInfo);
        intent.putExtra("EXTRA_CAMERA_INFO", bundle);
        startActivity(intent);
    }

    /**
     * 莉美吉判断用户是否可以观看摄像头
     */
    private void limitCanLookOrNot(String theCameraId, final int lookPos) {

        // Asks yun_isCamerastart whether the video with this ID may be watched now; the body
        // carries "ID" instead of the phone number.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("ID", theCameraId);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            LogUtil.i("------", "---limitCanLookOrNot---jsonObject---" + userMessge);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String lookUrl = Config.WEB_URL + "yun_isCamerastart";
        LogUtil.i("------", "---limitCanLookOrNot---URL：" + lookUrl);
        // 0000 opens the player; 0993, 0994 and 0995 all say the video cannot be watched in the
        // current time period; any other code is shown in brackets.
        JsonRequest limitLookRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, lookUrl, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonStr = jsonObject.toString();
                LogUtil.i("-----", "---limitCanLookOrNot-----" + jsonStr);
                JSONObject date = null;
                try {
                    date = jsonObject.optJSONObject("result");
                    String c = date.getString("code");
                    if ("0000".equals(c)) {
                        jumpLimitVideo(lookPos);
                    } else if ("0993".equals(c)) {
                        new AlertDialog.Builder(getActivity()).setMessage("当前时间段视频不可观看").show();
                    } else if ("0994".equals(c)) {
                        new AlertDialog.Builder(getActivity()).setMessage("当前时间段视频不可观看").show();
                    } else if ("0995".equals(c)) {
                        new AlertDialog.Builder(getActivity()).setMessage("当前时间段视频不可观看").show();
                    } else {
                        new AlertDialog.Builder(getActivity()).setMessage("视频不能正常观看[" + c + "]").show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---limitCanLookOrNot-----" + volleyError);
                // Network failures give a dialog built on the host activity.
                new AlertDialog.Builder(getActivity()).setMessage("网络请求异常").show();
            }
        });
        // Tagged like every other request, so onDestroy cancels a pending check.
        limitLookRequest.setTag(MonitorActivity.this);
        requestQueue.add(limitLookRequest);
    }
}
