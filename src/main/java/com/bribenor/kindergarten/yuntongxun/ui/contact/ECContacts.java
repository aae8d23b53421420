package com.bribenor.kindergarten.yuntongxun.ui.contact;

/**
 * A chat contact: the chat account (contact id) and the name shown for it.
 */
public class ECContacts {
    private String contactid;
    private String nickname;

    public ECContacts(String contactid, String nickname) {
        this.contactid = contactid;
        this.nickname = nickname;
    }

    public String getContactid() {
        return contactid;
    }

    public String getNickname() {
        return nickname;
    }
}
