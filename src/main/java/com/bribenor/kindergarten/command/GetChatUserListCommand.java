/*
 * Fetches the chat user list for a phone number and returns the parsed ChatUserInfo entries. The
 * constructor wraps the phone number in ReqeustInfo and registers
 * CommandResultWrapper<ResponseDataWrapper>; getUserChatList casts the superclass result back to
 * that wrapper only after isRunSuccess is true. Each entry carries a name, a user id and a type
 * code.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

import java.util.List;

public class GetChatUserListCommand extends Command {

    public GetChatUserListCommand(String phoneNum) {
        super("GET_CHAT_UESR_LIST", new ReqeustInfo(phoneNum));
        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<ResponseDataWrapper>>() {
                }.getType());
    }

    /**
     * Returns the list of chat user information .
     */
    public List<ChatUserInfo> getUserChatList() {
        // Returns null on a failed run, and also when a successful reply has no user_list key.
        if (isRunSuccess()) {
            ResponseDataWrapper dataWrapper = (ResponseDataWrapper) super.getResultData();
            return dataWrapper.userList;
        }
        return null;
    }

    public static class ChatUserInfo {

        /**
         * Type codes for ChatUserInfo.type: "P" parent, "T" teacher, "C" class group and "H"
         * homework group.
         */
        public static String USER_TYPE_PARENT = "P";

        public static String USER_TYPE_TEACHER = "T";

        public static String USER_TYPE_CLASS_GROUP = "C";

        public static String USER_TYPE_HOMEWORK_GROUP = "H";

        @Expose
        public String name;

        @Expose
        @SerializedName("user_id")
        public String userId;

        @Expose
        @SerializedName("type")
        public String type;

        @Override
        public String toString() {
            // Braces around each value keep empty or null fields visible in logs, for example
            // {null}.
            return "{" + name + "} {" + userId + "} {" + type + "}";
        }
    }


    public static class ResponseDataWrapper {

        @Expose
        @SerializedName("user_list")
        public List<ChatUserInfo> userList;
    }

    /**
     * Serialized as one phone_num entry; the command builds it internally from the constructor
     * argument.
     */
    public static class ReqeustInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        /**
         * Creates a new <tt>ReqeustInfo</tt> instance.
         *
         * @param phoneNum the login mobile phone number
         */
        public ReqeustInfo(String phoneNum) {
            this.phoneNum = phoneNum;
        }

    }
}
