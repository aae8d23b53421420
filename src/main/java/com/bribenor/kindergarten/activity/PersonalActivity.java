/*
 * Shows the logged-in user's masked phone number, nickname and avatar, and lets the user replace
 * the avatar. Tapping the avatar opens a bottom popup for camera or gallery. Either image goes
 * through the system crop activity to a 300x300 square, is saved as a JPEG on external storage,
 * and is passed to UploadHeadImgService from a background thread. The service reports back through
 * an UPLOAD_RESULT broadcast, which a receiver live from onCreate to onDestroy turns into a toast
 * and, on code "0000", an avatar refetch. The avatar URL is also fetched by a Volley JSON POST on
 * every resume.
 */
package com.bribenor.kindergarten.activity;

import com.bribenor.kindergarten.cofig.Config;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.service.UploadHeadImgService;
import com.bribenor.kindergarten.utils.ImageLoaderTool;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;
import com.bribenor.kindergarten.yuntongxun.model.UserVoipEntiy;
import com.videogo.util.SDCardUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PersonalActivity extends AbstractActivity {

	// 拍照回传
	private static final int REQUESTCODE_TAKE = 11;
	// 相册回传
	private static final int REQUESTCODE_PICK = 12;
	// 截图回传
	private static final int REQUESTCODE_CUTED = 13;
	// 发送广播
	public static final String UPLOAD_RESULT = "PersonalActivity.intentservice.UPLOAD_RESULT";
	// 头像名称
	private String userHeaderImageName = "bczh_head.jpg";
	private TextView tv_show_name, tv_show_phone;

	private LinearLayout mBackButton;
	private Handler handler;

	private ImageView ageImageView;

	private TextView yearTest;
	private ImageView ullImageView;
	private TextView ussTest;
	private LinearLayout linearLayout;
	/**
	 * Loaded in onCreate; supplies the phone number and a JSON string from getTitle() whose
	 * account and userflag fields both server calls send.
	 */
	private LoginData mLoginData;
	/**
	 * Zero-based month, as Calendar and DatePickerDialog use, so these three values can seed the
	 * picker and reopen it on the last chosen date.
	 */
	private int year;
	private int month;
	private int day;
	private TextView dayTest;
	private TextView titlRight;
	private LinearLayout ussLineatLayout;
	private String headPic;
	private ImageView iv_user_header;

	/**
	 * Maps the picked day to a zodiac label by month/day ranges that together cover every date.
	 * For Feb 19, the first branch needs day <= 18 in February and fails, and the second branch
	 * matches.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int myyear, int monthOfYear,
				int dayOfMonth) {
			// The dialog reports months from 0, so this shifts to 1..12 before the range checks.
			monthOfYear = monthOfYear + 1;
			if (monthOfYear == 1 && dayOfMonth >= 20 || monthOfYear == 2
					&& dayOfMonth <= 18) {
				ussTest.setText("水瓶座");
			} else if (monthOfYear == 2 && dayOfMonth >= 19 || monthOfYear == 3
					&& dayOfMonth <= 20) {
				ussTest.setText("双鱼座");
			} else if (monthOfYear == 3 && dayOfMonth >= 21 || monthOfYear == 4
					&& dayOfMonth <= 19) {
				ussTest.setText("白羊座");
			} else if (monthOfYear == 4 && dayOfMonth >= 20 || monthOfYear == 5
					&& dayOfMonth <= 20) {
				ussTest.setText("金牛座");
			} else if (monthOfYear == 5 && dayOfMonth >= 21 || monthOfYear == 6
					&& dayOfMonth <= 21) {
				ussTest.setText("双子座");
			} else if (monthOfYear == 6 && dayOfMonth >= 22 || monthOfYear == 7
					&& dayOfMonth <= 22) {
				ussTest.setText("巨蟹座");
			} else if (monthOfYear == 7 && dayOfMonth >= 23 || monthOfYear == 8
					&& dayOfMonth <= 22) {
				ussTest.setText("狮子座");
			} else if (monthOfYear == 8 && dayOfMonth >= 23 || monthOfYear == 9
					&& dayOfMonth <= 22) {
				ussTest.setText("处女座");
			} else if (monthOfYear == 9 && dayOfMonth >= 23 || monthOfYear == 10
					&& dayOfMonth <= 23) {
				ussTest.setText("天秤座");
			} else if (monthOfYear == 10 && dayOfMonth >= 24
					|| monthOfYear == 11 && dayOfMonth <= 22) {
				ussTest.setText("天蝎座");
			} else if (monthOfYear == 11 && dayOfMonth >= 23
					|| monthOfYear == 12 && dayOfMonth <= 21) {
				ussTest.setText("射手座");
			} else if (monthOfYear == 12 && dayOfMonth >= 22
					|| monthOfYear == 1 && dayOfMonth <= 19) {
				ussTest.setText("摩羯座");
			}
			year = myyear;
			// month 保存从 0 开始的月份
			month = monthOfYear - 1;
			day = dayOfMonth;
			updateDate();
		}

		// Formats without zero padding, so March 5 in 2010 shows as 2010-3-5.
		private void updateDate() {
			yearTest.setText(year + "-" + (month + 1) + "-" + day);
		}
	};
	/**
	 * Holds the last saved crop file that was handed to the upload.
	 */
	private File picFile;

	/**
	 * 头像设置按钮监听器
	 * 
	 */
	class OnClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Dispatches on view identity. onCreate attaches this listener only to the avatar; the
			// back button gets its own anonymous listener.
			if (v == mBackButton) {
				if (!isFinishing()) {
					finish();
				}
			} else if (v == ageImageView) {
				onClickListenerYearTest();
			} else if (v == ullImageView) {
				onClickListenerYearTest();
			} else if (v == titlRight) {
				ToastUtil.showShort(PersonalActivity.this, "保存成功");
			} else if (v == iv_user_header) {
				// The popup shows itself from its constructor, so no reference to it is kept.
				new PopupWindows(PersonalActivity.this, iv_user_header);
			}

		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		// Registered before any upload can start and removed in onDestroy, so results arriving
		// while the screen is paused are still handled.
		registerReceiver();
		mBackButton = (LinearLayout) findViewById(R.id.back);
		mLoginData = SmartKindApplication.getInstance().getSharedPreferences()
				.getLoginInfo();
		TextView titleView = (TextView) findViewById(R.id.title);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PersonalActivity.this.finish();
			}
		});
		titleView.setText(R.string.personal);
		tv_show_name = (TextView) findViewById(R.id.tv_show_name);
		tv_show_phone = (TextView) findViewById(R.id.tv_show_phone);
		// Keeps the first three characters and everything from index 7, so 13812345678 becomes
		// 138****5678. A number shorter than 7 characters makes substring throw.
		String phoneNum = mLoginData.getPhoneNum().toString().trim();
		tv_show_phone.setText(phoneNum.substring(0, 3) + "****"
				+ phoneNum.substring(7, phoneNum.length()));
		// The empty entity is immediately replaced by the stored one.
		UserVoipEntiy mVoip = new UserVoipEntiy();
		mVoip = SmartKindApplication.getInstance().getSharedPreferences()
				.getVoip();
		String nickName = mVoip.nickname;
		tv_show_name.setText(nickName);

		iv_user_header = $(R.id.iv_user_header);

		OnClickListener listener = new OnClickListener();
		iv_user_header.setOnClickListener(listener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching on each resume refreshes the avatar after returning from the camera, gallery or
		// crop screens.
		getUserHeader();
	}

	/**
	 * Sets yearTest and ussTest, seeds year/month/day with today's date and shows a default sign
	 * label.
	 */
	private void init() {
		yearTest = (TextView) findViewById(R.id.year_personal_tv);
		ussTest = (TextView) findViewById(R.id.uss_personal_tv);
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date();
		mycalendar.setTime(mydate);
		year = mycalendar.get(Calendar.YEAR);
		month = mycalendar.get(Calendar.MONTH);
		day = mycalendar.get(Calendar.DAY_OF_MONTH);
		yearTest.setText(year + "-" + (month + 1) + "-" + day);
		ussTest.setText("水瓶座");
	}

	/**
	 * 点击日期监听事件
	 */
	private void onClickListenerYearTest() {
		// Opens on the stored date, which is today after init() or the last pick.
		DatePickerDialog dpd = new DatePickerDialog(this, dateSetListener,
				year, month, day);
		dpd.show();
	}

	public void takeCamera() {
		// 照相
		if (SDCardUtil.isSDCardUseable()) {
			Intent openCameraIntent = new Intent();
			openCameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			File vFile = new File(Environment.getExternalStorageDirectory()
					.getPath(), userHeaderImageName);
			// 用intent启动拍照程序
			Uri cameraUri = Uri.fromFile(vFile);
			openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(openCameraIntent, REQUESTCODE_TAKE);
		} else {
			ToastUtil.showShort(this, "未找到存储卡!");
		}
	}

	public void toPhotoAlbum() {
		// 图库选择
		try {
			Intent intent1 = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent1.setType("image/*");
			// ACTION_PICK returns a content Uri in the result's data, which the REQUESTCODE_PICK
			// case passes to the crop step.
			startActivityForResult(intent1, REQUESTCODE_PICK);
		} catch (Exception e) {
			ToastUtil.showShort(this, "相册拉取失败");

		}
	}

	/**
	 * 拍照、相册回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result of any request ends here, so a cancelled crop leaves the
		// current avatar unchanged.
		if (resultCode != RESULT_OK) {
			LogUtil.e("test", "ActivityResult resultCode error");
			return;
		}
		switch (requestCode) {
		case REQUESTCODE_TAKE:
			try {
				if (SDCardUtil.isSDCardUseable()) {
					File tempFile = new File(Environment
							.getExternalStorageDirectory().getPath(),
							userHeaderImageName);
					// The camera result carries no data; the image is read from the same fixed
					// path takeCamera gave as EXTRA_OUTPUT.
					startPhotoZoom(Uri.fromFile(tempFile), 300);
				} else {
					ToastUtil.showShort(this, "未找到存储卡!");
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			break;
		case REQUESTCODE_PICK:
			try {
				// If the result Intent is null, the NullPointerException is caught; a null Uri is
				// ignored by startPhotoZoom.
				startPhotoZoom(data.getData(), 300);

			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			break;
		case REQUESTCODE_CUTED:
			// setImageToView dereferences the Intent, so a null one is skipped here.
			if (data != null) {
				setImageToView(data);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 调用系统裁剪图片
	 * 
	 * @param data
	 *            图片
	 * @param size
	 *            大小
	 */
	private void startPhotoZoom(Uri data, int size) {
		if (data != null) {
			try {
				// The crop extras ask for a 1:1 area scaled to size x size, 300x300 from both
				// callers.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(data, "image/*");
				// 设置裁剪
				intent.putExtra("crop", "true");
				// aspectX aspectY 宽高的比例
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				// outputX,outputY裁剪图片时宽高
				intent.putExtra("outputX", size);
				intent.putExtra("outputY", size);
				// return-data makes the crop activity put the bitmap in the result's "data" extra,
				// which setImageToView reads; nothing is written to a file by this request.
				intent.putExtra("return-data", true);
				startActivityForResult(intent, REQUESTCODE_CUTED);
			} catch (Exception e) {
				// Only an exception thrown by startActivityForResult reaches this toast; no upload
				// follows it.
				ToastUtil.showShort(this, "尝试直接上传照片");
			}
		}
	}

	/**
	 * 保持截取的图片
	 * 
	 * @param data
	 */
	private void setImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			// A null file means the JPEG could not be written, so the upload is skipped and a
			// failure toast is shown.
			picFile = saveFile(photo);
			if (picFile == null) {
				ToastUtil.showShort(this, "发布失败！");
				return;
			}
			// The upload runs asynchronously, so the preview is set before the server confirms the
			// change.
			doUpLoad(picFile);
			iv_user_header.setImageBitmap(photo);
		}
	}

	/**
	 * 保存Bitmap到本地
	 * 
	 * @param bm bitmap对象
	 * @return 保存的目标文件
	 */
	public File saveFile(Bitmap bm) {
		// Files go in the external storage root; naming each one by currentTimeMillis gives every
		// crop a new file such as <millis>.jpg.
		String path = Environment.getExternalStorageDirectory().getPath()
				+ File.separator + File.separator;
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myCaptureFile = new File(path + System.currentTimeMillis() + ".jpg");
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			// Quality 80 on the 0–100 JPEG scale.
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Returning null instead of a partly written file tells setImageToView to abort.
			myCaptureFile = null;
		} catch (IOException e) {
			e.printStackTrace();
			myCaptureFile = null;
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
					// A failed close also counts as a failed save, since buffered bytes may not
					// have reached the file.
					myCaptureFile = null;
				}
			}
		}
		return myCaptureFile;
	}

	/**
	 * 上传头像
	 */
	private void doUpLoad(final File headFile) {
		// 提示框
		CharSequence strDialogBody = getResources().getString(
				R.string.str_dialog_body);
		// This progress dialog is dismissed only in handleResult. If the background step throws,
		// the exception is only logged.
		showCommonProcessDialog(strDialogBody.toString());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// The form sent with the file uses the phone number as username plus account
					// and userflag from the stored title JSON.
					JSONObject js = new JSONObject(mLoginData.getTitle());
					String saccount = js.getString("account");
					String suserflag = js.getString("userflag");
					String phoneNum = mLoginData.getPhoneNum();
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("username", phoneNum);
					params.put("userflag", suserflag);
					params.put("account", saccount);

					LogUtil.i("上传的表单params--->" + params);
					// 得到URL地址
					String upFileUrl = Config.WEB_URL + "Person_getPerson";
					// 调用UPLOAD方法(in: 本地图片地址；站点参数管理；提交地址）
					UploadHeadImgService.startUploadImg(PersonalActivity.this,
							headFile, params, upFileUrl);
				} catch (Exception e) {
					LogUtil.i(e.getMessage());
					LogUtil.i("upload error");
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}

	/**
	 * 上传结果处理
	 * 
	 * @param backResult
	 */
	private void handleResult(String backResult) {
		LogUtil.i("上传结果" + backResult);
		// 关闭进度框
		dismissCommonPostingDialog();
		JSONObject js;
		String result;
		String code;
		try {
			js = new JSONObject(backResult);
			result = js.getString("result");
			Log.i("--------", "-----获取返回值-----" + result);
			js = new JSONObject(result);
			code = js.getString("code");
			Log.i("--------", "-----获取返回码code-----" + code);
			if ("0000".equals(code)) {
				ToastUtil.showShort(PersonalActivity.this, "发布成功！");
				getUserHeader();
			} else {
				ToastUtil.showShort(PersonalActivity.this, "发布失败！");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ToastUtil.showShort(PersonalActivity.this, "发布失败！");
		}

	}

	/**
	 * A full-screen, focusable popup anchored at the bottom of the window. Each option runs its
	 * action first and then dismisses the popup.
	 */
	public class PopupWindows extends PopupWindow {
		public PopupWindows(Context mContext, View parent) {
			View view = View.inflate(mContext, R.layout.item_popupwindow, null);
			view.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.fade_ins));
			LinearLayout ll_popup = (LinearLayout) view
					.findViewById(R.id.ll_popup);
			ll_popup.startAnimation(AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in_2));
			setWidth(LayoutParams.MATCH_PARENT);
			setHeight(LayoutParams.MATCH_PARENT);
			setFocusable(true);
			setOutsideTouchable(true);
			setContentView(view);
			// Must follow setContentView and the size settings, because the popup is displayed
			// from inside the constructor.
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
			update();
			Button bt1 = (Button) view
					.findViewById(R.id.item_popupwindows_camera);
			Button bt2 = (Button) view
					.findViewById(R.id.item_popupwindows_Photo);
			Button bt3 = (Button) view
					.findViewById(R.id.item_popupwindows_cancel);
			bt1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					takeCamera();
					dismiss();
				}
			});
			bt2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toPhotoAlbum();
					dismiss();
				}
			});
			bt3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});

		}
	}

	private BroadcastReceiver headImgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Guards against intents that are not upload results, although the filter registers
			// only this action.
			if (UPLOAD_RESULT.equals(intent.getAction())) {
				String backResult = intent
						.getStringExtra("com.bribenor.service.BACK_RESULT");
				handleResult(backResult);
			}
		}

	};

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPLOAD_RESULT);
		registerReceiver(headImgReceiver, filter);
	}

	/**
	 * Posts {"cookies":{"account","userflag"},"json_text":{"parameter":{"phone_num"}}}. If the
	 * title JSON fails to parse, the partly built body is still sent.
	 */
	private void getUserHeader() {
		JSONObject userInfo = new JSONObject();
		JSONObject userMessge = new JSONObject();
		JSONObject person = new JSONObject();
		try {
			JSONObject js = new JSONObject(mLoginData.getTitle());
			String saccount = js.getString("account");
			String suserflag = js.getString("userflag");
			String phoneNum = mLoginData.getPhoneNum();
			// 提交的cookie信息
			JSONObject ocookie = new JSONObject();
			ocookie.put("account", saccount);
			ocookie.put("userflag", suserflag);
			// 表单信息
			person.put("phone_num", phoneNum);
			userInfo.put("parameter", person);
			userMessge.put("cookies", ocookie);
			userMessge.put("json_text", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.d("getUserHeader-userMessge--" + userMessge);
		String requestUrl = Config.WEB_URL + "Person_getPhoto";
		JsonRequest<JSONObject> getUserHeaderRequest = new JsonObjectRequest(
				Method.POST, requestUrl, userMessge,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						try {
							LogUtil.d("getUserHeader---" + jsonObject);
							JSONObject restult = jsonObject
									.getJSONObject("result");
							// optString turns a missing code into an empty string, so such a
							// response loads nothing.
							String c = restult.optString("code");
							if ("0000".equals(c)) {
								JSONObject data = restult
										.getJSONObject("data");
								String headPic = data.getString("picPath");
								// An empty path or the literal text NULL means no avatar is
								// stored, so the current image is kept.
								if (!"NULL".equals(headPic) && !"".equals(headPic)) {
									ImageLoaderTool.loadImageAnimate(headPic,
											iv_user_header);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {

					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=utf-8");
				return headers;
			}

		};
		addRequestQueue(getUserHeaderRequest);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with registerReceiver in onCreate, so the receiver is removed when the activity
		// goes away.
		unregisterReceiver(headImgReceiver);
	}
}
