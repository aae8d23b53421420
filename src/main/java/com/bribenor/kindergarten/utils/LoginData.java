/*
 * Holds one stored login: phone number, password, a user type string matching one of the declared
 * codes, and a fourth value that getTitle returns from the cookie field. SmartKindSharedPreference
 * saves and restores that value under its title key.
 */
package com.bribenor.kindergarten.utils;

public class LoginData {
    public static final String USER_TYPE_TEACHER = "T";
    public static final String USER_TYPE_PARENT = "P";
    public static final String USER_TYPE_HEADER = "S";
    public static final String USER_TYPE_PARENT_AND_TEACHER = "P&T";

    private String phoneNum;
    private String password;
    private String type;
    private String cookie;

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPassword() {
        return password;
    }

    public String getTitle() {
        return cookie;
    }

    public LoginData(String phoneNum, String password, String type, String cookie) {
        this.phoneNum = phoneNum;
        this.password = password;
        this.type = type;
        this.cookie = cookie;
    }

    public String getType() {
        return type;
    }

}
