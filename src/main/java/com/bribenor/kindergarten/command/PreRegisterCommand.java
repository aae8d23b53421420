package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

public class PreRegisterCommand extends Command {

    /**
     * Sends the phone number and verification code. The reply gives back a title and a type.
     */
    public PreRegisterCommand(String phoneNum, String verifCode) {
        super("PRE_REGISTER", new PreRegisterInfo(phoneNum, verifCode));
        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<PreRegisterDataWrapper>>() {
                }.getType());
    }

    /**
     * The verification code goes out under the key "verif_code".
     */
    public static class PreRegisterInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        @Expose
        @SerializedName("verif_code")
        private String verifCode;

        /**
         * Creates a new <tt>PreRegisterInfo</tt> instance.
         *
         * @param phoneNum the mobile phone number
         * @param verifCode the verification code
         */
        public PreRegisterInfo(String phoneNum, String verifCode) {
            this.phoneNum = phoneNum;
            this.verifCode = verifCode;
        }
    }

    public static class PreRegisterDataWrapper {

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("type")
        public String type;
    }

    /**
     * Returns the title of this user.
     *
     * @return the title of this user
     */
    public String getTitle() {
        // Returns null when the run failed.
        if (isRunSuccess()) {
            // This cast must match the TypeToken given in the constructor.
            PreRegisterDataWrapper resultData = (PreRegisterDataWrapper) super.getResultData();
            return resultData.title;
        }
        return null;
    }

    /**
     * Returns the type of this user.
     *
     * @return the type of this user
     */
    public String getType() {
        if (isRunSuccess()) {
            PreRegisterDataWrapper resultData = (PreRegisterDataWrapper) super.getResultData();
            return resultData.type;
        }
        return null;
    }


}
