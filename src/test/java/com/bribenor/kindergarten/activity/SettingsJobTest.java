/*
 * Runs the settings screens under Robolectric against the app server that AppHost starts, logging
 * in first in each test. Screens are opened by capturing the intent a click records and building
 * the next activity from it. Because replies arrive asynchronously, the tests wait with
 * AppHost.waitFor for the toasts, dialogs, list rows and loaded pictures they check. The picture
 * test goes from pick, to crop, to the upload service, to its broadcast, and then to the picture
 * shown on both the profile and the main screen. The payment tests check that a recharge stays
 * unpaid and that the order list reports no more orders after a refresh.
 */
package com.bribenor.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.service.UploadHeadImgService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Settings: profile picture, about, recharge (unpaid) and the order list, against the app-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each login and each screen request has a server and a bound
		// web service to go through.
		AppHost.startServer();
		AppHost.bindWebService();
	}

	/** Taps the main screen's settings button; returns the settings screen. */
	private static SettingsActivity settings(Activity main) {
		main.findViewById(R.id.settings_iv).performClick();
		// Robolectric only records the started intent and does not launch it, so the activity is
		// built from the captured intent and taken through setup() to the resumed state.
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Taps an entry of the settings screen; returns the screen it opens. */
	private static <T extends Activity> T open(SettingsActivity settings, int entry, Class<T> screen) {
		settings.findViewById(entry).performClick();
		Intent next = shadowOf(settings).getNextStartedActivity();
		// Fails at once if the entry started a different screen, instead of failing later on a
		// cast or a missing view.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Whether that view shows the picture the image loader fetched from the address. */
	private static boolean shows(Activity screen, int id, String address) {
		Drawable shown = ((ImageView) screen.findViewById(id)).getDrawable();
		// A drawable alone does not prove which picture it is. The check asks the image loader's
		// memory cache for the bitmaps cached under that address and requires the view's bitmap to
		// be among them.
		return shown instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(address,
				ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) shown).getBitmap());
	}

	@Test
	public void newPictureIsUploadedAndShownOnProfileAndMain() throws Exception {
		Activity main = AppHost.login("13800000001", "123456");
		PersonalActivity profile = open(settings(main), R.id.personal_bt, PersonalActivity.class);
		// The profile shows the phone number with its middle four digits masked.
		assertEquals("138****0001", text(profile, R.id.tv_show_phone));
		assertEquals("王妈妈", text(profile, R.id.tv_show_name));

		Application app = RuntimeEnvironment.getApplication();
		// Forgets the services started so far, so the next service seen is the one this upload
		// starts.
		shadowOf(app).clearStartedServices();
		profile.findViewById(R.id.iv_user_header).performClick();
		// Tapping the header opens a popup window, and its photo item starts a pick for result.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = new File(app.getCacheDir(), "chosen.jpg");
		// A real 40×40 JPEG is written, so the file URI returned as the pick result points at an
		// image that can be decoded.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// Accepting the picked image makes the profile start a crop for result; the crop reply
		// carries the bitmap as the extra "data".
		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", BitmapFactory.decodeFile(picture.getPath())));

		// The upload service is started asynchronously after the crop result, so the test polls
		// until one appears.
		AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals(UploadHeadImgService.class.getName(), upload.getComponent().getClassName());
		// Robolectric does not run started services, so the IntentService is built from the
		// captured intent and handleIntent runs on the test thread.
		Robolectric.buildIntentService(UploadHeadImgService.class, upload).create().handleIntent();
		AppHost.waitFor(() -> "发布成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The last broadcast carries the server's reply under BACK_RESULT; its picPath is the
		// address the picture is later loaded from.
		String reply = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1)
				.getStringExtra(UploadHeadImgService.BACK_RESULT);
		String stored = new JSONObject(reply).getJSONObject("result").getJSONObject("data").getString("picPath");
		AppHost.waitFor(() -> shows(profile, R.id.iv_user_header, stored));

		// Pausing and resuming the main screen, as when returning to it, after which it must show
		// the same uploaded picture.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		AppHost.waitFor(() -> shows(main, R.id.settings_iv, stored));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		Activity main = AppHost.login("13800000001", "123456");
		AboutActivity about = open(settings(main), R.id.about, AboutActivity.class);
		// The expected version comes from the package manager, so the test follows the build's
		// versionName.
		String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
		assertTrue(text(about, R.id.versionText).contains(version));
	}

	@Test
	public void rechargeStaysUnpaidAndTheOrderListShowsIt() throws Exception {
		SettingsActivity settings = settings(AppHost.login("13800000004", "123456"));
		PayOrderActivity pay = open(settings, R.id.tv_setting_recharge, PayOrderActivity.class);
		// The amount is filled in only after the order reply arrives, so the test waits for
		// non-empty text before comparing.
		AppHost.waitFor(() -> text(pay, R.id.tv_pay_amount).length() > 0);
		assertEquals("1200.00", text(pay, R.id.tv_pay_amount));
		assertEquals("2027年春季保教费", text(pay, R.id.title));
		assertEquals("本学期保教费，请在开学前缴清", text(pay, R.id.tv_pay_tips));
		pay.findViewById(R.id.btn_to_pay).performClick();
		// PayTask answers resultStatus 4000 while its paid flag is false, so the screen reports a
		// failed payment.
		AppHost.waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

		OrderListActivity orders = open(settings, R.id.tv_setting_orders, OrderListActivity.class);
		ListView list = orders.findViewById(R.id.lv_order_lists);
		AppHost.waitFor(() -> list.getCount() > 0);
		int count = list.getCount();
		// The oldest paid order is the first row and the unpaid one just created is the last.
		assertEquals("2026年秋季保教费 已付款", row(list, 0));
		assertEquals("2027年春季保教费 未支付", row(list, count - 1));
		View refresh = orders.findViewById(R.id.rl_order_lists);
		// A press at y=300 released at y=100 is an upward drag on the list's refresh layout, which
		// asks for more orders.
		refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
		refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100, 0));
		// Lets the main looper run one second of delayed work, so the refresh can finish and post
		// its toast.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.waitFor(() -> "没有更多订单信息了".equals(ShadowToast.getTextOfLatestToast()));
		// The reply had nothing more, so the row count is unchanged.
		assertEquals(count, list.getCount());
	}

	/** The subject and state a row of the order list shows. */
	private static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row for that position.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.tv_order_description)).getText() + " "
				+ ((TextView) row.findViewById(R.id.tv_order_status)).getText();
	}

	@Test
	public void nothingDueIsSaidAndTheScreenCloses() throws Exception {
		PayOrderActivity pay = open(settings(AppHost.login("13800000001", "123456")),
				R.id.tv_setting_recharge, PayOrderActivity.class);
		// For this account nothing is due, so the screen shows a dialog instead of an amount; its
		// positive button closes the screen.
		AppHost.waitFor(() -> "支付方式为现金支付或您已经支付过，点击确定返回".equals(AppHost.latestDialogMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(pay::isFinishing);
	}
}
