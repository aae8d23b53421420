/*
 * Sends REGISTER with a phone number, device information and password, and registers
 * CommandResultWrapper<RegisterResultDataWrapper> as the reply type, whose only field is
 * user_code. No getter is defined in this class, so any reading of the user code happens outside
 * it.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

public class RegisterCommand extends Command {

	public RegisterCommand(String phoneNum, String deviceInformation, String password) {
		super("REGISTER", new RegisterInfo(phoneNum, deviceInformation, password));
		super.setParameterizedResultType(new TypeToken<CommandResultWrapper<RegisterResultDataWrapper>>() {}.getType());
	}

	public static class RegisterInfo {

		@Expose
		@SerializedName("phone_num")
		private String phoneNum;

		/**
		 * The Java name deviceInformation is written under the shorter key device_info.
		 */
		@Expose
		@SerializedName("device_info")
		private String deviceInformation;

		@Expose
		private String password;

		/**
		 * Creates a new <tt>RegisterInfo</tt> instance.
		 * 
		 * @param phoneNum the mobile phone number
		 * @param deviceInformation the device information
		 * @param password the password
		 */
		public RegisterInfo(String phoneNum, String deviceInformation, String password) {
			this.phoneNum = phoneNum;
			this.deviceInformation = deviceInformation;
			this.password = password;
		}
	}

	/**
	 * user_code is the same key LogoutCommand sends in its request.
	 */
	public static class RegisterResultDataWrapper {

		@Expose
		@SerializedName("user_code")
		public String userCode;
	}

}
