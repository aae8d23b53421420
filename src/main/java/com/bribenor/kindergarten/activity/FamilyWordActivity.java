/*
 * Shows, publishes and deletes homework entries for one grade at a time, using a list backed by
 * HeaderWorkAdapter. The grade names come from a string stored in preferences under
 * "student_grade_list", which is parsed into grade_list; the first one is selected at start, and a
 * popup lets the user switch. Each server call posts the same envelope via Volley: a "cookies"
 * object with account and userflag (taken from the JSON in the login info's title) and a
 * "json_text" object wrapping a "parameter" object. Query results are paged through indexPage:
 * page 1 replaces the adapter's data and later pages append to it. Pull-to-refresh resets to page
 * 1, load-more moves to the next page, and a successful publish reloads page 1.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.bribenor.kindergarten.adapder.HeaderWorkAdapter;
import com.bribenor.kindergarten.bean.WorkBean;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.SPUtils;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.widget.RefreshLayout;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.common.utils.ToastUtil;
import com.videogo.androidpn.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyWordActivity extends AbstractActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    private TextView mTextView;
    private Button btn_send_work;
    private EditText mTextViewMsgInput;
    private HeaderWorkAdapter mAdapter;
    private LoginData mLoginData;
    private RefreshLayout refresh_teacher;
    private ListView mListView;
    private ListView lv_home_work;
    private TextView mTitle;
    /**
     * Grade names parsed from preferences in initView; it also feeds the popup's adapter, so its
     * order is the order shown in the popup.
     */
    public List<String> grade_list;
    /**
     * Currently selected grade, sent as "grade" when querying and publishing; it stays null when
     * no grades were stored.
     */
    private String grades;
    private PopupWindow popupWindow;
    private TextView mNoWork;
    /**
     * Page to request next; when it is 1 at response time the list is replaced rather than
     * appended to.
     */
    int indexPage = 1;
    private LinearLayout mLinearLayout;
    /**
     * Id of the last long-pressed entry, read later by Deleteinit when the user confirms the
     * dialog.
     */
    String idItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_word);
        // Must exist before initView, which appends the parsed grades to it.
        grade_list = new ArrayList<String>();
        initView();
    }

    public void initView() {
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo();
        /**
         * 获取学生年级下拉列表
         */
        Object studList = SPUtils.get(FamilyWordActivity.this, "student_grade_list", "");
        String studStr = studList.toString();
        // The first and last characters are dropped and the rest is split on commas, so "[A, B]"
        // gives "A" and " B" (the second keeps its leading space). Strings shorter than two
        // characters, including the default, give no grades.
        String[] lisGrade = studStr.length() < 2 ? new String[0] : studStr.substring(1, studStr.length() - 1).split(",");
        int len = lisGrade.length;
        for (int i = 0; i < len; i++) {
            System.out.println("--" + lisGrade[i]);
            grade_list.add(lisGrade[i]);
        }

        mTitle = (TextView) $(R.id.title);
        mTextView = (TextView) $(R.id.title_right);
        // With exactly one grade there is nothing to switch to, so the options button is hidden.
        // With none, the title carries no grade name and grades stays null.
        if (grade_list.size() > 0) {
            if (grade_list.size() == 1) {
                mTextView.setVisibility(View.GONE);
            }
            grades = grade_list.get(0);
            mTitle.setText(grades + "作业");
        } else {
            mTitle.setText("作业");
        }
        mTitle = (TextView) $(R.id.title);
        mTextView = (TextView) $(R.id.title_right);
        btn_send_work = (Button) $(R.id.btn_send_work);
        mTextViewMsgInput = (EditText) $(R.id.id_chat_msg);
        refresh_teacher = (RefreshLayout) $(R.id.rl_teacher_home);
        mListView = (ListView) $(R.id.id_work_listView);
        mNoWork = (TextView) $(R.id.no_work_tv);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is captured now because the dialog's confirm button runs later, after
                // other long-presses could have happened.
                idItem = mAdapter.getDatas().get(position).getId();
                DeleteDialog(position);
                return false;
            }
        });
        mAdapter = new HeaderWorkAdapter(this);
        refresh_teacher.setOnRefreshListener(this);
        refresh_teacher.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        //加载更多
        refresh_teacher.setOnLoadListener(new RefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (NetworkUtil.isNetworkAvaible(FamilyWordActivity.this)) {
                            indexPage++;
                            getHomeWork(indexPage);
                            refresh_teacher.setLoading(false);
                        } else {
                            ToastUtil.showMessage("网络不可用");
                            refresh_teacher.setLoading(false);
                        }
                    }
                }, 1000);
            }
        });

        mListView.setAdapter(mAdapter);
        mTextView.setText("选项");

        mLinearLayout = (LinearLayout) findViewById(R.id.back);
        mLinearLayout.setOnClickListener(this);
        mTextView.setOnClickListener(this);
        btn_send_work.setOnClickListener(this);
        // The first load always starts from page 1.
        if (NetworkUtil.isNetworkAvaible(this)) {
            indexPage = 1;
            getHomeWork(indexPage);
        } else {
            ToastUtil.showMessage("网络不可用");
        }
    }

    //删除作业
    private void DeleteDialog(final int posi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FamilyWordActivity.this);
        builder.setMessage("确定删除作业？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (NetworkUtil.isNetworkAvaible(FamilyWordActivity.this)) {
                    Deleteinit(posi);
                } else {
                    ToastUtil.showMessage("网络不可用");
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    private void Deleteinit(final int posi) {
        JSONObject jsonObject;
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            JSONObject ocookie;
            ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            // The server identifies the entry by homework_id alone; the login pair travels
            // separately in cookies.
            person.put("homework_id", idItem);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            // jsonObject only feeds the log line below; the request body is userMessge.
            jsonObject = userInfo;
            LogUtil.i("------", "----删除---jsonObject---" + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url;
        url = Config.WEB_URL + "homework_delete";
        // The id is copied into a final local so the callback removes the entry that was actually
        // sent, even if another long-press changes idItem before the response arrives.
        final String delId = idItem;
        JsonRequest<JSONObject> jsonRequest = null;
        jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                String jsonStr = jsonObject.toString();
                try {
                    // "result" is read as a string and parsed again to reach its "code"; "0000"
                    // means success.
                    String result = new JSONObject(jsonStr).getString("result");
                    String codes = new JSONObject(result).getString("code");
                    if ("0000".equals(codes)) {
                        // Only the first entry whose id matches is removed. If none matches, the
                        // list is left as it is but still refreshed, and success is still
                        // reported.
                        for (int i = 0; i < mAdapter.getDatas().size(); i++) {
                            if (delId != null && delId.equals(mAdapter.getDatas().get(i).getId())) {
                                mAdapter.getDatas().remove(i);
                                break;
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        com.bribenor.kindergarten.utils.ToastUtil.showShort(FamilyWordActivity.this, "删除成功！");
                    } else {
                        com.bribenor.kindergarten.utils.ToastUtil.showShort(FamilyWordActivity.this, "删除失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    com.bribenor.kindergarten.utils.ToastUtil.showShort(FamilyWordActivity.this, "删除失败");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                new AlertDialog.Builder(FamilyWordActivity.this).setMessage(getString(R.string.network_error)).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        // Queued on the shared request queue; the callbacks run later on the main thread.
        addRequestQueue(jsonRequest);
    }

    //popupwindow相关内容
    private void getPopupWindow() {
        if (null != popupWindow) {
            popupWindow.dismiss();
            return;
        } else {//给popupwindow设置布局条目
            initPopuptWindow();
        }
    }

    private void initPopuptWindow() {
        View popupWindow_view = getLayoutInflater().inflate(R.layout.itm_popu_window, null, false);
        GradeWorkAdapder adapder = new GradeWorkAdapder(this, grade_list);
        // 200 pixels wide and 100 pixels per grade tall, e.g. three grades give a 300-pixel-high
        // popup. The trailing true makes it focusable.
        popupWindow = new PopupWindow(popupWindow_view, 200, grade_list.size() * 100, true);
        lv_home_work = (ListView) popupWindow_view.findViewById(R.id.grade_rb);
        popupWindow.setFocusable(true);
        // A non-null background is what lets a touch outside the popup dismiss it on older Android
        // releases.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        lv_home_work.setAdapter(adapder);
        lv_home_work.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (NetworkUtil.isNetworkAvaible(FamilyWordActivity.this)) {
                    // The chosen name is trimmed, which strips the leading space left by the comma
                    // split. The title is updated, and the list is reloaded from page 1 for the
                    // new grade.
                    String s = grade_list.get(position).trim();
                    grades = s;
                    mTitle.setText(grades + "作业");
                    popupWindow.dismiss();
                    indexPage = 1;
                    getHomeWork(indexPage);
                } else {
                    com.bribenor.kindergarten.utils.ToastUtil.showShort(FamilyWordActivity.this, "网络不可用");
                    mNoWork.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_work://发送作业
                if (NetworkUtil.isNetworkAvaible(this)) {
                    sendHomeWork();
                } else {
                    ToastUtil.showMessage("网络不可用");
                }
                break;

            case R.id.id_chat_msg://编辑框
                mAdapter.notifyDataSetChanged();
                // Selecting the position equal to the item count scrolls the list to its end.
                mListView.setSelection(mAdapter.getCount());
                break;
            case R.id.back://返回
                // Guards against calling finish twice while the screen is already closing.
                if (!isFinishing()) {
                    finish();
                }
                break;
            case R.id.title_right: //选项，popuwindow
                getPopupWindow();
                // popupWindow is non-null here because getPopupWindow either built it or found it
                // already built.
                popupWindow.showAsDropDown(v);
                break;
        }

    }

    private void getHomeWork(int thePage) {
        // The empty-state label is hidden up front; the JSON, error and empty-result paths show it
        // again.
        mNoWork.setVisibility(View.GONE);
        JSONObject jsonObject;
        JSONObject userInfo = new JSONObject();
        JSONObject userMessge = new JSONObject();
        JSONObject person = new JSONObject();//私人信息
        try {
            // The login title holds a JSON string with account and userflag; if it does not parse,
            // the cookies object is left out of the body.
            JSONObject js = new JSONObject(mLoginData.getTitle());
            String saccount = js.getString("account");
            String suserflag = js.getString("userflag");
            String phone_num = mLoginData.getPhoneNum();
            JSONObject ocookie;
            ocookie = new JSONObject();
            ocookie.put("account", saccount);
            ocookie.put("userflag", suserflag);
            person.put("phone_num", phone_num);
            // When grades is null, org.json's put removes the key, so the request then carries no
            // "grade" field at all.
            person.put("grade", grades);
            person.put("page", thePage);
            userInfo.put("parameter", person);
            userMessge.put("cookies", ocookie);
            userMessge.put("json_text", userInfo);
            jsonObject = userInfo;
            LogUtil.i("------", "---获取作业---" + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            mNoWork.setVisibility(View.VISIBLE);
        }
        String url;
        url = Config.WEB_URL + "homework_query";
        JsonRequest<JSONObject> jsonRequest = null;
        // Success is delegated to getHomeWorkJson, which decides whether to replace or append
        // based on indexPage at the time the response arrives.
        jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                LogUtil.i("-----", "---成功拿到作业-----" + jsonObject);
                getHomeWorkJson(jsonObject);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtil.i("-----", "---失败-----" + volleyError);
                // A failed request only shows the empty-state label; whatever the list already
                // held stays visible.
                mNoWork.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };
        addRequestQueue(jsonRequest);
    }

    /**
     * Reads result.code. "0000" carries data.homework_list, "0613" means there are no more pages,
     * and any other code changes nothing.
     */
    private void getHomeWorkJson(JSONObject jsonObject) {
        try {
            JSONObject date = jsonObject.optJSONObject("result");
            String code = date.getString("code");
            JSONObject da = date.optJSONObject("data");
            if ("0000".equals(code)) {
                JSONArray jsonArray = da.getJSONArray("homework_list");
                // Also treats an array whose text form is "NULL" as having no data.
                if (null != jsonArray && !"NULL".equals(jsonArray.toString())) {
                    List<WorkBean> list = new ArrayList<>();
                    if (list.size() > 0) {
                        list.clear();
                    }
                    int len = jsonArray.length();
                    // Each item needs username, time, text and id. If any is missing, a
                    // JSONException drops the whole page, and the empty label appears only if the
                    // adapter is still empty.
                    for (int i = 0; i < len; i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        String username = object.getString("username");
                        String time = object.getString("time");
                        String text = object.getString("text");
                        String id = object.getString("id");
                        WorkBean workBean = new WorkBean(username, text, time, id);
                        list.add(workBean);
                    }
                    if (list.size() == 0) {
                        com.bribenor.kindergarten.utils.ToastUtil.showShort(FamilyWordActivity.this, "没有更多了");
                    }
                    // Example: a refresh sets indexPage to 1, so the old rows are cleared; a
                    // load-more sets it to 2, so the new rows are added after the existing ones.
                    if (1 == indexPage) {
                        mAdapter.clearData();
                        mAdapter.setDatas(list);
                    } else {
                        mAdapter.getDatas().addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                    LogUtil.i("----------", indexPage + "--页--作业个数---" + list.size());
                    // Checked after merging, so an empty later page keeps the earlier rows and
                    // hides no data.
                    if (0 == mAdapter.getCount()) {
                        mNoWork.setVisibility(View.VISIBLE);
                    }
                } else {
                    ToastUtil.showMessage("没有更多数据！");
                }
            } else if ("0613".equals(code)) {
                com.bribenor.kindergarten.utils.ToastUtil.showShort(FamilyWordActivity.this, "没有更多数据了");
                // Stops a refresh spinner that might still be showing.
                refresh_teacher.setRefreshing(false);
                if (0 == mAdapter.getCount()) {
                    mNoWork.setVisibility(View.VISIBLE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (0 == mAdapter.getCount()) {
                mNoWork.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Publishes the text in the input box. The button is disabled first so repeated taps cannot
     * send duplicates, and every exit path (invalid input, response, error) enables it again.
     */
    private void sendHomeWork() {
        btn_send_work.setClickable(false);
        JSONObject jsonObject;
        String msg = mTextViewMsgInput.getText().toString();
        // Accepts 2 to 99 characters: "ab" passes, while a single character or exactly 100
        // characters is rejected with a toast.
        if (msg.length() >= 2 && msg.length() < 100) {
            JSONObject userInfo = new JSONObject();
            JSONObject userMessge = new JSONObject();
            JSONObject person = new JSONObject();//私人信息
            try {
                JSONObject js = new JSONObject(mLoginData.getTitle());
                String saccount = js.getString("account");
                String suserflag = js.getString("userflag");
                String phone_num = mLoginData.getPhoneNum();
                JSONObject ocookie;
                ocookie = new JSONObject();
                ocookie.put("account", saccount);
                ocookie.put("userflag", suserflag);
                person.put("phone_num", phone_num);
                person.put("grade", grades);
                // The text goes up as typed; only its length is checked.
                person.put("text", msg);
                userInfo.put("parameter", person);
                userMessge.put("cookies", ocookie);
                userMessge.put("json_text", userInfo);
                jsonObject = userInfo;
                LogUtil.i("------", "----发送作业---jsonObject---" + jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url;
            url = Config.WEB_URL + "homework_publish";
            JsonRequest<JSONObject> jsonRequest = null;
            jsonRequest = new JsonObjectRequest(Request.Method.POST, url, userMessge, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        String jsonStr = jsonObject.toString();
                        LogUtil.i("-----", "---成功-----" + jsonStr);
                        try {
                            JSONObject jsonObject1 = new JSONObject(jsonStr);
                            String result = jsonObject1.getString("result");
                            String code = new JSONObject(result).getString("code");
                            // Only on "0000" is the input cleared and page 1 reloaded so the new
                            // entry shows. Other codes leave the typed text in place.
                            if ("0000".equals(code)) {
                                mTextViewMsgInput.setText("");
                                indexPage = 1;
                                getHomeWork(indexPage);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } finally {
                        // Runs in finally so the button comes back even when the response cannot
                        // be parsed.
                        btn_send_work.setClickable(true);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // The button is enabled again after a network error so the user can retry.
                    new AlertDialog.Builder(FamilyWordActivity.this).setMessage(getString(R.string.network_error)).show();
                    btn_send_work.setClickable(true);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Accept", "application/json");
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }
            };
            addRequestQueue(jsonRequest);
        } else {
            com.bribenor.kindergarten.utils.ToastUtil.showShort(this, "输入的内容要在2个字到100个字之间!");
            btn_send_work.setClickable(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.isNetworkAvaible(FamilyWordActivity.this)) {
                    indexPage = 1;
                    getHomeWork(indexPage);
                    refresh_teacher.setRefreshing(false);
                } else {
                    ToastUtil.showMessage("网络不可用");
                    refresh_teacher.setRefreshing(false);
                }

            }
        }, 1200);
    }
}
