/*
 * Home tab fragment showing a slideshow banner and a set of rows and images that each open another
 * screen. The constructor reads account and userflag from the JSON held in the login title, and
 * each onResume posts them as cookies in a Volley request for the banner pictures. The response
 * refills two parallel lists, picture URLs for the slideshow and link URLs for its clicks, so
 * tapping slide i opens the link at index i. Requests carry this fragment as their tag and are
 * cancelled in onDestroyView. Several entries choose a parent or a teacher screen from the login
 * type.
 */
package com.bribenor.kindergarten;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.cqyanyu.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.activity.MyRequestQueue;
import com.bribenor.kindergarten.listener.FlashViewListener;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.view.FlashView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragment extends Fragment implements View.OnClickListener{

    private TableRow foodTextTableRow;
    private TableRow leaveEntrustTableRow;
    private TableRow InfomationTableRow;
    private TableRow attendanceTableRow;
    private TableRow growthTableRow;
    private TableRow workTableRow;
    private ImageView chchildrenImageView;
    private ImageView educationImageView;
    private ImageView consultingImageView;
    private ImageView storyImageView;
    private FlashView slideshowView;
    /**
     * Parallel to adUrls: entry i of both lists comes from the same pic_list item, because the
     * response loop appends to both in the same iteration.
     */
    List<String> imageUrls=new ArrayList<String>();
    List<String> adUrls=new ArrayList<String>();
    /**
     * Field initializers run before the constructor body, so mLoginData is already loaded when the
     * constructor parses its title.
     */
    private LoginData mLoginData=SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
    private String account;
    private String userflag;
    private String username;
    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onResume, so getHomeImage
     * always finds it set.
     */
    private RequestQueue mQueue;

    /**
     * If the title is not valid JSON or lacks a key, the exception is only logged and the
     * remaining fields stay null; org.json put with a null value drops the key, so the request
     * cookies then omit it.
     */
    public MainFragment(){
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            account=js.getString("account");
            userflag=js.getString("userflag");
            username=mLoginData.getPhoneNum();
        } catch (JSONException e) {
            LogUtil.i("首页中心获取用户信息异常",e.getMessage());
            e.printStackTrace();
        }
    }
	@Override
	public void onResume(){
		super.onResume();
		//获取图片链接
		getHomeImage();
	}
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.new_function_layout,container,false);
		//volley创建请求队列
		mQueue = MyRequestQueue.getInstance(getActivity());

		foodTextTableRow=(TableRow) view.findViewById(R.id.curriculum_food);
        leaveEntrustTableRow=(TableRow) view.findViewById(R.id.leave_entrust);
        InfomationTableRow=(TableRow) view.findViewById(R.id.announce_infomation);
        attendanceTableRow=(TableRow) view.findViewById(R.id.attendance);
        growthTableRow=(TableRow) view.findViewById(R.id.growth_record);
        workTableRow=(TableRow) view.findViewById(R.id.home_word_tl);
        chchildrenImageView = (ImageView) view.findViewById(R.id.children_Product_iv);
        educationImageView = (ImageView) view.findViewById(R.id.baby_position_iv);
        consultingImageView = (ImageView) view.findViewById(R.id.youerzixun_iv);
        storyImageView = (ImageView) view.findViewById(R.id.children_story_iv);
        slideshowView = (FlashView) view.findViewById(R.id.slideshowView);
        // position indexes adUrls, which stays the same length as the imageUrls given to the
        // slideshow, so each slide opens its own link.
        slideshowView.setOnPageClickListener(new FlashViewListener() {
            
            @Override
            public void onClick(int position)
            {
                Intent raver = new Intent(getActivity(),AdvertisementActivity.class);
                raver.putExtra(AdvertisementActivity.theADUrl, adUrls.get(position));
                startActivity(raver);
            }
        }); 
        
        foodTextTableRow.setOnClickListener(this);
        leaveEntrustTableRow.setOnClickListener(this);
        InfomationTableRow.setOnClickListener(this);
        attendanceTableRow.setOnClickListener(this);
        growthTableRow.setOnClickListener(this);
        workTableRow.setOnClickListener(this);
        chchildrenImageView.setOnClickListener(this);
        educationImageView.setOnClickListener(this);
        consultingImageView.setOnClickListener(this);
        storyImageView.setOnClickListener(this);
		return view;
	}
	@Override
    public void onClick(View v) {
        // The leave, attendance and home-contact entries open the parent screen only when the
        // login type is exactly "P"; any other value, including null, opens the teacher screen.
        switch (v.getId()) {
            case R.id.curriculum_food:
                Intent intent = new Intent(getActivity(),CurriculumFoodActivity.class);
                startActivity(intent);
                break;
            case R.id.leave_entrust:
                //留言托管信息
                if("P".equals(mLoginData.getType())){
                    Log.i("判断用户是老师还是家长---->", mLoginData.getType());
                    Intent intentParentLeave = new Intent(getActivity(),Parent2EntrustLeaveActivity.class);
                    startActivity(intentParentLeave);
                }else{
                    Intent intentTeacherLeave = new Intent(getActivity(),TeacherEntrustLeaveInfoActivity.class);
                    startActivity(intentTeacherLeave);
                }
                
                break;
            case R.id.announce_infomation:
                Intent intentinfomation = new Intent(getActivity(),AnnounceInformationActivity.class);
                startActivity(intentinfomation);
                break;
            case R.id.attendance:
                //考勤
                Intent attendanceIntent = new Intent();
                if("P".equals(mLoginData.getType())){
                    Log.i("判断用户是老师还是家长---->", mLoginData.getType());
                    attendanceIntent.setClass(getActivity(), ActivityParentAttendance.class);
                }else{
                    attendanceIntent.setClass(getActivity(), AttendanceActivity.class);
                }
                startActivity(attendanceIntent);
                break;
            case R.id.children_Product_iv:
                Intent intent1 = new Intent(getActivity(),ChildrenActivity.class);
                startActivity(intent1);
                break;
            case R.id.baby_position_iv:
                Intent education = new Intent(getActivity(),EducationActivity.class);
                startActivity(education);
                break;
            case R.id.youerzixun_iv:
                Intent zixun = new Intent(getActivity(),ConsultingActivity.class);
                startActivity(zixun);
                break;
            case R.id.children_story_iv:
                Intent story = new Intent(getActivity(),StoryActivity.class);
                startActivity(story);
                break;
            case R.id.growth_record:
                //成长记录
                Intent intentgrowth = new Intent(getActivity(),GrowthRecordActivity.class);
                startActivity(intentgrowth);
                break;
            case R.id.home_word_tl:
                //家园联系栏
                if("P".equals(mLoginData.getType())){
                    Log.i("-------","-------家长---"+mLoginData.getType());
                    Intent intentwork = new Intent(getActivity(),FamilyWordParentActivity.class);
                    startActivity(intentwork);
                    
                }else{
                    Log.i("-------","-------老师---"+mLoginData.getType());
                    Intent intentwork = new Intent(getActivity(),FamilyWordActivity.class);
                    startActivity(intentwork);
                }
                
                break;
        }
    }

    /**
     * 发送获取首页图片的请求
     */
    private void getHomeImage() {
        // Builds a body of the form
        // {"cookies":{"account":…,"userflag":…},"json_text":{"parameter":{}}}, with an empty
        // parameter object.
        JSONObject userInfo =new JSONObject();
        JSONObject userMessge =new JSONObject();
        JSONObject person = new JSONObject();
        try{
            JSONObject ocookie = new JSONObject();
            ocookie.put("account", account);
            ocookie.put("userflag", userflag);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------","---获取主题显示页---jsonObject---"+userMessge);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String requestUrl = "http://203.0.113.10:8081/ZhiHuiAdmin/user_Picture";
        JsonRequest<JSONObject> getHomeImageRequest = new JsonObjectRequest(Request.Method.POST,
                        requestUrl, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("-----","---返回的数据-----"+jsonObject);
                try {
                    // result is a string that itself holds JSON; its code "0000" means success and
                    // its data is a further JSON string holding pic_list, an array of objects with
                    // adUrl and picUrl.
                    String restult = jsonObject.getString("result");
                    JSONObject code = new JSONObject(restult);
                    String c = code.optString("code");
                    // With any other code the lists keep their previous contents and are still
                    // handed to the slideshow below.
                    if("0000".equals(c)){
                        // Both lists are emptied before refilling, so repeated resumes don't
                        // append the same pictures again.
                        if(imageUrls!=null||imageUrls.size()>0){
                            imageUrls.clear();
                        }
                        if(adUrls!=null||adUrls.size()>0){
                            adUrls.clear();
                        }
                        Log.i("首页中心","获取数据成功");
                        String data=code.optString("data");
                        JSONObject accountObject = new JSONObject(data);
                        // If pic_list is absent, optJSONArray returns null and length() throws;
                        // the catch below swallows it and the slideshow is not updated.
                        JSONArray adjsonlist =accountObject.optJSONArray("pic_list");
                        int type_len = adjsonlist.length();
                        for (int i = 0; i < type_len; i++) {
                            JSONObject jsonClass = adjsonlist.optJSONObject(i);
                            // optString returns an empty string for a missing key, so an item
                            // missing one URL still adds to both lists and keeps them aligned.
                            String adUrl = jsonClass.optString("adUrl");
                            String picUrl = jsonClass.optString("picUrl");
                            imageUrls.add(picUrl);
                            adUrls.add(adUrl);
                        }
                    }
                    slideshowView.setImageUris(imageUrls);
                    slideshowView.setEffect(4);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failed request only logs and shows a short toast; the slideshow keeps whatever
                // it was showing.
                Log.i("-----", "---失败-----" + volleyError);
                Toast.makeText(getActivity(), "网络请求错误", Toast.LENGTH_SHORT).show();
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers=new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // Tagging with this fragment lets cancelAll(this) in onDestroyView drop the pending
        // request, so its callbacks are not delivered after the view is gone.
        getHomeImageRequest.setTag(this);
        mQueue.add(getHomeImageRequest);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mQueue.cancelAll(this);
    }
}
