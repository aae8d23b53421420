/*
 * Builds the UNBIND_CARD command, sending the student name under the key student_name. It
 * registers a result wrapper with no fields, so the reply yields no data beyond the outcome of the
 * call.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

/**
 * 解除绑定卡片 命令
 */
public class UnbindCardCommand extends Command {
	public UnbindCardCommand(String studentName) {
		super("UNBIND_CARD", new RequestInfo(studentName));
		super.setParameterizedResultType(new TypeToken<CommandResultWrapper<BindCardResultDataWrapper>>() {
		}.getType());
	}
	
	public static class BindCardResultDataWrapper {
	}
	
	public static class RequestInfo {
		public RequestInfo(String studentName) {
			this.studentName = studentName;
		}
		
		@Expose
		@SerializedName("student_name")
		private String studentName;
	}
	
}
