package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

/**
 * Asks for the status of one phone number. The reply's "status_code" is meant to match one of the
 * codes below.
 */
public class GetPhoneStatusCommand extends Command {

    /** The status code for an phone number not found in the system */
    public static final String PHONE_NOT_EXIST_IN_SYS = "NE";

    /** The status code for a registered phone number */
    public static final String PHONE_ALREADY_REGISTERED = "AR";

    /** The status code for a non-registered phone number */
    public static final String PHONE_NOT_REGISTERED = "NR";

    /** The status code for a phone number format error */
    public static final String PHONE_NOT_FORMAT_ERROR = "FE";

    /**
     * Sends only the number, as "phone_num".
     */
    public GetPhoneStatusCommand(String phoneNum) {
        super("GET_PHONE_STATUS", new GetPhoneStatusInfo(phoneNum));
        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<GetPhoneStatusCodeResultDataWrapper>>() {
                }.getType());
    }

    public static class GetPhoneStatusInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        /**
         * Creates a new <tt>GetPhoneStatusInfo</tt> instance.
         *
         * @param phoneNum the mobile phone number
         */
        public GetPhoneStatusInfo(String phoneNum) {
            this.phoneNum = phoneNum;
        }

        /**
         * Returns the mobile phone number.
         *
         * @return the mobile phone number
         */
        public String getMobileNum() {
            // getMobileNum returns the field named phoneNum. The getter and the field have
            // different names.
            return this.phoneNum;
        }
    }

    public static class GetPhoneStatusCodeResultDataWrapper {

        /**
         * A two-letter String. Compare it with the PHONE_* constants using equals, not ==.
         */
        @Expose
        @SerializedName("status_code")
        public String statusCode;
    }

    /**
     * Returns the status code of the mobile phone, one of the <tt>PHONE_*</tt> constants,
     * or null if the command did not run successfully.
     */
    public String getStatusCode() {
        if (isRunSuccess()) {
            // This cast must match the TypeToken given in the constructor.
            GetPhoneStatusCodeResultDataWrapper resultData = (GetPhoneStatusCodeResultDataWrapper) super.getResultData();
            return resultData.statusCode;
        }
        return null;
    }

}
