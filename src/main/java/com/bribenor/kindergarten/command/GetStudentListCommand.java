/*
 * Fetches the students linked to a phone number and returns them as StudentInfo entries. The
 * constructor wraps the phone number in GetStudentListInfo and registers
 * CommandResultWrapper<GetStudentListDataWrapper>; getStudentList casts the superclass result to
 * that wrapper only after isRunSuccess. Entries are read from the stud_list key.
 */
package com.bribenor.kindergarten.command;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.bribenor.kindergarten.utils.command.Command;
import com.bribenor.kindergarten.utils.command.CommandResultWrapper;

import java.util.List;

public class GetStudentListCommand extends Command {

    public GetStudentListCommand(String phoneNum) {
        super("GET_STUDENT_LIST", new GetStudentListInfo(phoneNum));

        super.setParameterizedResultType(
                new TypeToken<CommandResultWrapper<GetStudentListDataWrapper>>() {
                }.getType());
    }

    /**
     * Returns the list of student information.
     */
    public List<StudentInfo> getStudentList() {
        // null on a failed run and when the reply has no stud_list key.
        if (isRunSuccess()) {
            GetStudentListDataWrapper dataWrapper = (GetStudentListDataWrapper) super.getResultData();
            return dataWrapper.studentList;
        }
        return null;
    }

    public static class StudentInfo {

        public int id;

        @Expose
        public String name;

        @Expose
        @SerializedName("class")
        public int clazz;

        @Expose
        public int grade;

        @Expose
        public String school;

        @Override
        public String toString() {
            return "{" + name + "} {" + grade + "} {" + clazz + "} {" + school + "}";
        }
    }

    public static class GetStudentListDataWrapper {

        @Expose
        @SerializedName("stud_list")
        public List<StudentInfo> studentList;
    }

    public static class GetStudentListInfo {

        @Expose
        @SerializedName("phone_num")
        private String phoneNum;

        /**
         * Creates a new <tt>GetStudentListInfo</tt> instance.
         *
         * @param phoneNum the login mobile phone number
         */
        public GetStudentListInfo(String phoneNum) {
            this.phoneNum = phoneNum;
        }
    }

}
