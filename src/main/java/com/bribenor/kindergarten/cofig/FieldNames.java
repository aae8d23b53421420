/*
 * Collects the string keys for reading and writing data fields, intent extras and intent actions,
 * plus two flag values, so every lookup spells a key the same way. All are public static final
 * literals. Some keys share a value, so those constants are interchangeable wherever they are
 * used.
 */
package com.bribenor.kindergarten.cofig;

public class FieldNames {
	
	public static final String USER_DATA = "data";
	
	public static final String USER_FLAG = "userflag";
	
	public static final String BACK_CODE = "code";
	
	/**
	 * Same value as VOIP_NICK_NAME, so both address one and the same key.
	 */
	public static final String STU_NAME = "name";
	
	public static final String USER_RESULT = "result";
	
	public static final String USER_PAGE = "page";
	
	public static final String SET_TAG_ORNOT = "JPush_tag";
	
	public static final String VOIP_NICK_NAME = "name";
	
	public static final String VOIP_ACCOUNT = "voip";
	
	/**
	 * voip 密码
	 */
	public static final String VOIP_PW = "voipPw";
	
	/**
	 * Flag values rather than keys: lowercase yes and no.
	 */
	public static final String SET_TAG_YES = "yes";
	
	public static final String SET_TAG_NO = "no";
	
	public static final String GRADE_NAME = "grade";
	
	public static final String STU_ID = "id";
	
	/**
	 * Custom intent action strings sharing the smartkind.intent.action prefix.
	 */
	public static final String INTENT_ACTION_YTX = "smartkind.intent.action.ytx";
	
	public static final String INTENT_ACTION_JPUSH_TYPE = "smartkind.intent.action.jpush_type";
	
	public static final String YTX_TYPE = "YTX_type";
	
	public static final String JPUSH_TYPE = "JPush_type";
	
	public static final String JSON_TEXT = "json_text";
	
	public static final String CHECK_ON_URL = "picUrl";
	
	public static final String CHECK_ON_TIME = "time";
	
	public static final String CHECK_ON_PERSON = "person";
	
	public static final String CHECK_ON_SIGN = "sign";
	
	public static final String CHECK_ON_STUID= "stuid";
	
	public static final String CHECK_ON_LISTS = "Pic_list";
	
	public static final String STU_LISTS = "stud_list";
	
	public static final String CAMERA_ID = "cameraid";

	public static final String USER_PHONE = "phone_num";
	
	public static final String USER_PARAMETER = "parameter";
	
	public static final String CLASS_LISTS = "class_list";
	
	public static final String VOIP_LIST = "voip_list";
	
	public static final String VOIP_CLASS = "class";
	
	public static final String USER_COOKIES = "cookies";
	
	public static final String GRADE_ID = "gradeId";
	
	public static final String GRADE_ID_LIST = "grade_id_list";
	
	public static final String GRADE_NAME_LIST = "student_grade_list";
	
	public static final String EXTRA_CAMERA_INFO  = "EXTRA_CAMERA_INFO";
	
	/**
	 * Uppercase ID is a different key from the lowercase id in STU_ID, since string keys are
	 * case-sensitive.
	 */
	public static final String LIMIT_CAMERA_ID  = "ID";
	
	public static final String EXTRA_CAMERA_TAG = "limitVideoInfo";
	
	public static final String USER_ACCOUNT = "account";
	
}
