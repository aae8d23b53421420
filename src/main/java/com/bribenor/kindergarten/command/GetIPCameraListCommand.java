/*
 * Holds IP camera details in IPCameraInfo, a value class nested in GetIPCameraListCommand, which,
 * unlike the other command classes, extends nothing and sends no request. Fields are private and
 * set only through the two constructors, with a getter for reading each.
 */
package com.bribenor.kindergarten.command;

public class GetIPCameraListCommand {

    public static class IPCameraInfo {
        private int grade;
        private int clazz;
        private String name;
        private String userName;
        private String password;
        private String school;
        private String desc;

        public String getSchool() {
            return school;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Sets every field but desc; grade and clazz are ints, so 0 is a possible value here.
         */
        public IPCameraInfo(String school, String name, int grade, int clazz, String userName, String password) {
            this.name = name;
            this.grade = grade;
            this.clazz = clazz;
            this.userName = userName;
            this.password = password;
            this.school = school;
        }

        /**
         * Leaves school null and grade and clazz at 0, so a caller cannot tell an unset grade from
         * a real grade 0.
         */
        public IPCameraInfo(String name, String userName, String password) {
            this.name = name;
            this.userName = userName;
            this.password = password;
        }


        public String getName() {
            return name;
        }

        public int getGrade() {
            return grade;
        }

        public int getClazz() {
            return clazz;
        }

        public String getUserName() {
            return userName;
        }

        public String getPassword() {
            return password;
        }
    }
}
