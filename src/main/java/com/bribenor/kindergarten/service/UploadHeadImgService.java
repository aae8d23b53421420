/*
 * Uploads one profile picture file with text form fields as a multipart HTTP POST, then broadcasts
 * the server's reply. startUploadImg places the File, the field map and the URL in an explicit
 * Intent. onHandleIntent unpacks them on the IntentService worker thread and calls
 * handleUploadImg, which builds and sends the request. It then broadcasts the UTF-8 reply text, or
 * an empty string if an exception was caught. Its action and extra keys use a different prefix
 * from the other upload services, so the extras must be set with this class's own constants.
 */
package com.bribenor.kindergarten.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bribenor.kindergarten.yuntongxun.common.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 上传用户头像
 * 
 */
public class UploadHeadImgService extends IntentService {

	// IntentService 可以处理异步任务的Service
	private static final String ACTION_UPLOAD_IMG = "com.bribenor.action.UPLOAD_IMAGE";
	
	/**
	 * This key carries a File object, not a path string.
	 */
	public static final String EXTRA_IMG_PATH = "com.bribenor.service.IMG_PATH";
	
	public static final String EXTRA_IMG_PARAMS = "com.bribenor.service.IMG_PARAMS";
	
	public static final String EXTRA_UPLOAD_URL = "com.bribenor.service.URL";
	
	// 广播返回
	public static final String BACK_RESULT = "com.bribenor.service.BACK_RESULT";
	

	public UploadHeadImgService() {
		super("UploadHeadImgService");
	}

	
	/**
	 * 通过startService(intent)发起上传头像的请求
	 * @param picFile
	 * @param params
	 * @param upFileUrl
	 */
	public static void startUploadImg(Context context, File picFile,
			HashMap<String, String> params, String upFileUrl) {
		Intent intent = new Intent(context, UploadHeadImgService.class);
		intent.setAction(ACTION_UPLOAD_IMG);
		// File is Serializable, so this picks the Serializable overload of putExtra, and
		// onHandleIntent reads it back with getSerializableExtra.
		intent.putExtra(EXTRA_IMG_PATH, picFile);
		intent.putExtra(EXTRA_IMG_PARAMS, params);
		intent.putExtra(EXTRA_UPLOAD_URL, upFileUrl);
		context.startService(intent);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_UPLOAD_IMG.equals(action)) {
				final File imgPath = (File) intent.getSerializableExtra(EXTRA_IMG_PATH);
				final Map<String, String> params = (Map<String, String>) intent.getSerializableExtra(EXTRA_IMG_PARAMS);
				final String upFileUrl = (String) intent.getSerializableExtra(EXTRA_UPLOAD_URL);
				handleUploadImg(imgPath, params, upFileUrl);
			}
		}
	}


	/**
	 * 处理上传图片
	 */
	private void handleUploadImg(File imgPath, Map<String, String> params,
			String upFileUrl) {
		// 第一步：创建HttpClient对象
		HttpClient httpClient = new DefaultHttpClient();
		// Stays empty unless the reply body is read, so the broadcast extra is never null.
		String backString = "";
		try {
			

			// 第二步：创建代表请求的对象,参数是访问的服务器地址
			HttpPost httpPost = new HttpPost(upFileUrl);

			// 创建多部分请求体
			MultipartEntity multipartEntity = new MultipartEntity();

			// Every field becomes a UTF-8 text part named by its key, ahead of the picture part.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// 设置map集合
				String key = entry.getKey();
				String value = entry.getValue();
				multipartEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
			}

			// 头像图片文件
			InputStream inputStream = new FileInputStream(imgPath);
			
			// 图片名称 固定值
			String imgName ="bczh_head.jpg";

			// The picture is sent as the single part "Personfile" with the fixed file name above
			// and type image/jpeg, whatever the real file is called; the stream is read only when
			// execute sends the request.
			multipartEntity.addPart("Personfile", new InputStreamBody(inputStream,
					"image/jpeg", imgName));
			
			httpPost.setEntity(multipartEntity);

			// 第三步：执行请求，获取服务器发还的相应对象
			HttpResponse response = httpClient.execute(httpPost);

			// 第四步：检查Http状态码
			int httpStatusCode = response.getStatusLine().getStatusCode();
			// Only logged: the body of a non-200 reply is still read and broadcast.
			if (httpStatusCode != HttpStatus.SC_OK) {// 状态码 == 200
				// 记录错误日志
				LogUtil.i("请求服务器出错");
			}

			// 第五步：取出返回字符串
			backString = EntityUtils.toString(response.getEntity(),
					"UTF-8");

		} catch (UnsupportedEncodingException e) {
			// A missing or unreadable file lands in FileNotFoundException. After any caught
			// exception the result broadcast below is empty, which the receiver shows as a failure.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the client on every path, before the broadcast goes out.
			httpClient.getConnectionManager().shutdown();
		}
		// Broadcast action for the result, with BACK_RESULT carrying the reply text.
		Intent i = new Intent("PersonalActivity.intentservice.UPLOAD_RESULT");
		i.putExtra(BACK_RESULT, backString);
		sendBroadcast(i);
	}

	/**
	 * 获取上传图片--名称
	 * 
	 * @param path
	 * @return
	 */
	private String getImgName(String path) {
		/** 上传图片--名称 */
		String imgName = path.replaceAll("\\\\", "/");
		String[] sFile = imgName.split("/");
		if (sFile.length > 1) {
			imgName = sFile[sFile.length - 1];
		}
		return imgName;
	}

	/**
	 * 获取上传图片--类型
	 * 
	 * @param path
	 * @return
	 */
	private String getImgType(String path) {
		// 转换为imgName--带后缀的形式
		String imgName = getImgName(path);
		// 取第一个点之后的部分作为类型
		String imgType = imgName.split("[.]")[1];
		return imgType;
	}
	
	/**
	 * Error-level log with tag "TAG"; together with onDestroy it shows when the service starts and
	 * stops.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("TAG", "onCreate");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("TAG", "onDestroy");
	}
}
