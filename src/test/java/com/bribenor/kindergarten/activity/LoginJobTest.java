/*
 * Checks both ends of login. A parent account reaches the main screen and logs out through
 * settings. The login screen refuses an empty phone before sending and shows the server's refusal
 * of a wrong password. The stored login state is read from the application's shared preferences,
 * which login fills and logout clears.
 */
package com.bribenor.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.SmartKindApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, reach the main screen with its tabs, log out (against the app-server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.bindWebService();
	}

	@Test
	public void parentLogsInReachesMainAndLogsOut() throws Exception {
		Activity main = AppHost.login("13800000001", "123456");
		assertNotNull(main.findViewById(R.id.home_rb));
		assertNotNull(main.findViewById(R.id.monitor));
		// The stored login info carries account type "P" for this account.
		assertEquals("P", SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo().getType());

		main.findViewById(R.id.settings_iv).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		screen.findViewById(R.id.logout).performClick();
		// Logout starts the login screen only after its own work, so the test waits for the intent
		// instead of reading it at once.
		AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Logout leaves no login info in the preferences.
		assertNull(SmartKindApplication.getInstance().getSharedPreferences().getLoginInfo());
	}

	@Test
	public void wrongPasswordIsRefusedAndEmptyPhoneSendsNothing() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.cet_phone)).setText("");
		login.findViewById(R.id.sign_in_button).performClick();
		// An empty phone sets an error on the field, and no dialog has appeared.
		assertNotNull(((EditText) login.findViewById(R.id.cet_phone)).getError());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		((EditText) login.findViewById(R.id.cet_phone)).setText("13800000001");
		((EditText) login.findViewById(R.id.cet_pwd)).setText("wrong1");
		login.findViewById(R.id.sign_in_button).performClick();
		String refusal = login.getString(R.string.login_user_not_password);
		// The refusal arrives as a dialog message once the server answers, so the test polls the
		// latest dialog's text.
		AppHost.waitFor(() -> refusal.equals(AppHost.latestDialogMessage()));
		// A refused login opens no other screen.
		assertTrue(shadowOf(login).getNextStartedActivity() == null);
	}
}
