/*
 * Requests the announcement list for a phone number and exposes the parsed entries. The
 * constructor wraps the phone number and maxTimestamp in RequestInfo, which sends the timestamp
 * under the version_stamp key, and registers CommandResultWrapper<ResponseDataWrapper> as the
 * reply type. getAnnounceList later casts the superclass result data back to ResponseDataWrapper,
 * so the registered type and that cast must stay in step.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

import java.util.List;

public class GetAnnounceListCommand extends Command {

    public GetAnnounceListCommand(String phoneNum, long maxTimestamp) {
        super("GET_ANNOUNCE_LIST", new RequestInfo(phoneNum, maxTimestamp));
        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<ResponseDataWrapper>>() {
                }.getType());
    }

    /**
     * Returns the list of announce information .
     */
    public List<AnnounceInfo> getAnnounceList() {
        // On a failed run this returns null; a successful reply without an announce_list key also
        // gives null, so null alone does not show which case happened.
        if (isRunSuccess()) {
            ResponseDataWrapper dataWrapper = (ResponseDataWrapper) super.getResultData();
            return dataWrapper.announceList;
        }
        return null;
    }

    public static class AnnounceInfo {

        public int id;

        @Expose
        @SerializedName("id")
        public int uid;

        @Expose
        public String title;

        @Expose
        public String date;

        @Expose
        public String status;

        @Expose
        public String location;

        /**
         * Kept as a String here, while the request sends its version stamp as a long.
         */
        @Expose
        public String timestamp;

        @Override
        public String toString() {
            return "{" + title + "} {" + status + "} {" + date + "} {" + location + "} {" + timestamp + "}";
        }
    }


    public static class ResponseDataWrapper {

        @Expose
        @SerializedName("announce_list")
        public List<AnnounceInfo> announceList;
    }

    public static class RequestInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        @Expose
        @SerializedName("version_stamp")
        long maxTimestamp;

        /**
         * Creates a new <tt>RequestInfo</tt> instance.
         *
         * @param phoneNum the login mobile phone number
         */
        public RequestInfo(String phoneNum, long maxTimestamp) {
            this.phoneNum = phoneNum;
            this.maxTimestamp = maxTimestamp;
        }
    }
}
