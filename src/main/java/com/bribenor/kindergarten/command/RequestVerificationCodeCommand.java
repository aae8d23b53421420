/*
 * Builds the REQUEST_VERIFICATION_CODE command, whose request object carries only the phone number
 * under the JSON key phone_num; unlike the other commands here, it registers no parameterized
 * result type.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bribenor.kindergarten.utils.command.Command;

/**
 * 验证码请求命令
 */
public class RequestVerificationCodeCommand extends Command {
	public RequestVerificationCodeCommand(String phoneNum) {
		super("REQUEST_VERIFICATION_CODE", new RequestInfo(phoneNum));
	}
	
	public static class RequestInfo {
		public RequestInfo(String phoneNum) {
			this.phoneNum = phoneNum;
		}
		
		@Expose
		@SerializedName("phone_num")
		private String phoneNum;
	}
}
