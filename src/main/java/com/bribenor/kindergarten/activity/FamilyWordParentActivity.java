/*
 * Shows the homework list for one of the parent's grades and lets the parent switch grades from a
 * drop-down popup. onCreate first fills grade_list from preferences in initView, which also puts
 * the first grade into grades, and only then calls initIntenNet, so the first query carries that
 * grade. initIntenNet posts the query, and its response goes to parseJson. parseJson replaces
 * mDate, which the inner adapter reads directly. Picking a grade in the popup sets grades and
 * repeats the query.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.adapder.GradeWorkAdapder;
import com.bribenor.kindergarten.bean.WorkBean;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyWordParentActivity extends AbstractActivity implements View.OnClickListener {
  private ListView mWorkList;
  /**
   * Replaced as a whole by parseJson, not changed in place; the adapter reads this field on every
   * call, so assigning it and calling notifyDataSetChanged is enough to refresh the list.
   */
  private List<WorkBean> mDate = new ArrayList<WorkBean>();
  private MyListWOrkMessageAadater mAdapter;
  private LinearLayout mLinearLayout;
  private TextView mTextView;
  private PopupWindow popupWindow;
  /**
   * Created in onCreate before initView runs, because initView appends to it.
   */
  private List<String> grade_list;
  private LoginData mLoginData;
  /**
   * Grade sent with each query; it stays null when no grades are stored.
   */
  private String grades;
  private ListView mGrade;
  private TextView mTitle,mNoWork;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_family_word_parent);
    grade_list = new ArrayList<>();
    initView();
    initIntenNet();
  }

  public void initView() {
    Object studList = SPUtils.get(FamilyWordParentActivity.this,"student_grade_list","");
    // The stored value loses its first and last characters and is split on commas, so a value like
    // "[A, B]" gives "A" and " B". The leading space survives here and is only trimmed when a
    // grade is picked from the popup. Values shorter than two characters give no grades.
    String[] lisGrade = studList.toString().length() < 2 ? new String[0]
        : studList.toString().substring(1,studList.toString().length()-1).split(",");
    for (int i=0;i<lisGrade.length;i++){
    System.out.println("--"+ lisGrade[i]);
      grade_list.add(lisGrade[i]);
    }
    mTitle= (TextView) findViewById(R.id.title);
    mTextView= (TextView) findViewById(R.id.title_right);

    if(grade_list.size()>0){
      // With a single grade there is nothing to switch to, so the options button is hidden.
      if(grade_list.size()==1){
        mTextView.setVisibility(View.GONE);
      }
      String st = grade_list.get(0);
      grades =st;
      mTitle.setText(st+"作业");
    }else{
      mTitle.setText("作业");
    }
    mTextView.setText("选项");
    mAdapter = new MyListWOrkMessageAadater();
    mWorkList= (ListView) findViewById(R.id.family_word_lv);
    mLinearLayout= (LinearLayout) findViewById(R.id.back);
    mNoWork= (TextView) findViewById(R.id.no_work_tv);
    mWorkList.setAdapter(mAdapter);
    mLinearLayout.setOnClickListener(this);
    mTextView.setOnClickListener(this);
  }

  private void initIntenNet() {
    // The login title is itself a JSON string holding account and userflag; these go under
    // cookies, while phone_num and grade go under json_text.parameter.
    mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
    JSONObject userInfo=new JSONObject();
    JSONObject userMessge=new JSONObject();
    JSONObject person=new JSONObject();
    JSONObject ocookie;
    try {
      JSONObject js=new JSONObject(mLoginData.getTitle());
      String saccount= js.getString("account");
      String suserflag= js.getString("userflag");
      String phone_num=mLoginData.getPhoneNum();
      ocookie=new JSONObject();
      ocookie.put("account",saccount);
      ocookie.put("userflag",suserflag);
      person.put("phone_num",phone_num);
      person.put("grade",grades);
      userInfo.put("parameter",person);
      userMessge.put("cookies",ocookie);
      userMessge.put("json_text",userInfo);
      // Only the parameters are logged, the session cookie stays out of the log
      Log.i("------","----封装json---jsonObject---"+userInfo);
    } catch (JSONException e) {
      // If any parse or put fails, the stack trace is printed and the request is still sent with
      // whatever userMessge holds so far.
      e.printStackTrace();
    }
    String url= Config.WEB_URL + "homework_query";
    JsonRequest<JSONObject> jsonRequest=new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
      @Override public void onResponse(JSONObject jsonObject) {
        String jsonStr  = jsonObject.toString();
        Log.i("-----","---成功-----"+jsonStr);
        parseJson(jsonStr);
      }
    }, new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError volleyError) {
        // Failures are only logged; the list keeps whatever it showed before.
        Log.i("-----","---失败-----"+volleyError);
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
  private void getPopupWindow() {
    // The popup is built once; later calls only dismiss it, and onClick then shows the same window
    // again below the button.
    if (popupWindow != null) {
      popupWindow.dismiss();
    } else {
      initPopuptWindow();
    }
  }
  private void initPopuptWindow() { // 加载popupWindow的布局文件
    View popupWindow_view = getLayoutInflater().inflate(R.layout.itm_popu_window, null,
        false);
    final GradeWorkAdapder adapder=new GradeWorkAdapder(FamilyWordParentActivity.this,grade_list);
    if(grade_list.size()!=0){

      // Height grows by 100 pixels per grade with a fixed width of 200, so three grades give a 200
      // by 300 popup; with no grades no window is built.
      int popHeight=(grade_list.size())*100;
        // 创建一个PopuWidow对象
        popupWindow = new PopupWindow(popupWindow_view, 200, popHeight, true);
        popupWindow.setFocusable(true);
        // A background drawable is set so the focusable popup can be dismissed by touching outside
        // it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        mGrade = (ListView)popupWindow_view.findViewById(R.id.grade_rb);
      mGrade.setAdapter(adapder);
      mGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Trimming removes the space that the comma split in initView leaves on later entries,
          // before the value becomes the new query grade.
          String s = grade_list.get(position).trim();
          grades = s;
          initIntenNet();
          mTitle.setText(s+"作业");
          popupWindow.dismiss();
        }
      });
    }

  }
  private void parseJson(String jsonStr) {
    try {
      JSONObject jsonObject = new JSONObject(jsonStr);
      String result = jsonObject.getString("result");
      // result and data are JSON held in strings, so each is parsed again. data is parsed before
      // the code is checked, so a data value that is not JSON throws even for code 0613 and
      // nothing changes on screen.
      JSONObject date=new JSONObject(result);
      String code = date.getString("code");
      String jsonDate= date.getString("data");
      JSONObject da=new JSONObject(jsonDate);
      // 0000 carries homework_list; 0613 switches to the no-homework message; any other code
      // leaves the screen as it is.
      if("0000".equals(code)){
        JSONArray jsonArray = da.getJSONArray("homework_list");
        List<WorkBean> list=new ArrayList<>();
        for (int i=0;i<jsonArray.length();i++){
          JSONObject object = jsonArray.getJSONObject(i);
          String username = object.getString("username");
          String time = object.getString("time");
          String text = object.getString("text");
          String id = object.getString("id");
          // The constructor order is username, text, time, id, which differs from the order the
          // fields are read.
          WorkBean workBean=new WorkBean(username,text,time,id);
          list.add(workBean);
          // The check always holds after add, so one delayed runnable is posted per item. Each
          // assigns the same list object, so after 50 ms the view shows the full list and scrolls
          // to its end. An empty homework_list posts nothing and the old list stays visible.
          if (list.size() > 0) {
            new Handler().postDelayed(new Runnable() {
              @Override public void run() {
                mNoWork.setVisibility(View.GONE);
                mWorkList.setVisibility(View.VISIBLE);
                mDate = list;
                mAdapter.notifyDataSetChanged();
                mWorkList.setSelection(mAdapter.getCount());
              }
            }, 50);
          }
        }
      }else if("0613".equals(code)){
        mWorkList.setVisibility(View.GONE);
        mNoWork.setVisibility(View.VISIBLE);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  /**
   * Reads mDate on every call instead of holding its own copy, so it always reflects the latest
   * assignment from parseJson.
   */
  class MyListWOrkMessageAadater extends BaseAdapter {
    @Override public int getCount() {
      return mDate.size();
    }

    @Override public Object getItem(int position) {
      return mDate.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder = null;
      // Rows are recycled: the holder is created once per inflated view and fetched from its tag
      // afterwards, which avoids repeated findViewById calls.
      if (convertView == null) {
        viewHolder = new ViewHolder();
        convertView =
            getLayoutInflater().inflate(R.layout.activity_parent_work_info_item, parent, false);
        viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.id_title);
        viewHolder.timeTextView = (TextView) convertView.findViewById(R.id.id_time_tv);
        viewHolder.textTextView = (TextView) convertView.findViewById(R.id.id_date);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      WorkBean w = mDate.get(position);
      viewHolder.nameTextView.setText(w.getUsername()+" 老师");
      viewHolder.timeTextView.setText(w.getTime());
      viewHolder.textTextView.setText(w.getText());
      return convertView;
    }

    class ViewHolder {
      TextView nameTextView;
      TextView timeTextView;
      TextView textTextView;
    }
  }
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back:
        if (!isFinishing()){
          finish();
        }
        break;
      case R.id.title_right:
        getPopupWindow();
        // getPopupWindow runs first so the window exists, or was just dismissed, before it is
        // anchored below the options button.
        popupWindow.showAsDropDown(v);
        break;
      default:
        break;
    }
  }
}
