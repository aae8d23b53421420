/*
 * Fetches curriculum and food entries for a phone number and returns the parsed list. The
 * constructor wraps the phone number in RequestInfo and registers
 * CommandResultWrapper<ResponseDataWrapper>; getInfoList casts the superclass result back to that
 * wrapper once isRunSuccess is true. Each CurriculumFoodInfo is read from one element of
 * curriculum_food_list, holding school, grade, class, publish time, location and timestamp.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

import java.util.List;

public class GetCurriculumFoodListCommand extends Command {

    /**
     * Unlike the announcement and attendance commands, no version stamp is sent, only the phone
     * number.
     */
    public GetCurriculumFoodListCommand(String phoneNum) {
        super("GET_CURRICULUM_FOOD_LIST", new RequestInfo(phoneNum));
        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<ResponseDataWrapper>>() {
                }.getType());
    }

    /**
     * Returns the list of curriculum food information .
     */
    public List<CurriculumFoodInfo> getInfoList() {
        // null on a failed run and also when the reply lacks curriculum_food_list, so callers must
        // handle null before iterating.
        if (isRunSuccess()) {
            ResponseDataWrapper dataWrapper = (ResponseDataWrapper) super.getResultData();
            return dataWrapper.infoList;
        }
        return null;
    }

    public static class CurriculumFoodInfo {

        public int id;

        @Expose
        @SerializedName("id")
        public int uid;

        @Expose
        public String school;

        /**
         * Parsed as int, so a missing grade_num or class_num leaves 0 rather than null.
         */
        @Expose
        @SerializedName("grade_num")
        public int gradeNum;

        @Expose
        @SerializedName("class_num")
        public int classNum;

        @Expose
        @SerializedName("publish_time")
        public String publishTime;

        @Expose
        public String location;

        /**
         * A long here, while the announcement and attendance records keep timestamp as a String.
         */
        @Expose
        public long timestamp;

        @Override
        public String toString() {
            return "{" + school + "} {" + gradeNum + "} {" + classNum + "} {" + publishTime + "} {" + location + "} {" + timestamp + "}";
        }

    }


    public static class ResponseDataWrapper {

        @Expose
        @SerializedName("curriculum_food_list")
        public List<CurriculumFoodInfo> infoList;
    }

    public static class RequestInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        /**
         * Creates a new <tt>RequestInfo</tt> instance.
         *
         * @param phoneNum the login mobile phone number
         */
        public RequestInfo(String phoneNum) {
            this.phoneNum = phoneNum;
        }
    }

}
