/*
 * Asks the server for upgrade details for a phone number and reads back a version code and a
 * download URL. Each getter checks isRunSuccess before casting the superclass result to
 * ResultDataWrapper, the type registered in the constructor.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

public class GetAppUpgradeInfoCommand extends Command {

    public GetAppUpgradeInfoCommand(String phoneNum) {
        super("GET_APP_UPGRADE_INFO", new RequestInfo(phoneNum));

        super.setParameterizedResultType(
        		new TypeToken<CommandResultWrapper<ResultDataWrapper>>() {}.getType());
    }
    
    public static class RequestInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;
        
        public RequestInfo(String phoneNum) {
            this.phoneNum = phoneNum;
        }
        
    }

    public static class ResultDataWrapper {
        
        @Expose
        @SerializedName("version_code")
        public int versionCode;
        
        @Expose
        @SerializedName("file_url")
        public String fileUrl;

    }

    public String getFileUrl() {
        if (isRunSuccess()) {
            ResultDataWrapper resultData = (ResultDataWrapper) super.getResultData();
            return resultData.fileUrl;
        }
        // null both when the run failed and when the reply had no file_url key.
        return null;
    }
    
    public int getVersionCode() {
        if (isRunSuccess()) {
            ResultDataWrapper resultData = (ResultDataWrapper) super.getResultData();
            return resultData.versionCode;
        }
        // -1 marks a failed run; for example, with an installed version code of 3, the check -1 >
        // 3 is false, so a failure never looks like a newer version.
        return -1;
    }
    
}
