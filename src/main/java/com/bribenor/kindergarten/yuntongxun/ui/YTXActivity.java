package com.bribenor.kindergarten.yuntongxun.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import com.bribenor.kindergarten.yuntongxun.core.ContactsCache;
import com.bribenor.kindergarten.yuntongxun.ui.contact.ECContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat tab (embedded by activity.ChatActivity): the chat contacts stored at login, each with
 * its name and account.
 */
public class YTXActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showContacts();
    }

    /** The tab's host passes a new intent on: the list is shown again. */
    public void onNewIntentx(Intent intent) {
        showContacts();
    }

    private void showContacts() {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (ECContacts contact : ContactsCache.getInstance().getContacts()) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("name", contact.getNickname());
            row.put("account", contact.getContactid());
            rows.add(row);
        }
        setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] {"name", "account"}, new int[] {android.R.id.text1, android.R.id.text2}));
    }
}
