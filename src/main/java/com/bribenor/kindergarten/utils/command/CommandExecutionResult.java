package com.bribenor.kindergarten.utils.command;

import com.google.gson.annotations.Expose;

/**
 * The "result" object of a command response: the result code, its reason and the command's data.
 */
public class CommandExecutionResult<T> {
	@Expose
	private String code;

	@Expose
	private String reason;

	@Expose
	private T data;

	public String getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}

	public T getData() {
		return data;
	}
}
