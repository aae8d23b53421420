/*
 * Drives two logged-in flows through the real activities under Robolectric: one account switches
 * the main screen to the chat tab, reads its contact list and then checks the phone tab's title,
 * and another opens the growth record screen from the home grid. Each test first starts the local
 * server and binds the web service. It then logs in through AppHost, which returns the main
 * activity that the later taps act on.
 */
package com.bribenor.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.yuntongxun.ui.YTXActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The chat and network phone tabs, and the home grid's growth record (against the app-server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ChatGrowthRecordJobTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.bindWebService();
	}

	@Test
	public void chatTabListsTheContactsTheLoginStoredAndPhoneTabShows() throws Exception {
		MainActivity main = (MainActivity) AppHost.login("13800000001", "123456");
		main.findViewById(R.id.chat).performClick();
		// The chat tab runs as an embedded activity inside the main screen's LocalActivityManager.
		// It is looked up by the id it was registered under, not started through an intent.
		YTXActivity chat = (YTXActivity) main.getLocalActivityManager().getActivity("MyOtherActivityInstance1");
		ListAdapter contacts = chat.getListView().getAdapter();
		assertEquals(1, contacts.getCount());
		// Each adapter item is a map. The test reads only the "name" and "account" keys, and the
		// count of 1 above means the login stored exactly one contact.
		Map<?, ?> contact = (Map<?, ?>) contacts.getItem(0);
		assertEquals("王妈妈", contact.get("name"));
		assertEquals("80010001", contact.get("account"));

		main.findViewById(R.id.network_phone_rb).performClick();
		assertEquals(main.getString(R.string.network_phone),
				((TextView) main.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void teacherOpensTheClassGrowthRecords() throws Exception {
		Activity main = AppHost.login("13800000002", "123456");
		main.findViewById(R.id.growth_record).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		GrowthRecordActivity growth = Robolectric.buildActivity(GrowthRecordActivity.class, next).setup().get();
		ListView list = growth.findViewById(R.id.lv_growth_record);
		// The list fills only after the server answers. Waiting for a non-empty adapter keeps the
		// count assertion from racing that request.
		AppHost.waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("王小明", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.tv_growth_student)).getText().toString());
	}
}
