package com.bribenor.kindergarten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.bribenor.kindergarten.service.WebService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

	/** Starts the app-server stand-in once for the JVM, on the port that kindergarten.web_url names. */
	public static synchronized void startServer() throws Exception {
		if (System.getProperty("kindergarten.test_server") != null) {
			return;
		}
		int port = java.net.URI.create(System.getProperty("kindergarten.web_url")).getPort();
		server.ZhiHuiAdminServer.start(port);
		System.setProperty("kindergarten.test_server", "started");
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
