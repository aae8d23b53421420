/*
 * Sends CONFIRM_READ_ENTRUST_LEAVE with a phone number, an entry id and a version stamp. The
 * constructor builds ConfirmReadEntrustLeaveInfo itself from its three arguments, so callers never
 * create the request object. The registered result type is the empty
 * ConfirmReadEntrustLeaveResultInfo, and no getter reads a reply.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

public class ConfirmReadEntrustLeaveCommand extends Command {
    public ConfirmReadEntrustLeaveCommand(String phoneNum, int id, long versionStamp) {
        super("CONFIRM_READ_ENTRUST_LEAVE", new ConfirmReadEntrustLeaveInfo(phoneNum, id, versionStamp));
        super.setParameterizedResultType(new TypeToken<CommandResultWrapper<ConfirmReadEntrustLeaveResultInfo>>() {
        }.getType());
    }

    public static class ConfirmReadEntrustLeaveInfo {
        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        @Expose
        @SerializedName("id")
        private int id;

        /**
         * A long, the same type as EntrustLeaveInfo.versionStamp in GetEntrustLeaveListCommand, so
         * a value read from that list can be passed straight in.
         */
        @Expose
        @SerializedName("version_stamp")
        private long versionStamp;

        public ConfirmReadEntrustLeaveInfo(String phoneNum, int id, long versionStamp) {
            this.phoneNum = phoneNum;
            this.id = id;
            this.versionStamp = versionStamp;
        }
    }

    public static class RequestEntrustLeaveResultDataWrapper {
        @Expose
        @SerializedName("id")
        public String id;
    }

    /**
     * No fields: after parsing there is nothing to read, so a caller can only check whether the
     * run succeeded.
     */
    public static class ConfirmReadEntrustLeaveResultInfo {

    }
}
