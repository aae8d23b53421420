/*
 * Builds the UNREGISTER command from a phone number and a password, and registers a result wrapper
 * with no fields for the reply.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

/**
 * 注销命令
 */
public class UnregisterCommand extends Command {

	public UnregisterCommand(String phoneNum, String password) {
		super("UNREGISTER", new RequestInfo(phoneNum, password));
		super.setParameterizedResultType(new TypeToken<CommandResultWrapper<UnregisterResultDataWrapper>>() {
		}.getType());
	}

	public static class UnregisterResultDataWrapper {
	}

	public static class RequestInfo {
		public RequestInfo(String phoneNum, String password) {
			this.phoneNum = phoneNum;
			this.password = password;
		}

		@Expose
		@SerializedName("phone_num")
		private String phoneNum;
		@Expose
		private String password;
	}
}
