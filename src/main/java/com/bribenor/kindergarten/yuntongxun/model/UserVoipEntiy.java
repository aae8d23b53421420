package com.bribenor.kindergarten.yuntongxun.model;

/**
 * The user's chat account, as the login answer gives it (voip_list): account, password and the
 * name shown for the user.
 */
public class UserVoipEntiy {
    public String voip;
    public String voippw;
    public String nickname;
}
