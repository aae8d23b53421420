/*
 * Central place for server endpoints and shared constants. It holds a base server URL that a JVM
 * system property can override, and bare action names for login, registration, attendance,
 * homework, camera and payment requests. It also has a few complete web addresses, local history
 * database settings, and two mutable static collections shared across the process. Everything is
 * static, so callers read values directly through the class, and each final field is fixed once
 * the class loads.
 */
package com.bribenor.kindergarten.cofig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config {
	
	/**
	 * Fixed base address; unlike WEB_URL, it cannot be overridden at runtime.
	 */
	public static final String TEST_WEB_URL = "http://192.168.0.107:8080/ZhiHuiAdmin/";
	
    /**
     * Resolved once, when the class is first initialised: if the system property
     * kindergarten.web_url is set, its value is used, otherwise the built-in default. Setting the
     * property after that has no effect on this field. The default ends with a slash, so
     * concatenating it with an action name such as user_login needs no extra separator.
     */
    public static final String WEB_URL = System.getProperty("kindergarten.web_url",
    		"http://203.0.113.24:8081/ZhiHuiAdmin/");
    
    public static final String CHEN_WEB_URL = "http://192.168.0.109/";
  		
  	public static final String DB_NAME = "userhis.db";
  	public static final int DB_VERSION = 1;
  	/**
  	 * Mutable shared state: both are neither final nor synchronized, so any code can replace or
  	 * modify them, and both start empty when the class loads.
  	 */
  	public static List<String> WORK_Messages = new ArrayList<String>();
  	public static Map<String, Integer> mUserMessages = new HashMap<String, Integer>();
  	/**
  	 * Creates table userhis with an autoincrement integer key and three varchar(64) columns; with
  	 * no IF NOT EXISTS clause, running it where the table already exists raises an SQL error.
  	 */
  	public static final String CREATE_TABLE_USER = "create table userhis( id integer primary key autoincrement, userId varchar(64), message varchar(64), hisname varchar(64))";
  	/**
  	 * Complete address with a user query parameter, not a bare action name.
  	 */
  	public static final String VIDEO_URL = "http://192.168.0.102:8080/ZhiHuiAdmin/Video.jsp?user=bczh1";

    
    /**
	 * 登录-用户账号密码验证
	 */
	public static final String LONGIN_URL_URL = "user_login";
	
	/**
	 * 登录-用户信息确认
	 */
	public static final String LONGIN_CONFIRM_URL = "user_loginConfirm";
	
	/***
	 * 注册-注册信息第一步确认
	 */
	public static final String REGISTER_ONE_URL = "User_check";
	
	// 手机相关的
	/***
	 * 注册-手机号码验证
	 */
	
	public static final String REGIST_POHNE_URL = "";
	
	/**
	 * Bare action name with no scheme or host, like most action constants in this class.
	 */
	public static final String REGISTER_COMPLETE = "User_register";
	
	/**
	 * 忘记密码
	 */
	public static final String FOGET_PASS_WORD_URL = "";
	
	public static final String RETRIEVE_PASS_WORD_URL = "";
	
	/**
	 * Both registration code actions start with an uppercase User_, unlike the lowercase user_
	 * login actions; these names are case-sensitive strings.
	 */
	public static final String REGISTER_GRT_CODE = "User_request";
	public static final String REGISTER_MATCH_CODE = "User_matching";
	
	
	/**
	 * 主页面-通知
	 */
	public static final String ANNOUNCE_URL = "user_notice";
	
	/**
	 * 主页面-评价
	 */
	public static final String COMMENT_URL = "loadfile_praise";
	
	/**
	 * 主页面-取消点赞
	 */
	public static final String FAVORT_URL = "loadfile_delpraise";
	
	 //***宝宝考勤***//
	 
	
	 /**
	 * 主页面-请假请求
	 */
	public static final String LEAVEINFO_URL = "user_leaveInfo";
	
	/**
	 * 主页面-请假
	 */
	public static final String LEAVE_URL = "user_leave";
	
	 /**
	 * 主页面-请假确认
	 */
	public static final String LEAVE_CONFIRM_URL = "user_leaveConfirm";
	
	/**
	 * 主页面-摄像头
	 */
	public static final String MONITOR_URL = "user_camera";
	
	/**
	 * 出入考勤
	 */
	public static final String ATTENDANCE_IN = "check_incheck";
	
	/**
	 * Shares the check_ prefix with ATTENDANCE_IN; the query action below follows the same
	 * pattern.
	 */
	public static final String ATTENDANCE_OUT = "check_outcheck";
	
	public static final String ATTENDANCE_QUERY = "check_patriarcheck";
	
	/**
	 * 考勤记录查询
	 */
	public static final String ATTENDANCE_MONTH = "check_recordquery";
	
	/**
	 * 菜谱
	 */
	public static final String CURRICULUM_FOOD_URL = "user_courses";
	
	/***
	 * 话管家功能在线查阅
	 */
	public static final String STUDY_ONLINE_URL = "http://m.tom61.com/";
	
	/***
	 * 儿童产品推荐
	 */
	public static final String CHILDREN_PRODUCT_URL = "http://m.etao.com/search/search.php?q=%E5%84%BF%E7%AB%A5%E7%94%A8%E5%93%81";
	
	/***
	 * 儿童故事推荐
	 */
	public static final String CHILDREN_STOYIES_URL = "http://m.4399er.com/";
	
	/***
	 * 儿童育儿咨询
	 */
	public static final String CHILDREN_CONSULTING_URL = "http://wap.chnkid.com/forum.php";

	/**
	 * 发布作业
	 */
	 public static final String WORK_SED_URL = "homework_publish";
	 
	 /**
	 * 智慧开始查询踪记录
	 */
	 public static final String RECORD_QUERY = "check_RecordQuery";
	 
	 /**
	 * 智慧开始查询所有踪迹记录
	 */
	 public static final String GET_ALL_RECORD_DATA = "load_selectfile";
	 
	 /**
	 * 获取 HK 摄像头的 ID
	 */
	 public static final String GET_HK_ID = "hvcamera_getHkCameraList";
	 
	 /**
	 * 开通HK 服务
	 */
	 public static final String OPEN_HK_SERVICE = "hvcamera_openservice";
	 
	 /**
	 * 获取 HK 的登录TOKEN
	 */
	 public static final String GET_HK_TOKEN = "hvcamera_getAccToken";
	 
	 /**
	 * 获取 HK 的短信验证短号
	 */
	 public static final String GET_HK_SMS_CODE = "hvcamera_getSmsCode";
	 
	 /**
	 * 获取请求注册HK 凭证
	 */
	 public static final String HAD_REGIST = "hvcamera_booregist";
	 
	 /**
	 * 判断用户能够观看家庭摄像头
	 */
	 public static final String JUDGE_USER_CAN = "hvcamera_bocamera";
	 
	 
	 /**
	  * Full address, unlike the bare HK camera action names above it.
	  */
	 public static final String HK_CAMERA_IS = "http://192.168.0.101:8080/ZhiHuiAdmin/hvcamera_boouser";
	 
	 
	 /**
	  * 获取家长考勤列表数据
	  */
	 public static final String GET_PARENT_CHECK_ON = "RWIC_StudentPic";
	
	 /**
	 * 将家庭摄像头地址分享给好友
	 */
	 public static final String HK_CAMERA_SHARE = "http://192.168.0.101:8080/ZhiHuiAdmin/Hkcamera_shareByfriend";
	 
	 /**
	 * 育通信好友列表
	 */
	  public static final String GET_FRIENDS_LIST = "Cheat_friendList";
	  
	 /**
	 * 育通信查询用户头像
	 */
	  public static final String GET_PERSON_HEADER = "Person_getPhoto";
	  
	  /**
		 * 用户信息头像地址
		 */
		public static final String USER_HEADER_IMG = "Person_getPerson";
	
		public static final String SHOW_AD_IMAGE = "user_Picture";
		
		/***
		 * 增量查询作业的内容
		 */
		public static final String QUERY_HOMEWORK = "homework_query";
		
		/**
		 * 发表通知及图片
		 */
		public static final String PUBLISH_NOTICE_PIC = "user_PublishNotice";
		/**
		 * 保存图片到后台
		 */
		public static final String SAVE_NOTICE_PIC = "user_NoticePic";
		
	
		/**
		 * 成长记录上传文件
		 */
		 public static final String GROWTH_UPLOAD_FILE = "upfile_addfile";
		
		/***
		 * 删除作业
		 */
		 public static final String HOMEWORK_DELETE = "homework_delete";
		 /**
		  * 订单查询接口
		  */
		 public static final String GET_ORDER_LISTS = "alipay_getOrderlog";
		 
		/**
		 * Payment actions, sharing the alipay_ prefix with GET_ORDER_LISTS.
		 */
		public static final String ALIPAY = "alipay_payment";
		
		public static final String GET_PAY_INFO = "alipay_getprepaid";
		
		/***
		 * 退出登录
		 */
		public static final String USER_EXIT = "user_exit";
		
		/**
		 * 限制翻墙视频流列表
		 */
		public static final String GET_LIMIT_HK_LIST = "yun_getcmaera";
		
		/**
		 * 请求指定的视频流观看
		 */
		public static final String LIMIT_CAMERA_LOOK_ = "yun_isCamerastart";
		
		/**
		 * VIDEO_TYPE_HK, VIDEO_TYPE_LIMIT and VIDEO_TYPE_FSK are distinct lowercase tokens; Java
		 * string equality is case-sensitive, so "HK" would not equal VIDEO_TYPE_HK.
		 */
		public static final String VIDEO_TYPE_HK = "hk";
		
		public static final String VIDEO_TYPE_LIMIT = "limit";
		
		/**
		 * Unlike its VIDEO_TYPE_ neighbours, this holds a name rather than a video type token.
		 */
		public static final String VIDEO_TYPE = "cameraway";
		
		public static final String VIDEO_TYPE_FSK = "fsk";
		
		/**
		 * Android application package name in reverse-domain form, separate from this app's own
		 * com.bribenor package.
		 */
		public static final String PKG_NAME = "com.fenletro.app.mipcha";
		
}
