/*
 * Lets a user compose a notice from a title plus interleaved text and images, then publishes it as
 * an HTML page. The submit button flattens the editor into ordered text and image entries. Local
 * image paths go to UploadEditorService, and the reply is taken from an UPLOAD_RESULT broadcast.
 * The returned URLs and ids are patched into the image entries before sendRichEditor posts the
 * page with Volley. With no images the upload step is skipped. The static lists mDataList,
 * mPicList and mPicIdList carry state between these steps and are recreated each time the view is
 * built.
 */
package com.bribenor.kindergarten.richeditor;

import com.bribenor.kindergarten.cofig.Config;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.activity.MyRequestQueue;
import com.bribenor.kindergarten.bean.GGEditData;
import com.bribenor.kindergarten.service.UploadEditorService;
import com.bribenor.kindergarten.utils.EditContentComparator;
import com.bribenor.kindergarten.utils.LoginData;
import com.bribenor.kindergarten.utils.ToastUtil;
import com.bribenor.kindergarten.utils.VolleyJsonUtil;
import com.bribenor.kindergarten.view.AbstractActivity;
import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class RichEditorActivity extends AbstractActivity {

    /**
     * Action filtered by the receiver registered in initData; the upload result string arrives in
     * its service.BACK_RESULT extra.
     */
    public static final String UPLOAD_RESULT = "RichEditorActivity.intentservice.UPLOAD_RESULT";
    /**
     * Picture URLs from the last successful upload reply, in reply order; sendRichEditor fills
     * image placeholders from it.
     */
    public static List<String> mPicList;
    /**
     * Picture ids from the same reply, parallel to mPicList, sent as the picId array with the
     * notice.
     */
    public static List<String> mPicIdList;
    private RichTextEditor editor;
    private EditText etTitle;
    private View btn1, btn2, btn3;
    private View.OnClickListener btnListener;
    //选取图片
    private final static int REQUEST_CODE_PICK_IMAGE = 1023;
    //照相
    private final static int REQUEST_CODE_CAPTURE_CAMEIA = 1022;
    /**
     * Camera output folder on external storage; openCamera creates it on demand before each
     * capture.
     */
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

    //编辑的内容部分（图片和文字）
    public static ArrayList<String> mDataList;
    /**
     * Raw entries returned by the editor, in editor order.
     */
    List<RichTextEditor.EditData> editList;
    /**
     * Entries to publish: text entries carry their text, image entries start as placeholders and
     * get their URL in sendRichEditor; each keeps its editor position as dataIndex.
     */
    List<GGEditData> tempEditList;
    private RequestQueue mQueue;

    /**
     * Taken from the login info's JSON title in initData; both stay null if that parse fails.
     */
    private String account, userflag;
    private TextView mTitleTextView;
    private LoginData mLoginData;
    private LinearLayout mBackView;

    /**
     * The window feature has to be requested before setContentView, so this order matters;
     * initData also registers the upload receiver that onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设定无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_rich_text_editor);

        initData();

        initView();
    }

    /**
     * Recreates the shared static lists, dropping any state left by an earlier instance, then
     * binds views and routes the three toolbar buttons through one listener.
     */
    private void initView() {
        mDataList = new ArrayList<String>();
        mPicList = new ArrayList<String>();
        mPicIdList = new ArrayList<String>();
        editList = new ArrayList<RichTextEditor.EditData>();
        tempEditList = new ArrayList<GGEditData>();

        etTitle = (EditText) findViewById(R.id.et_title);

        // 标题头部
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText("公告编辑");
        mBackView = (LinearLayout) findViewById(R.id.back);

        editor = (RichTextEditor) findViewById(R.id.richEditor);

        // The listener compares ids against btn1–btn3 only when a click happens, by which time
        // they are assigned below.
        btnListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editor.hideKeyBoard();
                if (v.getId() == btn1.getId()) {// 插入一张图片
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);

                } else if (v.getId() == btn2.getId()) {// 拍照并插入
                    openCamera();

                } else if (v.getId() == btn3.getId()) {// 上传信息并生成图文混排的信息
                    // An empty title stops submission before the editor content is read.
                    if (etTitle.getText().length() == 0) {
                        ToastUtil.showShort(RichEditorActivity.this, "公告标题不能为空");
                    } else {
                        editList = editor.buildEditData();
                        dealEditData(editList);
                    }
                }
            }
        };

        mBackView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btn1 = (View) findViewById(R.id.button1);
        btn2 = (View) findViewById(R.id.button2);
        btn3 = (View) findViewById(R.id.button3);

        btn1.setOnClickListener(btnListener);
        btn2.setOnClickListener(btnListener);
        btn3.setOnClickListener(btnListener);
    }

    /**
     * Registers the upload receiver, fetches the shared request queue, and extracts account and
     * userflag, which the upload and the notice both send.
     */
    private void initData() {
        registerReceiver();
        mQueue = MyRequestQueue.getInstance(RichEditorActivity.this);
        mLoginData = SmartKindApplication.getInstance().getSharedPreferences()
                .getLoginInfo();

        // The stored login title holds a JSON object; a malformed one is only logged.
        try {
            JSONObject js = new JSONObject(mLoginData.getTitle());
            account = js.getString("account");
            userflag = js.getString("userflag");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits editor entries into publishable entries and local image paths. For example, [text
     * "a", image p1, entry with empty text and no image, image p2] gives entries t@0, i@1, i@3 and
     * mDataList [p1, p2]. The empty entry is dropped, but the indices keep the gap.
     */
    protected void dealEditData(List<RichTextEditor.EditData> editList) {
        // Cleared first so a repeated submit does not append to the previous attempt.
        mDataList.clear();
        tempEditList.clear();
        int len = editList.size();
        for (int i = 0; i < len; i++) {
            if (editList.get(i).inputStr != null
                    && editList.get(i).inputStr.length() > 0) {
                Log.d("RichEditor", "commit inputStr=" + editList.get(i).inputStr);
                GGEditData tempEditData = new GGEditData(editList.get(i).inputStr, "t", i);
                tempEditList.add(tempEditData);

            } else if (editList.get(i).imagePath != null) {
                Log.d("RichEditor", "commit imgePath=" + editList.get(i).imagePath);
                mDataList.add(editList.get(i).imagePath);
                GGEditData tempEditData = new GGEditData(
                        editList.get(i).inputStr, "i", i);
                tempEditList.add(tempEditData);
            }
        }

        // Images must be uploaded first to obtain URLs; without any, the notice is posted directly
        // from the text entries.
        if (mDataList.size() > 0) {
            doUpLoad();
        } else {
            sendRichEditor();
        }
    }

    /**
     * Asks a camera app to write the photo to a fresh file under PHOTO_DIR and keeps it in
     * mCurrentPhotoFile for onActivityResult; if no camera app exists, only a toast is shown.
     */
    protected void openCamera() {
        try {
            PHOTO_DIR.mkdirs();// 创建照片的存储目录
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());// 给新照的照片文件命名
            final Intent intent = getTakePickIntent(mCurrentPhotoFile);
            startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showShort(RichEditorActivity.this, "未找到可用的相机应用");
        }
    }

    public static Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }

    /**
     * Names are IMG_ plus date, a space and the time with hyphens; a capture at 09:05:07 ends in
     * 09-05-07.jpg. Resolution is one second, so two captures within the same second map to the
     * same file.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyy-MM-dd HH-mm-ss");
        return dateFormat.format(date) + ".jpg";
    }

    private File mCurrentPhotoFile;// 照相机拍照得到的图片

    /**
     * Only RESULT_OK is handled, so a cancelled pick or capture inserts nothing; a capture is read
     * back from mCurrentPhotoFile because the camera wrote to that path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_IMAGE) {
                Uri uri = data.getData();
                insertBitmap(getRealFilePath(uri));
            } else if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
                insertBitmap(mCurrentPhotoFile.getAbsolutePath());
            }
        }
    }

    private void insertBitmap(String imagePath) {
        editor.insertImage(imagePath);
    }

    /**
     * Scheme-less and file URIs use their path, and content URIs look up the DATA column. A null
     * URI, any other scheme, a missing row or a missing column gives null.
     */
    public String getRealFilePath(Uri uri) {
        if (null == uri) {
            return null;
        }
        final String scheme = uri.getScheme();
        String data = null;
        if (scheme == null)
            data = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = getContentResolver().query(uri,
                    new String[]{ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // Closed whether or not a row was found.
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Shows a progress dialog and starts the image upload on a new thread; the dialog is dismissed
     * in handleResult when the result broadcast arrives.
     */
    private void doUpLoad() {
        CharSequence strDialogBody = getResources().getString(
                R.string.str_dialog_body);

        showCommonProcessDialog(String.valueOf(strDialogBody));
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    // 上传的表单参数部分
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("picture.account", account);
                    LogUtil.i("上传的表单params--->" + params);
                    // 服务器端的地址，注意最后不是/
                    String upFileUrl = Config.WEB_URL + "user_NoticePic";
                    // 执行上传工作
                    UploadEditorService.startUploadImg(RichEditorActivity.this,
                            mDataList, params, upFileUrl);
                } catch (Exception e) {
                    LogUtil.i(e.getMessage());
                    LogUtil.i("upload error");
                    e.printStackTrace();
                }
            }

        }).start();
    }

    /**
     * Forwards upload results to handleResult; a broadcast without the result extra is ignored and
     * leaves the progress dialog open.
     */
    private BroadcastReceiver richEditorReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (RichEditorActivity.UPLOAD_RESULT.equals(intent.getAction())) {
                String backResult = intent
                        .getStringExtra("com.bribenor.kindergarten.service.BACK_RESULT");
                LogUtil.i("上传结果" + backResult);
                // 处理上传结果
                if (backResult != null) {
                    handleResult(backResult);
                }
            }
        }
    };

    /**
     * The reply nests a JSON string under result, whose code 0000 means success. On success,
     * data.picList entries fill mPicIdList and mPicList in order and the notice is posted. Any
     * other code or a JSON parse error shows a failure toast.
     */
    private void handleResult(String backResult) {
        dismissCommonPostingDialog();
        try {
            JSONObject jsonObject = null;
            jsonObject = new JSONObject(backResult);

            String result = jsonObject.getString("result");
            LogUtil.i("--------", "-----获取返回值-----" + result);
            JSONObject jsonresult = new JSONObject(result);
            String code = jsonresult.getString("code");
            LogUtil.i("--------", "-----获取返回code-----" + code);

            if ("0000".equals(code)) {

                JSONArray picArrObj = jsonresult.optJSONObject("data")
                        .optJSONArray("picList");
                // Cleared even when picList is absent, so a reply without it leaves both lists
                // empty.
                mPicList.clear();
                mPicIdList.clear();
                if (picArrObj != null) {
                    int lenM = picArrObj.length();
                    if (lenM > 0) {
                        for (int m = 0; m < lenM; m++) {
                            JSONObject picData = picArrObj.optJSONObject(m);
                            mPicIdList.add(picData.optString("picId"));
                            mPicList.add(picData.optString("picUrl"));
                        }
                    }
                }

                sendRichEditor();

            } else {
                ToastUtil.showShort(RichEditorActivity.this, "发布失败！");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtil.showShort(RichEditorActivity.this, "发布失败！");
        }

    }

    /**
     * Has to run before any upload starts so the result broadcast is not missed; onDestroy undoes
     * it.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UPLOAD_RESULT);
        registerReceiver(richEditorReceiver, filter);
    }

    /**
     * Fills image placeholders with uploaded URLs, renders all entries as an HTML page, and posts
     * it with the title, picture ids and login cookies.
     */
    private void sendRichEditor() {

        String title = etTitle.getText().toString();
        int len = mPicList.size();
        // URLs are matched to placeholders purely by position: each URL takes the first image
        // entry still holding a null inputStr. For example, placeholders at indices 1 and 3 with
        // mPicList [A, B] give i@1=A and i@3=B. Surplus URLs are ignored, and unmatched
        // placeholders stay null.
        for (int i = 0; i < len; i++) {
            int lenJ = tempEditList.size();
            for (int j = 0; j < lenJ; j++) {
                String temData = tempEditList.get(j).getDataType();
                if (temData.equals("i")
                        && tempEditList.get(j).getInputStr() == null) {
                    GGEditData tempEditData = new GGEditData(
                            mPicList.get(i), "i", tempEditList.get(j)
                            .getDataIndex());
                    // The replacement keeps the original dataIndex, and the break moves on to the
                    // next URL.
                    tempEditList.set(j, tempEditData);
                    break;
                }
            }
        }

        // The HTML below is rendered in exactly the order this sort produces.
        Collections.sort(tempEditList, new EditContentComparator());

        // With neither text nor images, nothing is posted.
        if (tempEditList.size() == 0) {
            ToastUtil.showShort(RichEditorActivity.this, "公告内容不能为空");
        } else {

            // The title and every inserted text or URL pass through htmlEncode so markup
            // characters appear literally; the title serves as both page title and centred
            // heading.
            StringBuffer sBuffer = new StringBuffer(
                    "<html><head><title>" + TextUtils.htmlEncode(title)
                            + "</title>"
                            + "<style>.divcss5{text-align:center}</style>"
                            + "</head><body><div class=\"divcss5\"><h2>"
                            + TextUtils.htmlEncode(title) + "</h2></div><hr>");
            int lenK = tempEditList.size();
            for (int k = 0; k < lenK; k++) {
                String temDataType = tempEditList.get(k).getDataType();
                LogUtil.d("数据类型--->" + temDataType);
                LogUtil.d("数据内容--->" + tempEditList.get(k).getInputStr());
                // Only types t and i are rendered: each text entry becomes a paragraph and each
                // image a full-width block image.
                if (temDataType.equals("t")) {
                    sBuffer.append("<p>" + TextUtils.htmlEncode(tempEditList.get(k).getInputStr())
                            + "<p>");
                } else if (temDataType.equals("i")) {
                    sBuffer.append("<img src=\""
                            + TextUtils.htmlEncode(tempEditList.get(k).getInputStr())
                            + " \"style=\"display: block; width: 100%;\"/>");
                }
            }
            sBuffer.append("</body></html>");

            // Ids keep the order of the upload reply; the sort above does not touch them.
            JSONArray picArr = new JSONArray(mPicIdList);
            JSONObject userInfo = new JSONObject();
            JSONObject userMessge = new JSONObject();
            JSONObject person = new JSONObject();

            // The payload is {cookies:{account,userflag}, json_text:{parameter:{title,text},
            // picId:[...]}}; a JSONException is only logged, and whatever was built is still sent.
            try {
                JSONObject ocookie = new JSONObject();
                ocookie.put("account", account);
                ocookie.put("userflag", userflag);
                person.put("title", title);
                person.put("text", sBuffer);

                userInfo.put("parameter", person);
                userInfo.put("picId", picArr);

                userMessge.put("cookies", ocookie);
                userMessge.put("json_text", userInfo);
                Log.i("--------", "-----发送公告  json-----" + userMessge);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String requestUrl = Config.WEB_URL + "user_PublishNotice";
            // The server reply also nests a JSON string under result. Code 0000 closes the
            // activity, 0605 and 0621 get their own toasts, and anything else, including a parse
            // error, reports failure.
            JsonRequest sendRichEditorRequest = VolleyJsonUtil
                    .createJsonObjectRequest(Request.Method.POST, requestUrl,
                            userMessge, new Response.Listener<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    final String restult;
                                    try {
                                        Log.i("--------",
                                                "-----发送公告获取返回值-----"
                                                        + jsonObject);
                                        restult = jsonObject.getString("result");
                                        String c = new JSONObject(restult)
                                                .optString("code");
                                        if ("0000".equals(c)) {
                                            ToastUtil.showShort(
                                                    RichEditorActivity.this,
                                                    "发布公告成功!");
                                            finish();

                                        } else if ("0605".equals(c)) {
                                            ToastUtil.showShort(
                                                    RichEditorActivity.this,
                                                    "您没有权限发布公告");
                                        } else if ("0621".equals(c)) {
                                            ToastUtil.showShort(
                                                    RichEditorActivity.this,
                                                    "标题或者内容不能为空");
                                        } else if ("0609".equals(c)) {
                                            ToastUtil.showShort(
                                                    RichEditorActivity.this,
                                                    "发布失败！");
                                        } else {
                                            ToastUtil.showShort(
                                                    RichEditorActivity.this,
                                                    "发布失败！");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ToastUtil.showShort(
                                                RichEditorActivity.this,
                                                "发布失败！");
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                    Toast.makeText(RichEditorActivity.this,
                                            "网络请求错误", Toast.LENGTH_SHORT).show();
                                }
                            });
            mQueue.add(sendRichEditorRequest);
        }

    }

    /**
     * Unregisters the receiver from initData and cancels queued Volley requests tagged with this
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(richEditorReceiver);
        mQueue.cancelAll(this);
    }
}
