/*
 * Sends a LOGOUT request carrying one user code under the user_code key. Unlike the other commands
 * here it registers no result type and has no getter, so a caller can only check whether the run
 * succeeded.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bribenor.kindergarten.utils.command.Command;

public class LogoutCommand extends Command {

    public LogoutCommand(String userCode) {
        super("LOGOUT", new RequestInfo(userCode));
    }

    public static class RequestInfo {

        @Expose
        @SerializedName("user_code")
        private String userCode;

        /**
         * Creates a new <tt>RequestInfo</tt> instance.
         *
         * @param userCode the user code
         */
        public RequestInfo(String userCode) {
            this.userCode = userCode;
        }
    }

}
