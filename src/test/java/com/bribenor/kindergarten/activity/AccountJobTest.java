/*
 * Drives the account flows through the screens as a user would. open builds a screen and records
 * its controller in screens; step types a value and taps a button, and next waits for the started
 * intent, checks its target class and builds it with open. SMS codes are read from what the server
 * prints on System.out. The tests share one server and its seeded accounts, so each password
 * change is undone before the test ends.
 */
package com.bribenor.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.yuntongxun.ui.SDKCoreHelper;
import com.yuntongxun.ecsdk.ECDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Register, forgotten password and change of password, through the screens against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

	/** The screens of the task, which the system ends when a start clears the task. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	/**
	 * The order matters: the server must be up and the service bound before any screen is built,
	 * and the system context is set before the main screen embeds its tabs.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.bindWebService();
		AppHost.systemContext();
		SDKCoreHelper.logout(false); // a new start of the app: the chat is not signed in
	}

	@Test
	public void newUserRegistersAndReachesMain() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.register_button).performClick();
		RegisterStepOneActivity one = next(login, RegisterStepOneActivity.class);
		// The next screen opens only after the server accepts the number, which next waits for.
		RegisterStepTwoActivity two = step(one, R.id.et_register_one_phone, "13800000006",
				R.id.btn_register_one_submit, RegisterStepTwoActivity.class);
		String code = smsCode(two, R.id.get_register_code, "13800000006");
		RegisterStepThreeActivity three = step(two, R.id.verification_code, code,
				R.id.btn_register_two_submit, RegisterStepThreeActivity.class);

		text(three, R.id.register_three_password, "abc123");
		text(three, R.id.register_three_password_confirm, "abc123");
		assertTrue(three.findViewById(R.id.btn_register_three_submit).isEnabled()); // 6 to 16 letters or digits
		// Mismatched passwords set an error on the confirm field instead of submitting.
		text(three, R.id.register_three_password, "abcd1234");
		text(three, R.id.register_three_password_confirm, "abcd1235");
		assertEquals(three.getString(R.string.register_step_3_password_not_match),
				error(three, R.id.register_three_password_confirm));
		// A matching confirmation submits and ends on the main screen, going through the
		// clear-task branch of next.
		step(three, R.id.register_three_password_confirm, "abcd1234", R.id.btn_register_three_submit, MainActivity.class);
	}

	@Test
	public void registeredOrMalformedPhoneAndWrongCodeAreRefused() throws Exception {
		RegisterStepOneActivity one = open(RegisterStepOneActivity.class, null);
		// A number starting with 2 is refused on the screen itself: the error is read right after
		// the tap, without waiting.
		text(one, R.id.et_register_one_phone, "23800000005");
		one.findViewById(R.id.btn_register_one_submit).performClick();
		assertEquals(one.getString(R.string.invalid_phone_num), error(one, R.id.et_register_one_phone));

		// This is the seeded account the other tests log in with, so the server refuses it; the
		// dialog comes after the server's answer, hence the wait.
		text(one, R.id.et_register_one_phone, "13800000001");
		one.findViewById(R.id.btn_register_one_submit).performClick();
		String registered = one.getString(R.string.register_step_one_already_registered);
		AppHost.waitFor(() -> registered.equals(AppHost.latestDialogMessage()));

		RegisterStepTwoActivity two = step(one, R.id.et_register_one_phone, "13800000005",
				R.id.btn_register_one_submit, RegisterStepTwoActivity.class);
		// The wrong code always differs from the one sent: if the real one is 000000, 111111 is
		// typed.
		String wrong = smsCode(two, R.id.get_register_code, "13800000005").equals("000000") ? "111111" : "000000";
		text(two, R.id.verification_code, wrong);
		two.findViewById(R.id.btn_register_two_submit).performClick();
		String refusal = two.getString(R.string.error_code);
		AppHost.waitFor(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
		// No start means the refusal left the user on step two.
		assertNull(shadowOf(two).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordIsResetByCode() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.forget_num_pass_tv).performClick();
		FogetPassWord one = next(login, FogetPassWord.class);
		FogetPassWordTwoActivity two = step(one, R.id.et_foget_one_phone, "13800000001",
				R.id.btn_fogot_one_submit, FogetPassWordTwoActivity.class);
		String code = smsCode(two, R.id.get_verification_code, "13800000001");
		FogetPassWordThreeActivity three = step(two, R.id.forget_verification_code, code,
				R.id.btn_fogot_two_submit, FogetPassWordThreeActivity.class);
		newPassword(three, "abcd1234");

		// After the reset, the seeded password 123456 must be refused.
		String refusal = login.getString(R.string.login_user_not_password);
		login("13800000001", "123456");
		AppHost.waitFor(() -> refusal.equals(AppHost.latestDialogMessage()));
		// the new one logs in; the seeded password is put back for the other tests on this server
		changePassword(next(login("13800000001", "abcd1234"), MainActivity.class), "123456");
	}

	@Test
	public void passwordIsChangedFromSettings() throws Exception {
		// Each change logs in with the password set by the one before.
		changePassword(next(login("13800000001", "123456"), MainActivity.class), "abcd1234");
		changePassword(next(login("13800000001", "abcd1234"), MainActivity.class), "123456"); // and back
	}

	/** Settings → change password → the new one twice; returns the main screen it ends on. */
	private Activity changePassword(Activity main, String password) throws Exception {
		main.findViewById(R.id.settings_iv).performClick();
		SettingsActivity settings = next(main, SettingsActivity.class);
		settings.findViewById(R.id.changepw).performClick();
		return newPassword(next(settings, FogetPassWordThreeActivity.class), password);
	}

	/**
	 * Submitting ends on the main screen with the chat signed in; the connect state proves the
	 * sign-in after the change succeeded.
	 */
	private Activity newPassword(FogetPassWordThreeActivity three, String password) throws Exception {
		text(three, R.id.foget_three_password, password);
		Activity main = step(three, R.id.foget_three_password_confirm, password, R.id.iv_foget_three_submit, MainActivity.class);
		assertEquals(ECDevice.ECConnectState.CONNECT_SUCCESS, SDKCoreHelper.getConnectState());
		return main;
	}

	/** Types phone and password on a new login screen and taps login. */
	private LoginActivity login(String phone, String password) {
		LoginActivity login = open(LoginActivity.class, null);
		text(login, R.id.cet_phone, phone);
		text(login, R.id.cet_pwd, password);
		login.findViewById(R.id.sign_in_button).performClick();
		return login;
	}

	/** Taps the screen's "get code" and reads the code from the server's log, as a person reads the SMS. */
	private String smsCode(Activity screen, int button, String phone) throws Exception {
		// System.out is swapped so the server's printed code can be read; finally puts it back
		// even when the wait times out.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			screen.findViewById(button).performClick();
			// The phone is part of the pattern, so a code printed for another number in the same
			// log does not match.
			Pattern sms = Pattern.compile(phone + ": verification code (\\d{6})");
			AppHost.waitFor(() -> sms.matcher(log.toString()).find());
			// A new matcher is needed because the one used inside the wait is not kept.
			Matcher m = sms.matcher(log.toString());
			assertTrue(m.find());
			return m.group(1);
		} finally {
			System.setOut(out);
		}
	}

	/** Types the value into the field, taps the button and returns the screen that opens. */
	private <T extends Activity> T step(Activity screen, int field, String value, int button, Class<T> next)
			throws Exception {
		text(screen, field, value);
		screen.findViewById(button).performClick();
		return next(screen, next);
	}

	private <T extends Activity> T next(Activity screen, Class<T> next) throws Exception {
		// The start may come only after a server answer is handled on the main looper, so the
		// looper is run until it appears.
		AppHost.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(next.getName(), intent.getComponent().getClassName());
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			// every screen still open heard the chat sign-in and asked for the main screen: opened once
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(screen).clearNextStartedActivities();
			for (ActivityController<? extends Activity> c : screens) {
				c.destroy();
			}
			// The list then holds only the screen built below.
			screens.clear();
		}
		return open(next, intent);
	}

	/**
	 * Every screen goes into screens so that a later clearing start can destroy it; a null intent
	 * gives the activity a default one.
	 */
	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	private void text(Activity screen, int field, String value) {
		((EditText) screen.findViewById(field)).setText(value);
	}

	/**
	 * Null when the field shows no error.
	 */
	private String error(Activity screen, int field) {
		CharSequence error = ((EditText) screen.findViewById(field)).getError();
		return error == null ? null : error.toString();
	}
}
