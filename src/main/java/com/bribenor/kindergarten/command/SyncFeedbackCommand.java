/*
 * Builds the SYNC_FEEDBACK command from a phone number and a push timestamp, sent under the keys
 * phone_num and push_timestamp. The registered result wrapper declares no fields, so no reply data
 * is mapped onto it.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

/**
 * 同步反馈信息命令
 */
public class SyncFeedbackCommand extends Command {
	public SyncFeedbackCommand(String phoneNum, String timestamp) {
		super("SYNC_FEEDBACK", new SyncFeedbackInfo(phoneNum, timestamp));
		super.setParameterizedResultType(new TypeToken<CommandResultWrapper<SyncFeedbackDataWrapper>>() {
		}.getType());
	}
	
	public static class SyncFeedbackDataWrapper {
	}
	
	public static class SyncFeedbackInfo {
		/**
		 * The timestamp is passed through as a string, unchanged; nothing here parses or checks
		 * it.
		 */
		public SyncFeedbackInfo(String phoneNum, String pushTimestamp) {
			super();
			this.phoneNum = phoneNum;
			this.pushTimestamp = pushTimestamp;
		}
		
		@Expose
		@SerializedName("phone_num")
		private String phoneNum;
		@Expose
		@SerializedName("push_timestamp")
		private String pushTimestamp;
	}
	
}
