/*
 * Shows the homework entries for one chosen grade and lets the user post and delete them through
 * JSON POST requests to a remote homework service. onCreate reads the stored grade list in
 * initView, makes the first grade current, and then calls initIntenNet to query that grade;
 * parseJson2 fills mDate, which the inner adapter draws. Publishing (sendHomeWork) and deleting
 * (long-press, confirm dialog, Deleteinit) both call the query again when the server returns code
 * "0000", so the list refreshes after each change. Every request uses the same envelope: a
 * "cookies" object with account and userflag taken from the stored login title JSON, and a
 * "json_text" object that wraps a "parameter" object. The state shared between these steps is
 * grades (the current grade), mDate (the rows) and idItem (the row picked for deletion).
 */
package com.bribenor.kindergarten;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.bribenor.kindergarten.adapder.GradeWorkAdapder;
import com.bribenor.kindergarten.bean.WorkBean;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家长通讯
 */
public class FamilyWordActivity extends AbstractActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Rows the adapter reads on every call. A successful query replaces the whole list instead of
     * changing it in place, and a long-press reads the id from it by position.
     */
    private List<WorkBean> mDate = new ArrayList<WorkBean>();
    private ImageView sendWorkMessage;
    private EditText mTextViewMsgInput;
    // 布局
    private ListView mListView;
    // 当前账号的信息
    private LoginData mLoginData;
    // 适配器
    private MyListWOrkMessageAadater mAdapter;
    private LinearLayout mLinearLayout;
    private TextView mTextView;
    private TextView mTitle;
    private PopupWindow popupWindow;
    private ListView mGrade;
    private TextView mNoWork;
    /**
     * Current grade name, sent with both the query and the publish request. It stays null when no
     * grades are stored; JSONObject.put with a null value removes the key, so "grade" is then left
     * out of the request.
     */
    private String grades;
    /**
     * Filled from preferences in initView and shown by the grade popup. A popup position is used
     * directly as an index into this list.
     */
    public List<String> grade_list;
    /**
     * Id of the row that was long-pressed. It is kept here because Deleteinit runs later, only
     * after the dialog is confirmed.
     */
    String idItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_word);
        // Must exist before initView runs, because initView appends to it.
        grade_list = new ArrayList<String>();
        // 初始化页面
        initView();
        // 请求网络加载数据
        initIntenNet();
    }

    /**
     * 初始化页面
     */
    public void initView() {
        // The stored value is read as a bracketed, comma-separated string. For example "[Class A,
        // Class B]" loses its first and last characters, is split on commas and trimmed, giving
        // "Class A" and "Class B". Any value shorter than 2 characters, such as the "" default,
        // gives no grades.
        Object studList = SPUtils.get(this, "student_grade_list", "");
        String strArray[] = studList.toString().length() < 2 ? new String[0]
                : studList.toString().substring(1, studList.toString().length() - 1).split(",");
        int LIST_SIZE = strArray.length;
        for (int i = 0; i < LIST_SIZE; i++) {
            System.out.println("--" + strArray[i]);
            grade_list.add(strArray[i].trim());
        }

        mTitle = (TextView) this.findViewById(R.id.title);
        mTextView = (TextView) this.findViewById(R.id.title_right);

        //设置标题
        if (grade_list.size() > 0) {
            // With a single grade there is nothing to switch to, so the options label is hidden.
            if (grade_list.size() == 1) {
                mTextView.setVisibility(View.GONE);
            }
            // The first stored grade becomes the current one, and the title shows that grade
            // followed by "作业".
            String st = grade_list.get(0);
            grades = st;
            mTitle.setText(st + "作业");
        } else {
            mTitle.setText("作业");
        }

        mTitle = (TextView) this.findViewById(R.id.title);
        mTextView = (TextView) this.findViewById(R.id.title_right);
        sendWorkMessage = (ImageView) this.findViewById(R.id.id_word_send_iv);
        mTextViewMsgInput = (EditText) this.findViewById(R.id.id_chat_msg);
        mListView = (ListView) this.findViewById(R.id.id_work_listView);
        mNoWork = (TextView) this.findViewById(R.id.no_work_tv);

        // A long-press records the id of the tapped row and then asks for confirmation. Returning
        // false leaves the long-press event unconsumed.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                idItem = mDate.get(position).getId();
                DeleteDialog();
                return false;
            }
        });
        // 适配器
        mAdapter = new MyListWOrkMessageAadater();

        mListView.setAdapter(mAdapter);


        // This label opens the grade popup through onClick.
        mTextView.setText("选项");
        mLinearLayout = (LinearLayout) this.findViewById(R.id.back);
        mLinearLayout.setOnClickListener(this);
        mTextView.setOnClickListener(this);
        sendWorkMessage.setOnClickListener(this);

    }

    /**
     * Only the positive button leads to Deleteinit. The negative button does nothing beyond the
     * dialog closing itself.
     */
    private void DeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定删除作业？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Deleteinit();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }

    /*
      删除作业
     */
    private void Deleteinit() {
        // Builds {"cookies":{account,userflag},"json_text":{"parameter":{"homework_id":idItem}}}.
        // It depends on mLoginData having been loaded by an earlier initIntenNet call, which
        // onCreate makes.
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

            person.put("homework_id", idItem);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "----删除---jsonObject---" + userInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "http://203.0.113.10:8081/ZhiHuiAdmin/homework_delete";

        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        String jsonStr = jsonObject.toString();
                        try {
                            // The "result" field is read as a string and parsed again as JSON.
                            // Only code "0000" counts as success and starts a fresh query; any
                            // other code gives no feedback.
                            JSONObject js = new JSONObject(jsonStr);
                            String result = js.getString("result");

                            JSONObject jsResult = new JSONObject(result);
                            String codes = jsResult.getString("code");
                            if ("0000".equals(codes)) {
                                ToastUtil.showShort(FamilyWordActivity.this, "删除成功！");
                                initIntenNet();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Every network or HTTP failure shows the same toast.
                ToastUtil.showShort(FamilyWordActivity.this, "网络请求失败，请稍后重试");
                if (volleyError.networkResponse != null) {
                    byte[] htmlBodyBytes = volleyError.networkResponse.data;
                }
            }
        }) {
            // 设置Content-Type
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // 把网络请求放入缓存队列
        addRequestQueue(jsonRequest);
    }

    /**
     * 适配器
     */
    class MyListWOrkMessageAadater extends BaseAdapter {
        /**
         * Each method reads mDate when it is called, so pointing mDate at a new list and calling
         * notifyDataSetChanged is enough to redraw.
         */
        @Override
        public int getCount() {
            return mDate.size();
        }

        @Override
        public Object getItem(int position) {
            return mDate.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row is inflated only when no recycled view is offered. Its three text views are
            // cached in the tag, so reused rows skip the findViewById calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(
                        R.layout.activity_parent_work_info_item, parent, false);
                viewHolder.nameTextView = (TextView) convertView
                        .findViewById(R.id.id_title);
                viewHolder.timeTextView = (TextView) convertView
                        .findViewById(R.id.id_time_tv);
                viewHolder.textTextView = (TextView) convertView
                        .findViewById(R.id.id_date);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            WorkBean w = mDate.get(position);
            // The sender's name is shown followed by "老师".
            viewHolder.nameTextView.setText(w.getUsername() + " " + "老师");
            viewHolder.timeTextView.setText(w.getTime());
            viewHolder.textTextView.setText(w.getText());
            return convertView;
        }

        /**
         * 控件容器
         */
        class ViewHolder {
            TextView nameTextView;
            TextView textTextView;
            TextView timeTextView;
        }

    }

    /**
     * Builds the popup only on the first call. On later calls it just dismisses the existing
     * window, and onClick then shows it again straight away, so the same window and grade adapter
     * are reused.
     */
    private void getPopupWindow() {

        if (null != popupWindow) {
            popupWindow.dismiss();
            return;
        } else {
            initPopuptWindow();
        }
    }

    @SuppressWarnings("deprecation")
    private void initPopuptWindow() {
        View popupWindow_view = getLayoutInflater().inflate(
                R.layout.itm_popu_window, null, false);
        GradeWorkAdapder adapder = new GradeWorkAdapder(this, grade_list);
        // Fixed 200 by 200 pixel window. Making it focusable and giving it a background drawable
        // lets a tap outside close it.
        popupWindow = new PopupWindow(popupWindow_view,
                200, 200, true);
        mGrade = (ListView) popupWindow_view.findViewById(R.id.grade_rb);

        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        mGrade.setAdapter(adapder);
        mGrade.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Picking a grade makes it current, updates the title, queries homework for it and
                // closes the popup.
                String s = grade_list.get(position);
                grades = s;
                mTitle.setText(s + "作业");
                initIntenNet();
                popupWindow.dismiss();
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    @Override
    public void onClick(View v) {
        // initView registers this listener on the back bar, the options label and the send icon.
        switch (v.getId()) {
            case R.id.id_word_send_iv:
                sendHomeWork();
                break;
            case R.id.id_chat_msg:
                mAdapter.notifyDataSetChanged();
                mListView.setSelection(mAdapter.getCount());
                break;
            case R.id.back:
                // The isFinishing check keeps finish from being called again while the activity is
                // already closing.
                if (!isFinishing())
                    finish();
                break;
            case R.id.title_right:
                getPopupWindow();
                // Anchors the popup just below the options label.
                popupWindow.showAsDropDown(v);
                break;
            default:
                break;
        }
    }

    /* 获取作业数据 */
    private void initIntenNet() {
        // Reloads the login info on every query, so the request uses whatever login is stored now.
        // The parameter object carries phone_num and grade.
        mLoginData = SmartKindApplication.getInstance()
                .getSharedPreferences().getLoginInfo();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            // The login title holds a JSON string with the account and userflag fields.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = mLoginData.getPhoneNum();

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);

            person.put("phone_num", phone_num);
            person.put("grade", grades);

            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "----获取作业---jsonObject---" + userInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "http://203.0.113.10:8081/ZhiHuiAdmin/homework_query";

        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        String jsonStr = jsonObject.toString();
                        // Volley delivers responses on the main thread by default, so parseJson2
                        // can touch views directly.
                        parseJson2(jsonStr);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShort(FamilyWordActivity.this, "网络请求失败，请稍后重试");
                if (volleyError.networkResponse != null) {
                    byte[] htmlBodyBytes = volleyError.networkResponse.data;
                }
            }
        }) {
            // 设置Content-Type
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // 把网络请求放入缓存队列
        addRequestQueue(jsonRequest);
    }


    /**
     * Expects {"result": …}, where "result" parses to an object with "code" and "data", and "data"
     * parses to an object holding "homework_list". "data" is parsed before the code is checked, so
     * a response without it throws, and neither branch below runs.
     */
    private void parseJson2(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            String result = jsonObject.getString("result");
            JSONObject date = new JSONObject(result);
            String code = date.getString("code");
            String jsonDate = date.getString("data");
            JSONObject da = new JSONObject(jsonDate);
            if ("0000".equals(code)) {
                //作业
                JSONArray jsonArray = da.getJSONArray("homework_list");
                // Builds a fresh list. Each entry must have username, time, text and id; if
                // getString throws on any entry, the rest of the parse stops.
                final List<WorkBean> list = new ArrayList<WorkBean>();
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String username = object.getString("username");
                    String time = object.getString("time");
                    String text = object.getString("text");
                    String id = object.getString("id");

                    WorkBean workBean = new WorkBean(username, text, time, id);
                    list.add(workBean);
                    // A runnable is posted after each added entry. Each one runs 50 ms later, once
                    // the loop has finished on this thread, so it sees the complete list: it hides
                    // the empty text, shows the list, points mDate at the new list and scrolls to
                    // the bottom. An empty homework_list posts no runnable and leaves the view as
                    // it was.
                    if (list.size() > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mNoWork.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                                mDate = list;
                                mAdapter.notifyDataSetChanged();
                                mListView.setSelection(mAdapter.getCount());
                            }
                        }, 50);
                    }
                }
            } else if ("0613".equals(code)) {
                // Code "0613" shows the no-homework text in place of the list. Codes other than
                // "0000" and "0613" change nothing.
                mListView.setVisibility(View.GONE);
                mNoWork.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Accepts between 2 and 99 characters: "ab" passes, "a" is rejected, and a 100-character text
     * is rejected too.
     */
    private void sendHomeWork() {
        String string = mTextViewMsgInput.getText().toString();
        if (string.length() < 2 || string.length() >= 100) {
            ToastUtil.showShort(this, "输入的内容要在2个字到100个字之间!");
            return;
        }
        mLoginData = SmartKindApplication.getInstance()
                .getSharedPreferences().getLoginInfo();
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = mLoginData.getPhoneNum();

            JSONObject ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);

            person.put("phone_num", phone_num);
            person.put("grade", grades);
            // Publishing uses the query's parameter object plus the homework text.
            person.put("text", string);

            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            Log.i("------", "----发送作业---jsonObject---" + userInfo);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = "http://203.0.113.10:8081/ZhiHuiAdmin/homework_publish";
        JsonRequest<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST,
                url,
                userMessge,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject jsonObject) {
                        String jsonStr = jsonObject.toString();
                        Log.i("-----", "---成功-----" + jsonStr);
                        try {
                            JSONObject js = new JSONObject(jsonStr);
                            String result = js.getString("result");
                            JSONObject jsonObject1 = new JSONObject(result);
                            String code = jsonObject1.getString("code");
                            // On success the input is cleared and the list is queried again, so
                            // the new entry appears.
                            if ("0000".equals(code)) {
                                mTextViewMsgInput.setText("");
                                initIntenNet();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.showShort(FamilyWordActivity.this, "网络请求失败，请稍后重试");
                if (volleyError.networkResponse != null) {
                    byte[] htmlBodyBytes = volleyError.networkResponse.data;
                }
            }
        }) {
            // 设置Content-Type
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // 把网络请求放入缓存队列
        addRequestQueue(jsonRequest);

    }

    /**
     * Does nothing beyond the base class's cleanup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
