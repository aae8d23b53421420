/*
 * Builds the REQUEST_ENTRUST_LEAVE command. The constructor wraps the phone number, reason, date
 * range, leave type and student name in a request object whose fields carry Gson JSON keys. It
 * also registers the generic result type, so the reply is read as a wrapper holding an id. After
 * the command runs, getId returns that id, or null if the run did not succeed.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

/**
 * 请求代接学生命令类
 */
public class RequestEntrustLeaveCommand extends Command {
	public RequestEntrustLeaveCommand(String phoneNum, String content, String dateRange, String requestType, String studentName) {
		super("REQUEST_ENTRUST_LEAVE", new RequestEntrustLeaveInfo(phoneNum, content, dateRange, requestType, studentName));
		// The anonymous TypeToken subclass keeps the full generic type
		// CommandResultWrapper<RequestEntrustLeaveResultDataWrapper>, which a plain class literal
		// would lose through erasure.
		super.setParameterizedResultType(new TypeToken<CommandResultWrapper<RequestEntrustLeaveResultDataWrapper>>() {
		}.getType());
	}
	
	public String getId(){
		// The cast uses the wrapper type named in the constructor's TypeToken, and it is only
		// reached when isRunSuccess is true.
		return this.isRunSuccess()? ((RequestEntrustLeaveResultDataWrapper)super.getResultData()).id:null;
	}
	
	public static class RequestEntrustLeaveResultInfo {
		@Expose
		public int id;
		
		@Override
		public String toString() {
			return "{" + id + "}";
		}
	}

	public static class RequestEntrustLeaveResultDataWrapper {
		@Expose
		@SerializedName("id")
		public String id;//申请请假事件id
	}

	public static class RequestEntrustLeaveInfo {
		public RequestEntrustLeaveInfo(String phoneNum, String content, String dateRange, String requestType, String studentName) {
			this.phoneNum = phoneNum;
			this.content = content;
			this.dateRange = dateRange;
			this.requestType = requestType;
			this.studentName = studentName;
		}

		@Expose
		@SerializedName("phone_num")
		private String phoneNum;
		@Expose
		@SerializedName("content")
		private String content;// 请假理由
		@Expose
		@SerializedName("date_range")
		private String dateRange;// 请假日期
		@Expose
		@SerializedName("type")
		private String requestType;// 请假类型
		@Expose
		@SerializedName("student")
		private String studentName;
		
	}
}
