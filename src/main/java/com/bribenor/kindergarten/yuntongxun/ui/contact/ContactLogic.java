package com.bribenor.kindergarten.yuntongxun.ui.contact;

import android.text.TextUtils;

import com.bribenor.kindergarten.SmartKindApplication;
import com.bribenor.kindergarten.yuntongxun.model.UserVoipEntiy;

import java.util.ArrayList;

/**
 * Makes the chat contacts from what the login stored.
 */
public class ContactLogic {

    /**
     * The contacts of the chat account the login stored (its account and name); empty when no
     * account is stored.
     */
    public static ArrayList<ECContacts> initContacts() {
        ArrayList<ECContacts> contacts = new ArrayList<ECContacts>();
        UserVoipEntiy voip = SmartKindApplication.getInstance().getSharedPreferences().getVoip();
        if (!TextUtils.isEmpty(voip.voip)) {
            contacts.add(new ECContacts(voip.voip, voip.nickname));
        }
        return contacts;
    }

    /** The contacts ready to be stored. */
    public static ArrayList<ECContacts> converContacts(ArrayList<ECContacts> contacts) {
        return contacts;
    }
}
