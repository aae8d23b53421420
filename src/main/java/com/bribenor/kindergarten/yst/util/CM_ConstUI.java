/*
 * Default login field values and the prompt texts shown when the user name, password, server
 * address or port is left empty.
 */
package com.bribenor.kindergarten.yst.util;

public class CM_ConstUI {
	public static final String LOGIN_IP = "camera.example";
	public static final String LOGIN_PORT = "6666";
	public static final String LOGIN_NAME = "demo_user";
	public static final String LOGIN_PWD_STRING = "";

	public static final String USER_NULL = "请输入用户名";
	public static final String PASSWORD_NULL = "请输入登录密码";
	public static final String IP_NULL = "请输入服务器地址";
	public static final String PORT_NULL = "请输入服务器端口";

}
