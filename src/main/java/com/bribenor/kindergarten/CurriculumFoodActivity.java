/*
 * Shows a list of curriculum and food entries for the logged-in account. onCreate sets up the
 * title, the back button and a ListView backed by the inner adapter, and registers a broadcast
 * receiver with the application object. It then builds a JSON body from the stored login info and
 * posts it through the request queue inherited from the base activity. A successful response goes
 * to parseJson, which turns each entry into a bean and then, on the handler, swaps the new list
 * into mDatas and refreshes the adapter. Tapping a row opens the detail screen with that entry's
 * location, and onDestroy unregisters the receiver.
 */
package com.bribenor.kindergarten;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.bean.CurriculumFoodBean;
import com.bribenor.kindergarten.command.GetCurriculumFoodListCommand;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumFoodActivity extends AbstractActivity{

	private TextView mTitleTextView;
	private LinearLayout mBackButton;
	/**
	 * Backing list for the adapter. It starts empty, so getCount returns 0 until a response
	 * arrives, and parseJson replaces the whole list instead of editing it.
	 */
	private List<CurriculumFoodBean> mDatas = new ArrayList<CurriculumFoodBean>();
	private ListAdapter mAdapter;
	private BroadcastReceiver mBroadcastReceiver;
	private LoginData mLoginData;
	/**
	 * Reads all cached entries from the application's database. If there is at least one, it
	 * schedules an adapter refresh 50 ms later. It does not copy those entries into mDatas.
	 */
	private void findInfo() {
		List<GetCurriculumFoodListCommand.CurriculumFoodInfo> list = SmartKindApplication.getInstance().getCurriculumFoodDB().getAllInfo();
		if (list.size() > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			}, 50);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A null bundle is replaced with an empty one before it is passed to the base class.
		if (savedInstanceState == null) {
			savedInstanceState = new Bundle();
		}
		// The layout is already set when the base class's onCreate runs.
		setContentView(R.layout.activity_curriculum);
		super.onCreate(savedInstanceState);
		mTitleTextView = (TextView) findViewById(R.id.title);
		mTitleTextView.setText(R.string.curriculum);
		mBackButton = (LinearLayout) findViewById(R.id.back);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isFinishing()) {
					finish();					
				}
			}
		});
		mAdapter = new ListAdapter();
		ListView listView = (ListView) findViewById(R.id.id_listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// position indexes mDatas directly, matching getItem. The entry's location becomes
				// the URL extra that the detail screen loads.
				CurriculumFoodBean info = mDatas.get(position);
				Intent intent = new Intent(CurriculumFoodActivity.this, CurriculumFoodDetailActivity.class);
				intent.putExtra(CurriculumFoodDetailActivity.URL_NAME, info.getLocation());
				startActivity(intent);
			}
		});
		// Listens for the network-reachability and curriculum-database change actions.
		// Registration goes through the application object, and onDestroy unregisters this same
		// receiver.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("smartkind.intent.action.network_reachable_change");
		filter.addAction("smartkind.intent.action.db.curriculum_food_change");
		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("smartkind.intent.action.db.curriculum_food_change" == intent.getAction()) {
				}
			}
		};
		SmartKindApplication.getInstance().registerBroadcastReceiver(
				mBroadcastReceiver, filter);
		
		mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
		Long timestamp = System.currentTimeMillis();
		// Request body shape:
		// {"cookies":{"account","userflag"},"json_text":{"parameter":{"phone_num"}}}. jsonObject
		// is the outer envelope, and jsonObject3 wraps the parameter object jsonObject5.
		JSONObject jsonObject = new JSONObject();  
		JSONObject jsonObject3 = new JSONObject(); 
		JSONObject jsonObject5 = new JSONObject();
		
		try {
			
			// The stored login title is itself a JSON string carrying account and userflag. If it
			// fails to parse or lacks either key, the catch returns early and no request is sent.
			JSONObject jObject = new JSONObject(mLoginData.getTitle());
			String saccount = jObject.getString("account");
			String suserflag = jObject.getString("userflag");
			String phone_num = mLoginData.getPhoneNum();
			JSONObject ocookie = new JSONObject();
			ocookie.put("account", saccount);
			ocookie.put("userflag", suserflag);
			Log.i("------","----封装json---ocookie---"+ocookie);
			jsonObject5.put("phone_num", phone_num);
			jsonObject3.put("parameter", jsonObject5);
			jsonObject.put("cookies", ocookie);  
            jsonObject.put("json_text", jsonObject3);  
            Log.i("------","----封装json---jsonObject---"+jsonObject);  
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		String url = "http://203.0.113.24:8081/ZhiHuiAdmin/user_courses";
		
		// POSTs the envelope as the JSON body. On success the response is turned back into a
		// string and passed to parseJson. An error is only logged, so the list keeps its current
		// contents.
		JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObject) {
						String jsonStr = jsonObject.toString();
						Log.i("-----", "---成功-----"+jsonStr);
						parseJson(jsonStr);
					}
		}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.i("-----", "---失败-----"+volleyError);
					}
		})
		{
			// Sends JSON Accept and UTF-8 JSON Content-Type headers with the request.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=utf-8");
				return headers;
			}
		};
		addRequestQueue(jsonRequest);
	}
	/**
	 * The result field is read as a string and parsed again. Only code "0000" goes on; any other
	 * code leaves mDatas untouched. data is also a string-encoded object holding
	 * curriculum_food_list. Every element must carry location, grade, timestamp and publish_time;
	 * a missing key throws, and parsing stops at that element.
	 */
	private void parseJson(String jsonData) {
		try {
			JSONObject object = new JSONObject(jsonData);
			String result = object.getString("result");
			JSONObject data_type = new JSONObject(result);
			String code = data_type.getString("code");
			if ("0000".equals(code)) {
				String jsondata = data_type.getString("data");
				JSONObject jsonlist = new JSONObject(jsondata);
				Log.i("----------",  "----jsondata----集合---"+ jsondata.toString());
				JSONArray jsonArray = jsonlist.getJSONArray("curriculum_food_list");
				Log.i("--------",  "----announce_list------"+ jsonArray);
				final List<CurriculumFoodBean> list = new ArrayList<CurriculumFoodBean>();
				CurriculumFoodBean announceBean;
				for (int i = 0; i < jsonArray.length(); i++){
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					Log.i("--------",  "----jsonObj------"+ jsonObj);
					String location = jsonObj.getString("location");
					String grade = jsonObj.getString("grade");
					String timestamp = jsonObj.getString("timestamp");
					String publish_time = jsonObj.getString("publish_time");
					announceBean = new CurriculumFoodBean(location, grade, timestamp, publish_time);
					Log.i("----------",  "----announceBean----集合---"+ announceBean.toString());
					list.add(announceBean);
					if (list.size() > 0) {
						// Each element schedules its own refresh, and every runnable assigns the
						// same list object. The Handler belongs to the thread running onResponse,
						// so the runnables run after parseJson returns. For example, three entries
						// schedule three refreshes, and each one shows all three.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mDatas = list;
								mAdapter.notifyDataSetChanged();
								
							}
						}, 50);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is unregistered only if onCreate got far enough to create it.
		if (mBroadcastReceiver != null) {
			SmartKindApplication.getInstance().unregisterBroadcastReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * Reads straight from mDatas, so a refresh only needs that field replaced and
	 * notifyDataSetChanged called. Item IDs are just the positions.
	 */
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Row views are recycled. A row is inflated and its holder stored in the view tag only
			// when convertView is null; otherwise the stored holder is reused.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.activity_curriculum_food_info_item, parent, false);
				holder = new ViewHolder();
				holder.mTitle = (TextView) convertView.findViewById(R.id.id_title);
				holder.mDate = (TextView) convertView.findViewById(R.id.id_date);
				holder.mWapper = (RelativeLayout) convertView.findViewById(R.id.id_item_ly);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CurriculumFoodBean info = mDatas.get(position);
			// Each row shows the grade and the publish time, each after a label taken from string
			// resources.
			String title = getText(R.string.title_grade_class) + info.getGrade();
			String publishTime = getText(R.string.title_publish_time) + info.getPublish_time();
			holder.mTitle.setText(title);
			holder.mDate.setText(publishTime);
			return convertView;
		}
		
		private final class ViewHolder {

			TextView mTitle;
			TextView mDate;
			RelativeLayout mWapper;
		}
	}
}
