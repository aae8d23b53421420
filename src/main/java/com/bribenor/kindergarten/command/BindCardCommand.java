/*
 * Sends a BIND_CARD request whose body is a caller-built RequestInfo holding a student name, card
 * serial code and card phone number, each written by Gson under the snake_case key given in
 * @SerializedName.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

/**
 * 绑定卡片命令
 */

public class BindCardCommand extends Command {

    public BindCardCommand(RequestInfo mInfo) {
        super("BIND_CARD", mInfo);
        // The anonymous TypeToken subclass keeps the generic argument of
        // CommandResultWrapper<ResponseDataWrapper> at runtime, which type erasure would otherwise
        // drop before Gson sees it.
        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<ResponseDataWrapper>>() {
                }.getType());
    }

    public static class RequestInfo {

        @Expose
        @SerializedName("student_name")
        public String studentName;

        @Expose
        @SerializedName("card_serial_code")
        public String cardSerialCode;

        @Expose
        @SerializedName("card_phone_num")
        public String cardPhoneNum;


        public RequestInfo(String studentName, String cardSerialCode, String cardPhoneNum) {
            this.studentName = studentName;
            this.cardSerialCode = cardSerialCode;
            this.cardPhoneNum = cardPhoneNum;
        }
    }

    /**
     * Empty, so a successful reply leaves no fields to read; only success or failure of the run
     * carries meaning.
     */
    public static class ResponseDataWrapper {
    }

}
