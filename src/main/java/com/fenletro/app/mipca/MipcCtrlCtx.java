package com.fenletro.app.mipca;

import android.content.Context;

public class MipcCtrlCtx {
	
	// Basic information
	public Context context; 
	public String target = "miningmipch";
	public String user;
	public String sn;
	public String pass;
	
	// Save current state and keep it logged in
	public Boolean keepLogin = true;
	
	//禁用所有权限
	public Boolean disableAll = false;
	
	// 语音权限  
	public Boolean disableVoice = false;
	// 通话 
	public Boolean disableMicrophone  = false;
	// 拍照权限 
	public Boolean disableSnapshot = false;
	//录像权限 
	public Boolean disableVideoRecord = false;
	
	//禁止使用 其他设置
	public Boolean disableOtherSetting= false;
	public Boolean disableOtherSettingCam= false;
	
	//禁用视频显示
	public Boolean disableVideo= false;
	
	//禁用历史下载
	public Boolean disableHistory= false;
	
	//禁用设置
	public Boolean disableSettings = false;
	
	

	//禁用设置->修改昵称
	public Boolean disableSettingsNick= false;
	//禁用设置->修改密码
	public Boolean disableSettingsPassword= false;
	//禁用设置->网络信息
	public Boolean disableSettingsNetwork = false;
	//禁用设置->升级
	public Boolean disableSettingsUpgrate = false;
	//禁用设置->重启
	public Boolean disableSettingsReboot = false;
	//禁用设置->重置
	public Boolean disableSettingsReset = false;


	//衍生产品下载
	public String shopDownloadAddress="http://shop.example/download/shop.apk";
	//衍生产品包名
	public String shopPackageName = "com.hctforkf.kf";

	//衍生产品启动Activity
	public String shopStartActivity= "com.hctforkf.kf.ui.M_Activity";

	//衍生产品名称
	public String shopitel;

}
