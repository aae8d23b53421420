/*
 * Turns the caller-filled MipcCtrlCtx into a custom-scheme view URL and sends it to whichever app
 * handles that scheme, all inside the constructor. The constructor normalizes user and sn, appends
 * one query flag per enabled option, and replaces the password with its MD5 digest through passMD5
 * and ByteToString. It then hands the finished string to startToPlay.
 */
package com.fenletro.app.mipca;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

public class MipcCtrl {
	/**
	 * Single-byte charset used both to read the password bytes and to turn the digest back into a
	 * string, so each digest byte maps to exactly one char.
	 */
	private final String ENCODING = "ISO-8859-1";
	MipcCtrlCtx ctx;
	/**
	 * Collects only the optional query parameters, each starting with '&', because the fixed part
	 * of the URL already ends with the pass parameter.
	 */
	private StringBuffer urlString = new StringBuffer();
	 
	/**
	 * Builds a view URL from the given information and starts the target application with it.
	 *
	 *  @param ctx - Basic information
	 */
	 public MipcCtrl(MipcCtrlCtx ctx) {
		 this.ctx = ctx;
		 // Without a Context neither the Toast nor the Intent can be issued, so the URL is never
		 // built.
		 if (this.ctx.context == null) {
		       Log.e("error", "the Context is null");
		       return ;
		 } 
		 else if (ctx.user == null) { 
			  // An empty user keeps the later equalsIgnoreCase and URLEncoder calls from receiving
			  // null.
			  ctx.user = "";
		 }
		 
		 if (this.ctx.sn != null && this.ctx.pass != null) {
			//处理
			if (this.ctx.user.equalsIgnoreCase(this.ctx.sn)) {
				this.ctx.user = this.ctx.user.toLowerCase();
				this.ctx.sn = this.ctx.sn.toLowerCase();
			} else {
				this.ctx.sn = this.ctx.sn.toLowerCase();
			}
			
			if (this.ctx.keepLogin) {
				urlString.append("&save=1");
			}

			if (this.ctx.disableAll) {
				urlString.append("&settings.disableAll=1");
			}
			
			if (this.ctx.disableSettingsNick) {
				urlString.append("&settings.nick=1");
			}
			
			if (this.ctx.disableSettingsPassword) {
				urlString.append("&settings.pwd=1");
			}
			
			if (this.ctx.disableSettingsNetwork) {
				urlString.append("&settings.network=1");
			}
			
			if (this.ctx.disableSettingsUpgrate) {
				urlString.append("&settings.update=1");
			}
			
			if (this.ctx.disableSettingsReboot) {
				urlString.append("&settings.reboot=1");
			}
			
			if (this.ctx.disableSettingsReset) {
				urlString.append("&settings.reset=1");
			}
			
			if (this.ctx.disableVoice) {
				urlString.append("&settings.disableVoice=1");
			}
			
			if (this.ctx.disableMicrophone) {
				urlString.append("&settings.disableMicrophone=1");
			}
			
			if (this.ctx.disableSnapshot) {
				urlString.append("&settings.disableSnapshot=1");
			}
			
			if (this.ctx.disableVideoRecord) {
				urlString.append("&settings.disableVideoRecord=1");
			}
			
			if (this.ctx.disableOtherSetting) {
				urlString.append("&settings.disableOtherSetting=1");
			}
			
			if (this.ctx.disableOtherSettingCam) {
				urlString.append("&settings.disableOtherSettingCam=1");
			}
			
			if (this.ctx.disableVideo) {
				urlString.append("&settings.disableVideo=1");
			}
			
			if (this.ctx.disableHistory) {
				urlString.append("&settings.disableHistory=1");
			}
			
			if (this.ctx.disableSettings) {
				urlString.append("&settings.disableSettings=1");
			}
			
			// The shop entries are sent even when unset; a null value becomes an empty parameter
			// such as settings.shopitel= with nothing after it.
			urlString.append("&settings.shopDownloadAddress=" + encodeParam(ctx.shopDownloadAddress));
			urlString.append("&settings.shopPackageName=" + encodeParam(ctx.shopPackageName));
			urlString.append("&settings.shopStartActivity=" + encodeParam(ctx.shopStartActivity));
			
			urlString.append("&settings.shopitel=" + encodeParam(ctx.shopitel));

			// Overwrites ctx.pass, so building again from the same ctx would digest the digest
			// unless pass is reset first.
			this.ctx.pass = passMD5(this.ctx.pass);
			
			String URL = URLEncoder.encode(this.ctx.target) + "://?m=pv&u=" + URLEncoder.encode(this.ctx.user) + "&sn="
					+ URLEncoder.encode(this.ctx.sn) + "&pass=" + URLEncoder.encode(this.ctx.pass) + urlString.toString();
			startToPlay(ctx.context, URL);
		} else {
			Toast.makeText(ctx.context, "sn or pass is null",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	 private String encodeParam(Object value) {
		 return value == null ? "" : URLEncoder.encode(String.valueOf(value));
	 }

	 private void startToPlay(Context context, String URL) {
	        Intent intent = new Intent();
	        intent.setAction("android.intent.action.VIEW");
	        Uri CONTENT_URI_BROWSERS = Uri.parse(URL);
	        intent.setData(CONTENT_URI_BROWSERS);
	        try {
	            // Fails when no installed app registers the target scheme or the URI cannot be
	            // resolved; the failure is only logged.
	            context.startActivity(intent);
	        } catch (Exception e) {
	        	Log.e("error", "the application is uninstalled or the url is error");
	        }
	  }
	    
	 // 获取编码后的密码
	 private String passMD5(String pass) {
	        String s = null;
	        try {
	            //需要转换成字节数组
	            byte[] btInput = pass.getBytes(ENCODING);

	            //MessageDigest 这个工具类需要去获得，
	            MessageDigest mdInst = MessageDigest.getInstance("MD5");
	            //将byte数组加密 传进去
	            mdInst.update(btInput);
	            //获得加密后的结果 是一个byte数组
	            byte[] md = mdInst.digest();
	            s = ByteToString(md);
	        } catch (Exception e) {
	        }
	        // Returns null if hashing throws, since the exception is swallowed.
	        return s;
	    }
	 
	 //将byte数组转换并编码的字符串
	 private String ByteToString(byte[] passMd5Byte) {
	        String mPass = null;
	        try {
	             // Each of the 16 MD5 bytes becomes one char here, giving a 16-char string before
	             // NUL removal.
	             mPass = new String(passMd5Byte, ENCODING);
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
	        // Zero bytes in the digest become NUL chars and are dropped, so the result can be
	        // shorter than 16 chars.
	        mPass = mPass.replaceAll("\0","");
	        return mPass;
	    }

}
