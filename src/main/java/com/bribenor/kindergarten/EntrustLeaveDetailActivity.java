/*
 * Shows the details of one leave or entrust request. onCreate sets the layout and calls initView.
 * initView finds views with the base class's $ lookup, wires the back button and calls
 * getInfomation, which fills the title and content from the launching intent's extras. The
 * approval image is shown only when the passed title equals the leave label. Other private helpers
 * rebuild the same details from a stored EntrustLeaveInfo as HTML and put uid, version stamp and
 * status into a result intent. Those helpers depend on mInfo, which only showDetail assigns.
 */
package com.bribenor.kindergarten;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribenor.kindergarten.bean.LeaveInfoBean;
import com.bribenor.kindergarten.command.GetEntrustLeaveListCommand;
import com.bribenor.kindergarten.view.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class EntrustLeaveDetailActivity extends AbstractActivity {

	private static final String TAG = "EntrustLeaveDetail";
	public static final int REQUEST_CODE_TEACHER_ACTIVITY = 100;
	public static final int REQUEST_CODE_PARENT_ACTIVITY = 101;
	private TextView mTitle;
	private TextView mTitleTextView;
	private TextView mContentTextView;
	private String mEntrustLeaveID;
	private LinearLayout mBackView;
	private GetEntrustLeaveListCommand.EntrustLeaveInfo mInfo;
	/**
	 * Set once the details are shown. setResult uses it to choose between RESULT_OK with an intent
	 * and RESULT_CANCELED with none.
	 */
	private boolean mShowDetailSuccess = false;
	/**
	 * Extra keys the launcher supplies: TITLE and ID as strings, CONTENT as a CharSequence so that
	 * styled text is kept.
	 */
	public static final String TITLE = "title";
	public static final String CONTENT = "content";
	public static final String ID = "ID";
	public static final String LIST_INFO = "list_info";
	List<LeaveInfoBean> info;
	ImageView iv_tongyi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entrust_leave_detail);
		initView();
	}

	private void initView() {
		mTitleTextView = $(R.id.data_title);
		mContentTextView = $(R.id.content);
		iv_tongyi = $(R.id.iv_tongyi);
		mTitle = $(R.id.title);
		mTitle.setText(R.string.entrust_leave_detail);
		mBackView = $(R.id.back);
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

	public void getInfomation() {
		Intent intent = getIntent();
		// getExtras returns null when the intent carries no extras, so the launcher must always
		// pass a bundle with these keys.
		Bundle bundle = intent.getExtras();

		String title = bundle.getString(TITLE);
		CharSequence charContent = bundle.getCharSequence(CONTENT);
		mEntrustLeaveID = bundle.getString(ID);

		mTitleTextView.setText(title);
		mContentTextView.setText(charContent);
		mShowDetailSuccess = true;
		// Only a title exactly equal to the leave label shows iv_tongyi. Any other title,
		// including null, makes it INVISIBLE, so it still takes up layout space.
		if (TextUtils.equals(title, "请假")) {
			iv_tongyi.setVisibility(View.VISIBLE);
		} else {
			iv_tongyi.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reads the serialized LeaveInfoBean list from LIST_INFO. It then formats mInfo into HTML
	 * paragraphs for name, type, optional date range, content and request time. mInfo must already
	 * be set, or the type check throws.
	 */
	private void getDetailInfo() {

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		info = new ArrayList<LeaveInfoBean>();
		info = (ArrayList<LeaveInfoBean>) intent.getSerializableExtra(LIST_INFO);

		String typeStr = null;
		// equalsIgnoreCase is called on the constant, so a null mInfo.type just picks the entrust
		// label.
		if (GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE
				.equalsIgnoreCase(mInfo.type)) {
			typeStr = "请假";
		} else {
			typeStr = "嘱托";
		}
		String title1 = mInfo.student + " " + typeStr ;
		String title2 = "";
		// The date line appears only when dateRange is non-empty; otherwise that paragraph stays
		// blank.
		if (!TextUtils.isEmpty(mInfo.dateRange)) {
			title2 += "时间:" + mInfo.dateRange;
		}
		Log.d(TAG, "info.type={" + mInfo.type + "}");

		CharSequence title = Html.fromHtml("<p>姓名:"
				+ mInfo.student + "</p>\n<p> "
				+ "类型:" + typeStr + "</p>\n<p>"
				+ title2 + "</p>\n<p> "
				+ "内容:" + mInfo.content + "</p>\n<p> "
				+ "申请时间: " + mInfo.requestTime
				+ "</p>");

		mTitleTextView.setText(typeStr);
		mContentTextView.setText(title);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns mInfo's uid, version_stamp and status to the caller under those extra keys, but only
	 * when the details were shown.
	 */
	private void setResult() {
		Intent i = null;
		if (mShowDetailSuccess) {
			i = new Intent();
			i.putExtra("uid", mInfo.uid);
			i.putExtra("version_stamp", mInfo.versionStamp);
			i.putExtra("status", mInfo.status);
			Log.d(TAG, "uid=" + mInfo.uid);
			Log.d(TAG, "versionStamp=" + mInfo.versionStamp);
		}
		setResult(mShowDetailSuccess ? RESULT_OK : RESULT_CANCELED, i);
	}

	/**
	 * Looks up the request by id in the application's entrust-leave database. If nothing is found,
	 * nothing is shown and mShowDetailSuccess keeps its previous value. Otherwise the title is the
	 * student name plus the type label, and the content uses the same HTML paragraphs as
	 * getDetailInfo.
	 */
	private void showDetail(int id) {
		mInfo = SmartKindApplication.getInstance().getEntrustLeaveDB().getEntrustLeaveByID(id);
		if (mInfo != null) {
			String typeStr = null;
			if (GetEntrustLeaveListCommand.EntrustLeaveInfo.TYPE_LEAVE
					.equalsIgnoreCase(mInfo.type)) {
				typeStr = "请假";
			} else {
				typeStr = "嘱托";
			}
			String title = mInfo.student + " " + typeStr ;
			String title2 = "";
			if (!TextUtils.isEmpty(mInfo.dateRange)) {
				title2 += "时间:" + mInfo.dateRange;
			}
			Log.d(TAG, "info.type={" + mInfo.type + "}");

			Spanned spanned = Html.fromHtml("<p>姓名:"
					+ mInfo.student + "</p><p> "
					+ "类型:" + typeStr + "</p><p>"
					+ title2 + "</p><p> "
					+ "内容:" + mInfo.content + "</p><p> "
					+ "申请时间: " + mInfo.requestTime
					+ "</p>");
			String spanned_title = "姓名:"
			+ mInfo.student + " "
			+ "类型:" + typeStr + " "
			+ title2 + " "
			+ "内容:" + mInfo.content + " "
			+ "申请时间: " + mInfo.requestTime;
			mTitleTextView.setText(title);
			mContentTextView.setText(spanned);
			mShowDetailSuccess = true;
		}
	}

}
