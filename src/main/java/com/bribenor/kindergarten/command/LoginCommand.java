/*
 * Sends LOGIN with a phone number and password and reads back a user type and title. The
 * constructor builds LoginInfo from both arguments and registers
 * CommandResultWrapper<ResultDataWrapper>; both getters check isRunSuccess before casting the
 * superclass result to ResultDataWrapper.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

public class LoginCommand extends Command {

	/**
	 * Creates a new <tt>LoginCommand</tt> instance.
	 */
	public LoginCommand(String phoneNum, String password) {
		super("LOGIN", new LoginInfo(phoneNum, password));
		super.setParameterizedResultType(new TypeToken<CommandResultWrapper<ResultDataWrapper>>() {}.getType());
	}

    public static class LoginInfo {

		@Expose
		@SerializedName("phone_num")
		private String phoneNum;

		@Expose
		private String password;

		/**
		 * Creates a new <tt>LoginInfo</tt> instance.
		 * 
		 * @param phoneNum the login mobile phone number
		 * @param password the login password
		 */
		public LoginInfo(String phoneNum, String password) {
			this.phoneNum = phoneNum;
			this.password = password;
		}
	}
	
	public static class ResultDataWrapper {
		
		@Expose
		@SerializedName("user_type")
		public String userType;

		@Expose
		@SerializedName("title")
		public String title;
	}

    /**
     * null on a failed run, and also when the reply lacks user_type.
     */
    public String getUserType() {
        if (isRunSuccess()) {
        	ResultDataWrapper resultData = (ResultDataWrapper) super.getResultData();
            return resultData.userType;
        }
        return null;
    }
    
    /**
     * Reads the title key; null on failure or when the key is missing.
     */
    public String getUserTitle() {
        if (isRunSuccess()) {
        	ResultDataWrapper resultData = (ResultDataWrapper) super.getResultData();
            return resultData.title;
        }
        return null;
    }

}
