/*
 * Shows one leave or entrust request passed in by the caller: the title and the already formatted
 * content come from intent extras and are displayed as given. getInfomation also rebuilds an
 * EntrustLeaveInfo from the ID, version_stamp and status extras and returns those values to the
 * caller through setResult. getDetailInfo and showDetail build an HTML summary from an
 * EntrustLeaveInfo; showDetail first loads it from the entrust-leave database by ID. The approval
 * image is shown only when the title is exactly 请假.
 */
package com.bribenor.kindergarten.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.bean.LeaveInfoBean;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class EntrustLeaveDetailActivity extends AbstractActivity {
    public static final String TITLE="title";
    public static final String CONTENT="content";
    /**
     * Extra key for the record ID; getInfomation parses it with Integer.parseInt, so it must hold
     * a decimal integer string.
     */
    public static final String ID = "ID";
    public static final String LIST_INFO = "list_info";
    private static final String TAG="EntrustLeaveDetail";
    public static final int REQUEST_CODE_PARENT_ACTIVITY = 101;
    public static final int REQUEST_CODE_TEACHER_ACTIVITY = 100;
    private GetEntrustLeaveListCommand.EntrustLeaveInfo mInfo;
    private String mEntrustLeaveID;
    /**
     * Becomes true once details are shown; setResult uses it to choose between RESULT_OK with data
     * and RESULT_CANCELED with none.
     */
    private boolean mShowDetailSuccess = false;
    private TextView mTitleTextView;
    private TextView mContentTextView;
    private TextView mTitle;
    private LinearLayout mBackView;
    ImageView iv_tongyi;

    List<LeaveInfoBean> info;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrust_leave_detail);
        initView();
    }

    private void initView() {
        mTitleTextView=(TextView)$(R.id.data_title);
        mContentTextView=(TextView)$(R.id.content);
        iv_tongyi=(ImageView)$(R.id.iv_tongyi);
        mTitle=(TextView)$(R.id.title);
        mTitle.setText(R.string.entrust_leave_detail);
        mBackView=(LinearLayout)$(R.id.back);
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFinishing()) {
                    finish();
                }
            }
        });
        getInfomation();
    }

    //添加获取详情
    public void getInfomation(){

        // getExtras is used without a null check, so the activity has to be started with extras.
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        String title=bundle.getString(TITLE);
        CharSequence charContent=bundle.getCharSequence(CONTENT);
        mEntrustLeaveID=bundle.getString(ID);
        mTitleTextView.setText(title);
        mContentTextView.setText(charContent);
        mShowDetailSuccess =true;
        mInfo = new GetEntrustLeaveListCommand.EntrustLeaveInfo();
        // parseInt throws NumberFormatException for a missing or non-numeric ID; for example "12"
        // becomes uid 12.
        mInfo.uid = Integer.parseInt(mEntrustLeaveID);
        mInfo.versionStamp = bundle.getLong("version_stamp");
        mInfo.status = bundle.getString("status");
        // Runs after mShowDetailSuccess is set and mInfo is filled, so the caller gets RESULT_OK
        // with uid, version_stamp and status.
        setResult();
        // Exact match on the title: only 请假 shows the approval image. INVISIBLE still keeps the
        // image's space in the layout.
        if(TextUtils.equals(title,"请假")){
            iv_tongyi.setVisibility(View.VISIBLE);
        }else{
            iv_tongyi.setVisibility(View.INVISIBLE);

        }
    }

    //获取请假信息
    private void getDetailInfo() {

        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        info=new ArrayList<LeaveInfoBean>();
        // Reads the list extra; mInfo has to be set already by getInfomation, because the lines
        // below read it.
        info=(ArrayList<LeaveInfoBean>)intent.getSerializableExtra(LIST_INFO);

        String type;
        // TYPE_LEAVE is compared case-insensitively; any other type, null included, is labelled
        // 嘱托.
        if (GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE.equalsIgnoreCase(mInfo.type)) {
            type = "请假";
        } else {
            type = "嘱托";
        }
        String title = mInfo.student + " " + type;
        String dateRange = "";
        if (!TextUtils.isEmpty(mInfo.dateRange)) {
            dateRange = "时间:" + mInfo.dateRange;
        }
        Log.d(TAG, "info.type={" + mInfo.type + "}");
        // Each field becomes its own paragraph; an empty dateRange leaves an empty paragraph
        // between type and content.
        CharSequence content = Html.fromHtml("<p>姓名:" + mInfo.student + "</p>\n<p> 类型:" + type + "</p>\n<p>" +
                dateRange + "</p>\n<p> 内容:" + mInfo.content + "</p>\n<p> 申请时间: " + mInfo.requestTime + "</p>");
        mTitleTextView.setText(type);
        mContentTextView.setText(content);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setResult() {
        // Stays null unless details were shown, so a cancelled result carries no extras.
        Intent data = null;
        if (mShowDetailSuccess) {
            data = new Intent();
            data.putExtra("uid", mInfo.uid);
            data.putExtra("version_stamp", mInfo.versionStamp);
            data.putExtra("status", mInfo.status);
            Log.d(TAG, "uid=" + mInfo.uid);
            Log.d(TAG, "versionStamp=" + mInfo.versionStamp);
        }
        setResult(mShowDetailSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    //获取详情方法，备用
    private void showDetail(int entrustLeaveID) {
        // Returns null for an ID the database does not have; then nothing is shown and
        // mShowDetailSuccess keeps its earlier value.
        mInfo = SmartKindApplication.getInstance().getEntrustLeaveDB().getEntrustLeaveByID(entrustLeaveID);
        if (mInfo != null) {
            String type;
            if (GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE.equalsIgnoreCase(mInfo.type)) {
                type = "请假";
            } else {
                type = "嘱托";
            }
            String title = mInfo.student + " " + type;
            String dateRange = "";
            if (!TextUtils.isEmpty(mInfo.dateRange)) {
                dateRange = "时间:" + mInfo.dateRange;
            }
            Log.d(TAG, "info.type={" + mInfo.type + "}");
            CharSequence content = Html.fromHtml("<p>姓名:" + mInfo.student + "</p><p> 类型:" + type + "</p><p>" +
                    dateRange + "</p><p> 内容:" + mInfo.content + "</p><p> 申请时间: " + mInfo.requestTime + "</p>");
            CharSequence textContent = "姓名:" + mInfo.student + " 类型:" + type + " " + dateRange + " 内容:" + mInfo.content
                    + " 申请时间: " + mInfo.requestTime;
            // Unlike getInfomation, the title here joins the student name and type, e.g.
            // "<student> 请假".
            mTitleTextView.setText(title);
            mContentTextView.setText(content);
            mShowDetailSuccess = true;
        }
    }
}
