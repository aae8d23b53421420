/*
 * Fetches attendance records for a phone number, sending maxTimestamp under the version_stamp key.
 * The constructor registers CommandResultWrapper<ResponseDataWrapper>, and getRecordList casts the
 * superclass result to that same ResponseDataWrapper after checking isRunSuccess. Each
 * AttendRecordInfo is filled by Gson from one element of attend_record_list, with JSON keys mapped
 * to Java names through @SerializedName.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

import java.util.List;

public class GetAttendRecordListCommand extends Command {

    public GetAttendRecordListCommand(String phoneNum, long maxTimestamp) {
        super("GET_ATTENDANCE_RECORD", new RequestInfo(phoneNum, maxTimestamp));
        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<ResponseDataWrapper>>() {
                }.getType());
    }

    /**
     * Returns the list of information .
     */
    public List<AttendRecordInfo> getRecordList() {
        // null when the run failed; a reply without attend_record_list also yields null.
        if (isRunSuccess()) {
            ResponseDataWrapper dataWrapper = (ResponseDataWrapper) super.getResultData();
            return dataWrapper.recordList;
        }
        return null;
    }

    public static class AttendRecordInfo {

        /**
         * Direction codes, "I" for entry and "O" for exit; compare them with eventType, which Gson
         * fills from the checkin_type key.
         */
        public static final String DIRECTION_ENTRY = "I";

        public static final String DIRECTION_EXIT = "O";

        public int id;

        @Expose
        @SerializedName("id")
        public int uid;

        @Expose
        @SerializedName("card_id")
        public String cardId;

        @Expose
        @SerializedName("checkin_time")
        public String checkinTime;

        /**
         * The Java name differs from the JSON key checkin_type, so renaming this field does not
         * change the wire format while the annotation stays.
         */
        @Expose
        @SerializedName("checkin_type")
        public String eventType;

        @Expose
        @SerializedName("phone_num")
        public String phoneNum;

        @Expose
        public String timestamp;

        @Override
        public String toString() {
            // Shows uid rather than the local id, so the logged value is the server's identifier.
            return "{" + cardId + "} {" + uid + "} {" + checkinTime + "} {"
                    + eventType + "} {" + phoneNum + "} {" + timestamp + "}";
        }
    }


    public static class ResponseDataWrapper {

        @Expose
        @SerializedName("attend_record_list")
        public List<AttendRecordInfo> recordList;
    }

    public static class RequestInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        /**
         * Package-private but exposed, so it is still written as version_stamp.
         */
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
