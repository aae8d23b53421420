/*
 * Fetches entrust and leave entries for a phone number, sending a version stamp alongside it. The
 * constructor builds GetEntrustLeaveListInfo from both arguments and registers
 * CommandResultWrapper<DataWrapper>; getEntrustLeaveList casts the superclass result to
 * DataWrapper after isRunSuccess. Each EntrustLeaveInfo carries its own versionStamp, which is the
 * value ConfirmReadEntrustLeaveCommand takes together with the entry's uid. Type, parent and
 * status are single-letter codes defined as constants in EntrustLeaveInfo.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

import java.util.List;

public class GetEntrustLeaveListCommand extends Command {

    public GetEntrustLeaveListCommand(String phoneNum, long versionStamp) {
        // The command name and request class differ in style from the others; the request carries
        // phone_num and version_stamp.
        super("GET_ENTRUST_LEAVE_LIST_REQUEST", new GetEntrustLeaveListInfo(phoneNum, versionStamp));
        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<DataWrapper>>() {
                }.getType());
    }

    /**
     * Returns the list of entrust leave information .
     */
    public List<EntrustLeaveInfo> getEntrustLeaveList() {
        // null on a failed run and when entrust_leave_list is absent from the reply.
        if (isRunSuccess()) {
            DataWrapper dataWrapper = (DataWrapper) super.getResultData();
            return dataWrapper.list;
        }
        return null;
    }

    public static class EntrustLeaveInfo {

        /**
         * Type codes for the type field: "E" entrust, "L" leave.
         */
        public static String TYPE_ENTRUST = "E";

        public static String TYPE_LEAVE = "L";

        /**
         * Parent codes, "D" for dad and "M" for mum.
         */
        public static String PARENT_CODE_DAD = "D";

        public static String PARENT_CODE_MUM = "M";

        /**
         * Status codes for the status field: "S" sent and "C" read.
         */
        public static String STATUS_SENT = "S";

        public static String STATUS_READ = "C";

        public int id;

        @Expose
        @SerializedName("id")
        public int uid;

        @Expose
        @SerializedName("type")
        public String type;

        @Expose
        public String student;

        @Expose
        @SerializedName("request_parent")
        public String requestParent;

        @Expose
        @SerializedName("date_range")
        public String dateRange;

        @Expose
        public String content;

        @Expose
        @SerializedName("status")
        public String status;

        @Expose
        @SerializedName("request_time")
        public String requestTime;

        @Expose
        @SerializedName("confirm_time")
        public String confirmTime;

        /**
         * Passed with uid to ConfirmReadEntrustLeaveCommand when marking this entry as read.
         */
        @Expose
        @SerializedName("version_stamp")
        public long versionStamp;

        @Override
        public String toString() {
            // Logs only uid, type, student and content; dates, status and version stamp are left
            // out.
            return "{" + uid + "} {" + type + "} {" + student + "} {" + content + "}";
        }
    }

    public static class DataWrapper {

        @Expose
        @SerializedName("entrust_leave_list")
        public List<EntrustLeaveInfo> list;
    }

    public static class GetEntrustLeaveListInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        @Expose
        @SerializedName("version_stamp")
        private long versionStamp;

        /**
         * Creates a new <tt>GetEntrustLeaveListInfo</tt> instance.
         *
         * @param phoneNum the login mobile phone number
         */
        public GetEntrustLeaveListInfo(String phoneNum, long versionStamp) {
            this.phoneNum = phoneNum;
            this.versionStamp = versionStamp;
        }
    }

}
