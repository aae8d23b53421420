/*
 * Shows the home screen: a slideshow and a grid of feature tiles, with each tap sending the user
 * to an activity chosen by the tapped view and, for some tiles, by the login type string. When the
 * fragment is built it pulls account and userflag from the stored login title JSON. Those values
 * go as cookies in the user_Picture POST that every onResume sends. Its pic_list fills the paired
 * imageUrls/adUrls lists that the slideshow click handler reads. A local broadcast receiver, live
 * from onActivityCreated until onDestroyView, shows one of six tip badges per push type, and
 * tapping the matching tile hides that badge again.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.listener.FlashViewListener;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.view.FlashView;
import com.videogo.androidpn.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own clicks, so one onClick switches on the view id for all six table rows and four
 * text tiles.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    private TableRow growthTableRow, foodTextTableRow, leaveEntrustTableRow, InfomationTableRow, attendanceTableRow,
            workTableRow;
    private FlashView slideshowView;
    private RequestQueue mQueue;
    /**
     * imageUrls and adUrls are kept index-aligned: slide i shows imageUrls[i] and tapping it opens
     * adUrls[i], so the two are cleared and filled together.
     */
    List<String> imageUrls = new ArrayList<String>();
    List<String> adUrls = new ArrayList<String>();
    TextView mChildrenText, mEducationText, mCconsultingText, mStoryText;
    // 推送的消息种类type：0 作业；1 通知；2 请假、托管；3 课程食谱；4 成长记录；5 考勤点名管理
    int jpushMsgType = 6;
    /**
     * Kept as a field so onDestroyView can unregister the same instance that onActivityCreated
     * registered.
     */
    private BroadcastReceiver mItemViewListClickReceiver;

    /**
     * Badge per push type: tv_tip1 is type 0 (homework row), tip2 type 1 (announcements), tip3
     * type 2 (leave), tip4 type 3 (food), tip5 type 4 (growth), tip6 type 5 (attendance).
     */
    private TextView tv_tip1, tv_tip2, tv_tip3, tv_tip4, tv_tip5, tv_tip6;
    // 接口处的变量
    private LoginData mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
    private String account;
    private String userflag;
    private String username;

    public MainFragment() {
        super();
        try {
            // The title holds a JSON string; getString throws if account or userflag is missing,
            // which skips every later assignment here and leaves those fields null for the image
            // request.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            account = js.getString("account");
            userflag = js.getString("userflag");
            username = mLoginData.getPhoneNum();// 用户手机号码
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from any tile's activity reloads the slideshow.
        getHomeImage(); // 获取轮播图
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_function_layout, container, false);
        // Requests for this fragment go on this queue and are tagged with the fragment so
        // onDestroyView can cancel them.
        mQueue = MyRequestQueue.getInstance(getActivity());
        // 九宫格界面布局的
        foodTextTableRow = (TableRow) view.findViewById(R.id.curriculum_food);
        leaveEntrustTableRow = (TableRow) view.findViewById(R.id.leave_entrust);
        InfomationTableRow = (TableRow) view.findViewById(R.id.announce_infomation);
        attendanceTableRow = (TableRow) view.findViewById(R.id.attendance);
        growthTableRow = (TableRow) view.findViewById(R.id.growth_record);
        workTableRow = (TableRow) view.findViewById(R.id.home_word_tl);
        mChildrenText = (TextView) view.findViewById(R.id.children_Product_iv);
        mEducationText = (TextView) view.findViewById(R.id.baby_position_iv);
        mCconsultingText = (TextView) view.findViewById(R.id.youerzixun_iv);
        mStoryText = (TextView) view.findViewById(R.id.children_story_iv);
        slideshowView = (FlashView) view.findViewById(R.id.slideshowView);
        // position indexes adUrls, so this depends on adUrls holding an entry for every slide set
        // on the view; both the success path and setDefaultAD keep the sizes equal.
        slideshowView.setOnPageClickListener(new FlashViewListener() {
            @Override
            public void onClick(int position) {
                Intent raver = new Intent(getActivity(), AdvertisementActivity.class);
                raver.putExtra(AdvertisementActivity.theADUrl, adUrls.get(position));
                startActivity(raver);

            }
        });

        // 提示条
        tv_tip1 = (TextView) view.findViewById(R.id.tv_tip1);
        tv_tip2 = (TextView) view.findViewById(R.id.tv_tip2);
        tv_tip3 = (TextView) view.findViewById(R.id.tv_tip3);
        tv_tip4 = (TextView) view.findViewById(R.id.tv_tip4);
        tv_tip5 = (TextView) view.findViewById(R.id.tv_tip5);
        tv_tip6 = (TextView) view.findViewById(R.id.tv_tip6);

        // Every tile shares this fragment as listener; the view id picks the branch in onClick.
        foodTextTableRow.setOnClickListener(this);
        leaveEntrustTableRow.setOnClickListener(this);
        InfomationTableRow.setOnClickListener(this);
        attendanceTableRow.setOnClickListener(this);
        growthTableRow.setOnClickListener(this);
        workTableRow.setOnClickListener(this);

        mChildrenText.setOnClickListener(this);
        mEducationText.setOnClickListener(this);
        mCconsultingText.setOnClickListener(this);
        mStoryText.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // When offline only the toast shows: no activity opens and no badge is hidden.
        boolean isNetworkAvaible = NetworkUtil.isNetworkAvaible(getActivity());
        if (!isNetworkAvaible) {
            ToastUtil.showShort(getActivity(), "网络不可用");
        } else {
            switch (v.getId()) {
                // Types P and S both open the parent check-on screen; any other type, including a
                // null type, opens the teacher screen.
                case R.id.attendance:
                    // 这里是什么角色都可以设置，通过用户类别来判断显示的界面是不一样的
                    tv_tip6.setVisibility(View.INVISIBLE);// 刚进入的话，让这个提示先消失
                    Intent attendanceIntent = new Intent();
                    if ("P".equals(mLoginData.getType())) {
                        attendanceIntent.setClass(getActivity(), ActivityParentCheckOnSchool.class);
                    } else if ("S".equals(mLoginData.getType())) {
                        attendanceIntent.setClass(getActivity(), ActivityParentCheckOnSchool.class);
                    } else {
                        attendanceIntent.setClass(getActivity(), AttendanceTeacherActivity.class);
                    }
                    startActivity(attendanceIntent);
                    break;
                case R.id.children_Product_iv:
                    Intent intent1 = new Intent(getActivity(), ChildrenActivity.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 为了解决一个activity已经存在，又开启一个这样的情况
                    startActivity(intent1);
                    break;
                case R.id.baby_position_iv:
                    Intent education = new Intent(getActivity(), EducationActivity.class);
                    education.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(education);
                    break;
                case R.id.youerzixun_iv:
                    Intent zixun = new Intent(getActivity(), ConsultingActivity.class);
                    zixun.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(zixun);
                    break;
                case R.id.children_story_iv:
                    Intent story = new Intent(getActivity(), StoryActivity.class);
                    story.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(story);
                    break;
                case R.id.home_word_tl:
                    tv_tip1.setVisibility(View.INVISIBLE);// 刚进入的话，让这个提示先消失
                    Intent intentwork = new Intent();
                    // P, S and any type other than T open ActivityHeaderWork; only T opens
                    // FamilyWordActivity.
                    if ("P".equals(mLoginData.getType())) {
                        intentwork.setClass(getActivity(), ActivityHeaderWork.class);
                    } else if ("S".equals(mLoginData.getType())) {
                        intentwork.setClass(getActivity(), ActivityHeaderWork.class);
                    } else if ("T".equals(mLoginData.getType())) {
                        intentwork.setClass(getActivity(), FamilyWordActivity.class);// 老师发布作业
                    } else {
                        intentwork.setClass(getActivity(), ActivityHeaderWork.class);
                    }
                    startActivity(intentwork);
                    break;
                case R.id.announce_infomation:
                    tv_tip2.setVisibility(View.INVISIBLE);// 刚进入的话，让这个提示先消失
                    Intent intentinfomation = new Intent(getActivity(), AnnounceInformationActivity.class);
                    startActivity(intentinfomation);
                    break;
                case R.id.leave_entrust:
                    tv_tip3.setVisibility(View.INVISIBLE);// 刚进入的话，让这个提示先消失
                    // Only type P opens the parent leave screen; S, T and every other type open
                    // the teacher leave list.
                    if ("P".equals(mLoginData.getType())) {
                        Intent intentParentLeave = new Intent(getActivity(), Parent2EntrustLeaveActivity.class);
                        startActivity(intentParentLeave);
                    } else {
                        Intent intentTeacherLeave = new Intent(getActivity(), TeacherEntrustLeaveInfoActivity.class);
                        startActivity(intentTeacherLeave);
                    }
                    break;
                case R.id.curriculum_food:
                    tv_tip4.setVisibility(View.INVISIBLE);// 刚进入的话，让这个提示先消失
                    Intent intent = new Intent(getActivity(), CurriculumFoodActivity.class);
                    startActivity(intent);
                    break;
                case R.id.growth_record:
                    tv_tip5.setVisibility(View.INVISIBLE);// 刚进入的话，让这个提示先消失
                    Intent intentgrowth = new Intent(getActivity(), GrowthRecordActivity.class);
                    startActivity(intentgrowth);
                    break;
            }
        }
    }

    //获取首页图片
    private void getHomeImage() {
        // Builds {"cookies":{"account","userflag"},"json_text":{"parameter":{}}}; the parameter
        // object stays empty for this call.
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", account);//账号
            ocookie.put("userflag", userflag); //用户标示
            userInfo.put("parameter", person);//参数体
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestUrl = Config.WEB_URL + "user_Picture";
        JsonRequest getHomeImageRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, requestUrl, userMessge
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // Here "result" is itself a JSON string and is parsed a second time; any code
                    // but "0000" leaves the lists as they were.
                    String restult = jsonObject.getString("result");
                    JSONObject code = new JSONObject(restult);
                    String c = code.optString("code");
                    if ("0000".equals(c)) {
                        // Clearing before the loop keeps repeated onResume calls from appending a
                        // second copy of the same pictures.
                        if (imageUrls != null || imageUrls.size() > 0) {
                            imageUrls.clear();
                        }
                        if (adUrls != null || adUrls.size() > 0) {
                            adUrls.clear();
                        }
                        String data = code.optString("data");
                        JSONObject jsondata = new JSONObject(data);
                        // If pic_list is absent this is null and length() throws; the catch
                        // swallows it, the lists are already empty, and the finally block falls
                        // back to the default images.
                        JSONArray adjsonlist = jsondata.optJSONArray("pic_list");
                        int type_len = adjsonlist.length();
                        for (int i = 0; i < type_len; i++) {
                            JSONObject jsonClass = adjsonlist.optJSONObject(i);
                            String adUrl = jsonClass.optString("adUrl");
                            String picUrl = jsonClass.optString("picUrl");
                            // Both lists grow by one per entry, keeping them aligned; a missing
                            // field becomes an empty string rather than skipping the entry.
                            imageUrls.add(picUrl);
                            adUrls.add(adUrl);
                        }
                        slideshowView.setImageUris(imageUrls);
                        slideshowView.setEffect(4);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 没有取到图片时显示默认广播图
                    if (imageUrls.size() == 0) {
                        setDefaultAD();
                    }
                }
            }
        }
                , new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a transport error the toast shows and the two default slides are set,
                // whatever the slideshow held before.
                Toast.makeText(getActivity(), "网络请求错误", Toast.LENGTH_SHORT).show();
                setDefaultAD();
            }
        });
        // The tag is what cancelAll(this) in onDestroyView matches on.
        getHomeImageRequest.setTag(this);
        mQueue.add(getHomeImageRequest);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 通过开启本地广播的方式，更新图标
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with exactly this action string reach the receiver.
        intentFilter.addAction("smartkind.intent.action.jpush_type");// 设置过滤条件
        // 添加广播接收器
        mItemViewListClickReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra yields 6, which falls through the switch and
                // changes nothing.
                jpushMsgType = intent.getIntExtra("JPush_type", 6);
                System.out.println("推送的消息类别:" + jpushMsgType);
                // A badge set visible here stays visible until its tile is tapped in onClick; a
                // second push of the same type has no further effect.
                switch (jpushMsgType) {
                    case 0:
                        tv_tip1.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        tv_tip2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        tv_tip3.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        tv_tip4.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        tv_tip5.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        tv_tip6.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
        // Registered with the view lifecycle; onDestroyView unregisters it, so badges are only
        // touched while their views exist.
        broadcastManager.registerReceiver(mItemViewListClickReceiver, intentFilter);/* 作用是为了通过广播的消息显示提示信息 */
    }

    
    /**
     * Replaces the slides with two fixed pictures and copies them into adUrls, giving the click
     * handler exactly two entries to index.
     */
    private void setDefaultAD() {
        if (imageUrls != null || imageUrls.size() > 0) {
            imageUrls.clear();
        }

        imageUrls.add("http://images.example/upimg/2016042517244071.jpg");
        imageUrls.add("http://images.example/upimg/2016042517242278.jpg");
        adUrls.clear(); // 默认图没有广告页，点击时打开图片本身
        adUrls.addAll(imageUrls);
        slideshowView.setImageUris(imageUrls);
        slideshowView.setEffect(4);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 取消请求队列
        mQueue.cancelAll(this);
        // Must pair with the registration in onActivityCreated, or later broadcasts would set
        // visibility on views of a destroyed layout.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mItemViewListClickReceiver);
    }
}
