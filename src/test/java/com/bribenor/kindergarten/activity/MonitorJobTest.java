/*
 * Opens the monitor tab for accounts with different kinds of camera and checks what each camera
 * tap leads to. Outcomes are a toast, the web player page, the plugin or its install screen, or
 * the native player. monitorTab waits for the grid to appear and fill, tap clicks an item and
 * confirms the off-wifi prompt if one shows, and started collects the activity the main screen
 * requested. The last test opens the camera service with an SMS code read back from the log.
 */
package com.bribenor.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.cameras.ui.EZRealPlayActivity;
import com.bribenor.kindergarten.cofig.Config;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The monitor tab: the cameras of each kind (limit, fsk, hk), against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.bindWebService();
	}

	/** Logs in, opens the monitor tab and waits until its grid lists the cameras. */
	private static GridView monitorTab(Activity main, int grid, int count) throws Exception {
		main.findViewById(R.id.monitor).performClick();
		// The grid is inflated only after the tab's content arrives, so the lookup is retried
		// until the view exists.
		AppHost.waitFor(() -> main.findViewById(grid) != null);
		GridView list = main.findViewById(grid);
		AppHost.waitFor(() -> { // the fsk list is shown 50 ms after it arrives: let the clock run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return list.getAdapter().getCount() == count;
		});
		// Makes the GridView create its item views, so the item clicks below have children to act
		// on.
		shadowOf(list).populateItems();
		return list;
	}

	/** Taps a camera; off wifi the screen asks first, and the user goes on. */
	private static void tap(GridView list, int position) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(list).performItemClick(position);
		Dialog ask = ShadowDialog.getLatestDialog();
		// Comparing with the dialog from before the tap skips a stale dialog. Checking for the
		// positive button leaves other kinds of dialog untouched.
		if (ask != null && ask != before && ask.findViewById(R.id.custom_dialog_positive) != null) {
			ask.findViewById(R.id.custom_dialog_positive).performClick();
		}
	}

	private static Intent started(Activity main) throws Exception {
		AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void limitCamerasListAndOpenOnesPlayInTheWebPlayer() throws Exception {
		Activity main = AppHost.login("13800000001", "123456");
		GridView list = monitorTab(main, R.id.gv_new, 3);

		tap(list, 2); // Y103 is closed
		assertEquals("摄像头被关闭", ShadowToast.getTextOfLatestToast());

		tap(list, 1); // Y102 is open all day
		Intent play = started(main);
		assertEquals(WebClientActivity.class.getName(), play.getComponent().getClassName());
		WebClientActivity player = Robolectric.buildActivity(WebClientActivity.class, play).setup().get();
		WebView web = player.findViewById(R.id.webView);
		assertEquals("file:///android_asset/videoplayer.html", shadowOf(web).getLastLoadedUrl());
		// Nothing is really loaded, so the test fires onPageFinished itself. The screen then calls
		// getMonitor with the host and stream name.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/videoplayer.html");
		assertEquals("javascript:getMonitor(\"127.0.0.1\",\"cam102\")", shadowOf(web).getLastLoadedUrl());
		// startPlay is sent later than getMonitor, so the test waits for it.
		AppHost.waitFor(() -> "javascript:startPlay()".equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void fskCamerasOpenThePluginOrAskToInstallIt() throws Exception {
		Activity main = AppHost.login("13800000007", "123456"); // fees paid
		GridView list = monitorTab(main, R.id.gridView, 1);

		tap(list, 0);
		// Without the plugin package installed, the tap opens the install screen.
		assertEquals(InstallMonitorPluginActivity.class.getName(), started(main).getComponent().getClassName());

		PackageInfo plugin = new PackageInfo();
		plugin.packageName = Config.PKG_NAME;
		// Registering a package under Config.PKG_NAME makes the screen treat the plugin as
		// present, and the same tap now opens a link.
		shadowOf(main.getPackageManager()).installPackage(plugin);
		tap(list, 0);
		byte[] md5 = MessageDigest.getInstance("MD5").digest("fsk110".getBytes("ISO-8859-1")); // holds a 0 byte
		// Builds the expected pass the same way the link must: the MD5 bytes read as ISO-8859-1
		// characters, NUL characters removed, then URL-encoded.
		String pass = URLEncoder.encode(new String(md5, "ISO-8859-1").replace("\0", ""), "UTF-8");
		Intent view = started(main);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The link is passed as the failure message so a mismatch shows it. Only the prefix up to
		// the pass is compared.
		assertTrue(view.getDataString(), view.getDataString().startsWith("miningmipch://?m=pv&u=&sn=fsk102a&pass=" + pass + "&"));
	}

	@Test
	public void fskUserWithFeesDueIsToldToPay() throws Exception {
		Activity main = AppHost.login("13800000004", "123456");
		main.findViewById(R.id.monitor).performClick();
		AppHost.waitFor(() -> main.findViewById(R.id.no_info_monitor_tv) != null
				&& main.findViewById(R.id.no_info_monitor_tv).getVisibility() == View.VISIBLE);
		// An account with fees due gets this message and an empty camera grid.
		assertEquals("用户未缴费!", ((TextView) main.findViewById(R.id.no_info_monitor_tv)).getText().toString());
		assertEquals(0, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	@Test
	public void hkCamerasPlayInTheEzvizPlayer() throws Exception {
		Activity main = AppHost.login("13800000002", "123456");
		GridView list = monitorTab(main, R.id.gv_new, 2);
		tap(list, 1); // HK-101-B is offline
		assertEquals("设备不在线，不可观看", ShadowToast.getTextOfLatestToast());
		tap(list, 0);
		Intent play = started(main);
		assertEquals(EZRealPlayActivity.class.getName(), play.getComponent().getClassName());
		EZRealPlayActivity player = Robolectric.buildActivity(EZRealPlayActivity.class, play).setup().get();
		// Idling runs the work the player posted, after which its status text shows it is playing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("正在播放", ((TextView) player.findViewById(R.id.realplay_status_tv)).getText().toString());
	}

	@Test
	public void hkServiceNotOpenedIsOpenedWithAnSmsCode() throws Exception {
		Activity main = AppHost.login("13800000003", "123456");
		main.findViewById(R.id.monitor).performClick();
		// For an account whose service is not opened, the tab shows a dialog at once.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog open = ShadowDialog.getLatestDialog();
		open.findViewById(R.id.tv_get_sysCode).performClick();
		String sent = main.getString(R.string.end_sms_code_ok);
		AppHost.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EZOpenSDK");
		// The SMS code is read from the last message logged under the SDK's tag, whose final six
		// characters are the code.
		String msg = logs.get(logs.size() - 1).msg;
		((EditText) open.findViewById(R.id.et_sys_msmcode)).setText(msg.substring(msg.length() - 6));
		open.findViewById(R.id.tv_sys_sure).performClick();
		String opened = main.getString(R.string.open_ys_service_success);
		AppHost.waitFor(() -> opened.equals(ShadowToast.getTextOfLatestToast()));
		// A successful opening closes the dialog.
		assertTrue(!open.isShowing());
	}
}
