/*
 * Shows a paged list of attendance check records for the logged-in user, fetched by POST from the
 * server. onCreate loads the login info and, for type P accounts, the locally stored student list,
 * then wires up the list, pull-to-refresh and load-more. onResume and pull-to-refresh reset
 * indexPage to 1 after a delay and request page 1, while load-more raises indexPage and requests
 * the next page. Responses become CheckOnDate rows: page 1 replaces the adapter contents and later
 * pages are appended. indexPage is shared by the request, response and error paths, and is stepped
 * back when a later page fails or comes back empty.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.adapder.ParentCheckOnAdapder;
import com.bribenor.kindergarten.bean.CheckOnDate;
import com.bribenor.kindergarten.circle.listener.SwpipeListViewOnScrollListener;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.widget.RefreshLayout;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.common.utils.ToastUtil;
import com.videogo.androidpn.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParentCheckOnSchool extends AbstractActivity implements
		android.view.View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
	protected static final String TAG = ActivityParentCheckOnSchool.class.getSimpleName();
	private LinearLayout mBackButton;
	private TextView mTitle;
	private TextView tv_attendance_in;
	private TextView tv_attendance_out;
	/**
	 * Parallel lists filled in the same order by getStuInfo, so index i in each list refers to the
	 * same stored student; requests take the id at index 0.
	 */
	List<String> nameList = new ArrayList<String>();
	List<String> stuIdList = new ArrayList<String>();
	List<String> grade_list = new ArrayList<String>();
	private PopupWindow popupWindow;
	private ParentCheckOnAdapder mAdapter;
	private ListView mParentCheckOnLv;
	private RefreshLayout mSwipeRefreshLayout;
	private List<CheckOnDate> oneDatas;
	private List<CheckOnDate> loadMoreDatas;
	private TextView mTextView;
	private Spinner spinner_parent_baby;
	private Spinner spinner_parent_way;
	/**
	 * Page currently shown, starting at 1. Load-more raises it before sending a request, and the
	 * error and empty-result paths lower it again so the next load-more retries the same page.
	 */
	int indexPage = 1;
	private String account;
	private String userflag;
	private LoginData mLoginData;
	private String  username;
	private ListView mGrade;
	private String grades;
	private TextView tvNoData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parent_checkonschool);
		
		// getStuInfo must run before initView, because initView reads mLoginData to choose the
		// title.
		showCommonProcessDialog("正在加载记录...");
		getStuInfo();
		initView();
	}

	public void initView() {
		mTitle = (TextView) $(R.id.title);
		tvNoData = (TextView) $(R.id.tv_no_data);
		
		// Type S gets a fixed title and type P uses the string resource; any other type keeps the
		// title from the layout.
		if ("S".equals(mLoginData.getType())) {
			mTitle.setText("老师考勤");
		} else if ("P".equals(mLoginData.getType())) {
			mTitle.setText(R.string.parent_checkon);
		}

		mBackButton = (LinearLayout) $(R.id.back);
		mBackButton.setOnClickListener(this);
		mParentCheckOnLv = (ListView) $(R.id.lv_parent_checkon);
		mSwipeRefreshLayout = (RefreshLayout) $(R.id.rl_parent_checkon);
		mParentCheckOnLv.setOnScrollListener(new SwpipeListViewOnScrollListener(mSwipeRefreshLayout));
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		mSwipeRefreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				// Load-more waits one second before requesting the next page. Type S sends an
				// empty student id and type P sends the first stored student's id.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (NetworkUtil.isNetworkAvaible(ActivityParentCheckOnSchool.this)) {
							// indexPage is raised before the request so that the response handler
							// treats the result as an appended page.
							indexPage = indexPage + 1;
							if ("S".equals(mLoginData.getType())) {
								getStuAttendanceInfo(indexPage, "");
							} else if ("P".equals(mLoginData.getType())) {
								getStuAttendanceInfo(indexPage, stuIdList.get(0));
							}
							// The loading indicator is cleared as soon as the request is queued,
							// not when its response arrives.
							mSwipeRefreshLayout.setLoading(false);
						} else {
							ToastUtil.showMessage("网络不可用");
							mSwipeRefreshLayout.setLoading(false);
						}
					}
				}, 1000);
			}
		});

		mAdapter = new ParentCheckOnAdapder(this);
		mParentCheckOnLv.setAdapter(mAdapter);
	}

	/**
	 * Reads account and userflag from the JSON held in the login title; these later go into the
	 * request cookies. A parse failure is only logged and leaves them null. For type P it also
	 * parses the saved stud_list JSON array and appends each entry's name, id and grade to the
	 * three lists. A JSON error stops parsing at that entry and keeps the entries already added.
	 */
	private void getStuInfo() {

		mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
		try {
			JSONObject js = new JSONObject(mLoginData.getTitle());
			account = js.getString("account");
			userflag = js.getString("userflag");
			username = mLoginData.getPhoneNum();

		} catch (JSONException e) {
			LogUtil.i(TAG, e.getMessage());
			e.printStackTrace();
		}
		if ("P".equals(mLoginData.getType())) {
			// 读取本地存储的学生列表
			String jsonStudent = "";
			Object studList = SPUtils.get(this, "stud_list", jsonStudent);

			try {
				JSONArray jsonstud = new JSONArray(studList.toString());
				int stuListLen = jsonstud.length();
				for (int i = 0; i < stuListLen; i++) {
					JSONObject jsonObj = jsonstud.getJSONObject(i);
					String studgrade = jsonObj.getString("grade");
					String student_id = jsonObj.getString("id");
					String student_name = jsonObj.getString("name");

					Log.i("--------", "-------学生班级---" + studgrade);
					Log.i("--------", "-------学生ID---" + student_id);
					Log.i("--------", "-------学生姓名---" + student_name);

					nameList.add(student_name);
					stuIdList.add(student_id);
					grade_list.add(studgrade);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds a body of the form {cookies:{account,userflag}, json_text:{parameter:{page,StuId}}}
	 * and POSTs it to RWIC_StudentPic under Config.WEB_URL. For example, page 2 for a type S
	 * account sends parameter {page:2, StuId:""}. The empty-state text is hidden first and shown
	 * again if building the body or the request fails.
	 */
	private void getStuAttendanceInfo(int page, String selectedStuID) {

		// 构造请求所需参数
		tvNoData.setVisibility(View.GONE);

		JSONObject userInfo = new JSONObject();
		JSONObject userMessge = new JSONObject();
		JSONObject person = new JSONObject();
		try {
			JSONObject ocookie = new JSONObject();
			ocookie.put("account", account);
			ocookie.put("userflag", userflag);

			person.put("page", page);
			person.put("StuId", selectedStuID);

			userInfo.put("parameter", person);
			userMessge.put("cookies", ocookie);
			userMessge.put("json_text", userInfo);
			Log.i("------", "----查询单个学生的信息---jsonObject---" + userMessge);

		} catch (JSONException e) {
			e.printStackTrace();
			tvNoData.setVisibility(View.VISIBLE);
		}
		String url = Config.WEB_URL + "RWIC_StudentPic";

		Log.i("------", "----查询单个学生的请求地址---url---" + url);

		JsonRequest queryStuInfoRequest = VolleyJsonUtil.createJsonObjectRequest(Request.Method.POST, url, userMessge,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						// A reply is applied only if its page is not beyond the current indexPage.
						// For example, if page 3 failed and indexPage fell back to 2, a late reply
						// for page 3 is dropped.
						if (page <= indexPage) {
							parentCheckData(jsonObject);
						}
						dismissCommonPostingDialog();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						dismissCommonPostingDialog();
						// Steps back only when the failed page is above 1 and is the latest one
						// requested. For example, page 3 failing while indexPage is 3 sets it to
						// 2, so the next load-more asks for page 3 again.
						if (page > 1 && page == indexPage) {
							indexPage = page - 1;
						}
						com.bribenor.kindergarten.utils.ToastUtil.showShort(ActivityParentCheckOnSchool.this, "拉取数据异常，下拉刷新试试");
						tvNoData.setVisibility(View.VISIBLE);
					}
				});
		addRequestQueue(queryStuInfoRequest);
	}

	/**
	 * Reads result.code and, for code 0000, turns each entry of result.data.Pic_list into a
	 * CheckOnDate. Whether the rows replace or extend the adapter's list depends on indexPage when
	 * the reply arrives, not on the page that was requested.
	 */
	private void parentCheckData(JSONObject jsonObject) {

		try {
			LogUtil.i("单个学生信息考勤查询获取消息--->" + jsonObject);
			JSONObject date = jsonObject.optJSONObject("result");
			String code = date.getString("code");
			JSONObject da = date.optJSONObject("data");
			if ("0000".equals(code)) {
				oneDatas = new ArrayList<CheckOnDate>();
				loadMoreDatas = new ArrayList<CheckOnDate>();
				oneDatas.clear();
				loadMoreDatas.clear();
				JSONArray checkJsonList = da.optJSONArray("Pic_list");

				int type_len = checkJsonList.length();
				for (int i = 0; i < type_len; i++) {
					JSONObject jsonClass = checkJsonList.optJSONObject(i);
					String stuid = jsonClass.optString("stuid");
					String checkTime = jsonClass.optString("time");
					String checkPerson = jsonClass.optString("person");
					String picUrl = jsonClass.optString("picUrl");
					String sign = jsonClass.optString("sign");

					CheckOnDate mTempData = new CheckOnDate();
					mTempData.setStuid(stuid);
					mTempData.setCheckTime(checkTime);
					mTempData.setCheckPerson(checkPerson);
					mTempData.setPicUrl(picUrl);
					mTempData.setSign(sign);

					if (indexPage == 1) {
						oneDatas.add(mTempData);
					} else {
						loadMoreDatas.add(mTempData);
					}
				}
				if (indexPage == 1) {
					mAdapter.setDatas(oneDatas);
				} else {
					// Later pages are added in place to the list the adapter already holds;
					// notifyDataSetChanged below then redraws the view.
					mAdapter.getDatas().addAll(loadMoreDatas);
				}

				// Jumps to the first row of the newest page, assuming five rows per page: page 3
				// gives (3 - 1) * 5 = 10.
				int theSelectPosition = (indexPage - 1) * 5;
				LogUtil.i("第几页" + indexPage + "selectionPosition" + theSelectPosition);
				mParentCheckOnLv.setSelection(theSelectPosition);
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0) {
					tvNoData.setVisibility(View.VISIBLE);
				}
			} else if ("0704".equals(code)) {
				com.bribenor.kindergarten.utils.ToastUtil.showShort(ActivityParentCheckOnSchool.this, "暂时没有查询到数据!");
				if (indexPage > 1) {
					indexPage--;
				}
			} else if ("0302".equals(code)) {
				com.bribenor.kindergarten.utils.ToastUtil.showShort(ActivityParentCheckOnSchool.this, "参数不正确");
				if (indexPage > 1) {
					indexPage--;
				}
			} else if ("0998".equals(code)) {
				com.bribenor.kindergarten.utils.ToastUtil.showShort(ActivityParentCheckOnSchool.this, "暂时没有查询到数据");
				tvNoData.setVisibility(View.VISIBLE);
				if (indexPage == 1) {
					oneDatas = new ArrayList<CheckOnDate>();
					oneDatas.clear();
					mAdapter.setDatas(oneDatas);
					mAdapter.notifyDataSetChanged();
				} else {
					indexPage--;
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A malformed body shows the empty-state text only when the adapter holds no rows.
			if (mAdapter.getCount() == 0) {
				tvNoData.setVisibility(View.VISIBLE);
			}
		}

	}

    /**
     * Unlike parentCheckData, this method raises indexPage itself after a page with code 0000 and
     * reads no stuid or sign fields.
     */
    private void headerCheckData(JSONObject jsonObject){
    	
        try {
            LogUtil.i("老师考勤查询获取消息--->" + jsonObject);
            JSONObject date = jsonObject.optJSONObject("result");
            String code = date.getString("code");
            JSONObject da = date.optJSONObject("data");
            if ("0000".equals(code)) {
            	 oneDatas = new ArrayList<CheckOnDate>();
                 loadMoreDatas = new ArrayList<CheckOnDate>();
                 oneDatas.clear();
                 loadMoreDatas.clear();
             JSONArray checkJsonList = da.optJSONArray("Pic_list");

             int type_len = checkJsonList.length();
             for (int i = 0; i < type_len; i++) {
                 JSONObject jsonClass = checkJsonList.optJSONObject(i);
                 String checkTime = jsonClass.optString("time");
                 String checkPerson = jsonClass.optString("person");
                 String picUrl = jsonClass.optString("picUrl");

                 CheckOnDate mTempData = new CheckOnDate();
                 mTempData.setCheckTime(checkTime);
                 mTempData.setCheckPerson(checkPerson);
                 mTempData.setPicUrl(picUrl);

                 if (indexPage == 1) {
                     oneDatas.add(mTempData);
                 } else {
                     loadMoreDatas.add(mTempData);
                 }
             }
             if (indexPage == 1) {
                 mAdapter.setDatas(oneDatas);
             } else {
                 mAdapter.getDatas().addAll(loadMoreDatas);
             }

             int theSelectPosition = (indexPage - 1) * 5;
             LogUtil.i("第几页" + indexPage + "selectionPosition" + theSelectPosition);
             mParentCheckOnLv.setSelection(theSelectPosition);
             mAdapter.notifyDataSetChanged();
             if (mAdapter.getCount() == 0) {
                 tvNoData.setVisibility(View.VISIBLE);
             }
             indexPage++;
         } else if ("0704".equals(code)) {
             com.bribenor.kindergarten.utils.ToastUtil.showShort(ActivityParentCheckOnSchool.this, "暂时没有查询到数据!");
            } else if ("0302".equals(code)) {
                com.bribenor.kindergarten.utils.ToastUtil.showShort(ActivityParentCheckOnSchool.this, "参数不正确");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mAdapter.getCount() == 0) {
                tvNoData.setVisibility(View.VISIBLE);
            }
        }

    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back: {
                if (!isFinishing()) {
                    finish();
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // After a one-second delay, resets to page 1 and requests it. For type P with no stored
        // students, no request is sent. The refresh spinner stops as soon as the request is
        // queued.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                indexPage = 1;
                 if ("S".equals(mLoginData.getType())) {
                 getStuAttendanceInfo(indexPage, "");
                 }else if ("P".equals(mLoginData.getType()) && !stuIdList.isEmpty()){
                 getStuAttendanceInfo(indexPage, stuIdList.get(0));	 
                 }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 1 * 1000);
    }
    
    /**
     * Performs the same page-1 reload as onRefresh but after a two-second delay; onResume triggers
     * it.
     */
    private void inTheAvtivityLoading() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                indexPage = 1;
                if ("S".equals(mLoginData.getType())) {
                getStuAttendanceInfo(indexPage, "");
                }else if ("P".equals(mLoginData.getType()) && !stuIdList.isEmpty()){
                getStuAttendanceInfo(indexPage, stuIdList.get(0));
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 2 * 1000);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Reloads page 1 every time the activity resumes, so pages added by load-more are replaced
        // by a fresh first page.
        if (NetworkUtil.isNetworkAvaible(this)) {
            inTheAvtivityLoading();
        } else {
            ToastUtil.showMessage("网络不可用");
            tvNoData.setVisibility(View.VISIBLE);

        }
    }


}
