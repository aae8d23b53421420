package com.bribenor.kindergarten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.app.Activity;
import android.widget.EditText;

import com.bribenor.kindergarten.activity.LoginActivity;
import com.bribenor.kindergarten.activity.MainActivity;
import com.bribenor.kindergarten.activity.MyRequestQueue;
import com.bribenor.kindergarten.service.WebService;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** What the Android system does for the app on a device, done here for Robolectric, its host. */
public final class AppHost {

	private AppHost() {
	}

	/** The system hands bound services their component name; Robolectric only does so when told. */
	public static void bindWebService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, WebService.class);
		WebService service = Robolectric.buildService(WebService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, WebService.class), service.onBind(intent));
	}

	/**
	 * Starts the app-server stand-in once for the JVM, on the port that kindergarten.web_url names.
	 * Every job test calls it first.
	 */
	public static synchronized void startServer() throws Exception {
		// Each test starts the app anew, as a new process would: the request queue of the last test,
		// whose answers Robolectric dropped with that test's main looper, goes with it.
		RequestQueue queue = ReflectionHelpers.getStaticField(MyRequestQueue.class, "sRequestQueue");
		if (queue != null) {
			queue.stop();
			ReflectionHelpers.setStaticField(MyRequestQueue.class, "sRequestQueue", null);
		}
		if (System.getProperty("kindergarten.test_server") != null) {
			return;
		}
		int port = java.net.URI.create(System.getProperty("kindergarten.web_url")).getPort();
		server.ZhiHuiAdminServer.start(port);
		System.setProperty("kindergarten.test_server", "started");
	}

	/**
	 * On a device the ActivityThread has its system context when the app runs; Robolectric leaves it
	 * unset, and the tabs that embed a screen (LocalActivityManager) need it.
	 */
	public static void systemContext() {
		Object thread = ReflectionHelpers.callStaticMethod(android.app.ActivityThread.class, "currentActivityThread");
		ReflectionHelpers.setField(thread, "mSystemContext",
				((android.content.ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext());
	}

	/** Types phone and password on the login screen, taps login and returns the main screen it opens. */
	public static Activity login(String phone, String password) throws Exception {
		systemContext();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		((EditText) login.findViewById(R.id.cet_phone)).setText(phone);
		((EditText) login.findViewById(R.id.cet_pwd)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent main = shadowOf(login).getNextStartedActivity();
		if (!MainActivity.class.getName().equals(main.getComponent().getClassName())) {
			throw new AssertionError("login opened " + main.getComponent());
		}
		// The login screen finished itself; the system would destroy it, and with it its receiver.
		controller.pause().stop().destroy();
		return Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** The message of the dialog the app showed last, or null. */
	public static String latestDialogMessage() {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null) {
			return null;
		}
		android.widget.TextView message = dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	/** Runs the main looper until the condition holds: answers from the server come in on other threads. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
