/*
 * Carries an internal numeric code, a message and the underlying exception for failures that
 * happen while a command is executed.
 */
package com.bribenor.kindergarten.utils.command;

public class CommandExecutorException extends Exception {

	private static final long serialVersionUID = 7823025362411540120L;
	
	private int code;
	
	private String msg;
	
	private Exception ex;
	
	// internal error code used for CommandExecutorException 
	public static final int MSG_CODE_NETWORK_UNREACHABLE = 0;
	public static final int MSG_CODE_IO_EEROR  = 1;
	public static final int MSG_CODE_FAILED_TO_ENCODE_DATA =2;
	public static final int MSG_CODE_FAILED_TO_GET_NEW_SESSION_COOKIES = 1;
	public static final int MSG_CODE_RETUNR_DATA_INVALID = 3;
	public static final int MSG_CODE_SERVER_RETURN_ERROR = 4;
	public static final int MSG_CODE_SESSION_USER_NOT_LOGIN =5;
	
	public int getCode() {
		return code;
	}
	
	public Exception getException() {
		return ex;
	}
	
	/**
	 * Overrides Throwable.getMessage to return the stored msg. The cause is kept in ex and is not
	 * passed to the superclass, so getCause returns null.
	 */
	public String getMessage() {
		return msg;
	}
	
	public CommandExecutorException(int code, String msg, Exception ex) {
		this.code = code;
		this.msg = msg;
		this.ex = ex;
	}
}
