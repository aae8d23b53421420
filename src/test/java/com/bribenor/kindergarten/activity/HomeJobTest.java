/*
 * Exercises the home tab end to end: advert slides, the notice list with publishing from the rich
 * editor, the paged menu list and the fixed web-page tiles. Screens are reached by tapping a view
 * and then building the activity from the intent the shadow recorded, so every hop also checks
 * which screen was requested. The drag helper simulates pull gestures and advances the main
 * looper's clock, and titles reads the notice list. Loaded pages are checked by comparing the URL
 * a WebView was last told to load against addresses built from BASE.
 */
package com.bribenor.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.AnnounceBean;
import com.bribenor.kindergarten.bean.CurriculumFoodBean;
import com.bribenor.kindergarten.richeditor.RichEditorActivity;
import com.bribenor.kindergarten.service.UploadEditorService;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The home tab: adverts, notices (read and publish), the menu and the web pages, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

	/**
	 * Paths such as "page/ad/401" are appended to this with no separator. If the property is
	 * unset, Java's string concatenation makes every expected URL start with "null".
	 */
	private static final String BASE = System.getProperty("kindergarten.web_url");

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.bindWebService();
	}

	/** Taps what the user taps on the screen and returns the screen it opens. */
	private static <T extends Activity> T open(Activity from, View tapped, Class<T> screen) {
		tapped.performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Robolectric builds whatever class it is given, whatever the intent names. Without this
		// check, a tap that opened the wrong screen would go unnoticed. If nothing was started,
		// next is null and this line throws.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static String loaded(Activity screen, int webView) {
		// Returns the argument of the most recent loadUrl call. Nothing is fetched or rendered, so
		// this shows only what the screen asked for.
		return shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
	}

	/** A finger drags over the view from one height to another, lets go, and time passes. */
	private static void drag(View view, float fromY, float toY) {
		// All four events share the down time t and are spaced 50 ms apart. The midpoint move
		// splits the gesture into two steps, e.g. 20 to 210 to 400.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, toY, 0));
		// The main looper is paused, so its clock is pushed two seconds ahead to run refresh
		// callbacks posted with a delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Walks the adapter rather than the visible children, so rows scrolled out of view are
		// counted too. Each item must be an AnnounceBean or the cast throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((AnnounceBean) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	private static AdvertisementActivity tapSlide(Activity main) throws Exception {
		// The slideshow view's first child is its ViewPager. Waiting until the pager has children
		// means the first page has been instantiated and can be tapped.
		ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.slideshowView)).getChildAt(0);
		AppHost.waitFor(() -> pager.getChildCount() > 0);
		return open(main, pager.getChildAt(0), AdvertisementActivity.class);
	}

	@Test
	public void advertsOpenTheirPagesAndDefaultSlidesOpenTheirPictures() throws Exception {
		Activity main = AppHost.login("13800000001", "123456");
		ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.slideshowView)).getChildAt(0);
		AppHost.waitFor(() -> pager.getAdapter() != null);
		assertEquals(1, pager.getAdapter().getCount());
		// The logged-in session gets one advert from the server, and tapping it loads that
		// advert's page under BASE.
		assertEquals(BASE + "page/ad/401", loaded(tapSlide(main), R.id.rdvertisement_Product_wv));

		// The account logs in on another phone: this session ends, the home tab falls back to its own two slides.
		HttpURLConnection other = (HttpURLConnection) new URL(BASE + "user_login").openConnection();
		other.setDoOutput(true);
		// The body uses the JSON envelope the app itself sends to user_login, with the same phone
		// number. A 200 only shows that the server accepted it.
		other.getOutputStream().write(("{\"json_text\":{\"parameter\":{\"phone_num\":\"13800000001\","
				+ "\"password\":\"ZTRfQLCvBsu4DXSbLZasPtSgULEvGQQ7BqIzYni7D3G=\"}}}").getBytes(StandardCharsets.UTF_8));
		assertEquals(200, other.getResponseCode());
		ImageLoader.getInstance().denyNetworkDownloads(true); // the default pictures are outside addresses
		try {
			// Rebuilding the main screen from its original intent reloads the slides under the
			// ended session, so only the screen's two built-in slides remain.
			Activity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
			ViewPager slides = (ViewPager) ((ViewGroup) again.findViewById(R.id.slideshowView)).getChildAt(0);
			AppHost.waitFor(() -> slides.getAdapter() != null && slides.getAdapter().getCount() == 2);
			assertEquals("http://images.example/upimg/2016042517244071.jpg",
					loaded(tapSlide(again), R.id.rdvertisement_Product_wv));
		} finally {
			// ImageLoader is a process-wide singleton, so downloads are re-enabled even if an
			// assertion failed. Otherwise later tests would inherit the denial.
			ImageLoader.getInstance().denyNetworkDownloads(false);
		}
	}

	@Test
	public void headTeacherPublishesANoticeWithAPictureAndAParentReadsIt() throws Exception {
		Activity parentMain = AppHost.login("13800000001", "123456");
		AnnounceInformationActivity parentList = open(parentMain,
				parentMain.findViewById(R.id.announce_infomation), AnnounceInformationActivity.class);
		ListView notices = parentList.findViewById(R.id.id_listview_ann);
		AppHost.waitFor(() -> notices.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList("寒假放假通知"), titles(notices)); // the unpublished draft is left out
		// For the parent account the title bar's right button, which opens the editor below, is
		// hidden.
		assertEquals(View.GONE, parentList.findViewById(R.id.title_right).getVisibility());

		Activity headMain = AppHost.login("13800000003", "123456");
		AnnounceInformationActivity headList = open(headMain,
				headMain.findViewById(R.id.announce_infomation), AnnounceInformationActivity.class);
		RichEditorActivity editor = open(headList, headList.findViewById(R.id.title_right), RichEditorActivity.class);
		EditText title = editor.findViewById(R.id.et_title);
		// The editor's first text field sits two view levels inside richEditor.
		EditText text = (EditText) ((ViewGroup) ((ViewGroup) editor.findViewById(R.id.richEditor)).getChildAt(0)).getChildAt(0);
		// A title of spaces is sent as is. The refusal comes back as a toast only after the
		// request is answered, so the next check waits rather than asserting at once.
		title.setText("  ");
		text.setText("本周五下午三点召开家长会，请准时参加。");
		text.setSelection(text.length());
		editor.findViewById(R.id.button3).performClick();
		AppHost.waitFor(() -> "标题或者内容不能为空".equals(ShadowToast.getTextOfLatestToast())); // the server's 0621

		title.setText("家长会通知");
		editor.findViewById(R.id.button1).performClick();
		// button1 asks for a picture for a result. The test answers that request itself with a
		// file URI to a blank 60 by 40 JPEG it writes into the cache directory.
		IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		Application app = RuntimeEnvironment.getApplication();
		File picture = new File(app.getCacheDir(), "meeting.jpg");
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		shadowOf(app).clearStartedServices(); // those of the login
		assertTrue(picture.delete()); // gone before the upload: the publish fails, and says so
		editor.findViewById(R.id.button3).performClick();
		AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		// Robolectric does not run started services. The test builds the IntentService from the
		// recorded intent and calls handleIntent on the test thread.
		Robolectric.buildIntentService(UploadEditorService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		AppHost.waitFor(() -> "发布失败！".equals(ShadowToast.getTextOfLatestToast()));
		// After a failed publish the editor stays open, so the user can try again without losing
		// the text.
		assertFalse(editor.isFinishing());
		// Writing the file back at the same path lets the retry upload the picture the editor
		// still refers to.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		editor.findViewById(R.id.button3).performClick();
		AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals(UploadEditorService.class.getName(), upload.getComponent().getClassName());
		Robolectric.buildIntentService(UploadEditorService.class, upload).create().handleIntent();
		AppHost.waitFor(() -> "发布公告成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Only a successful publish finishes the editor.
		assertTrue(editor.isFinishing());

		ViewGroup refresh = parentList.findViewById(R.id.rl_announce_info);
		drag(refresh, 20, 400); // pull to refresh
		// Robolectric draws nothing, so the spinner's animation never ends by itself: end it as drawing would.
		ReflectionHelpers.callInstanceMethod(refresh.getChildAt(refresh.getChildAt(0) == notices ? 1 : 0), "onAnimationEnd");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppHost.waitFor(() -> notices.getAdapter().getCount() == 2);
		// After the refresh the new notice is listed first, ahead of the older one.
		assertEquals(Arrays.asList("家长会通知", "寒假放假通知"), titles(notices));
		shadowOf(notices).performItemClick(0);
		Intent next = shadowOf(parentList).getNextStartedActivity();
		AnnounceDetailActivity detail = Robolectric.buildActivity(AnnounceDetailActivity.class, next).setup().get();
		String url = loaded(detail, R.id.webView);
		assertTrue(url.startsWith(BASE + "page/notice/"));
		// The detail screen only records the URL. Fetching it directly checks that the server's
		// page holds the title, the text and an image served from its file/ path.
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("<h2>家长会通知</h2>") && page.contains("本周五下午三点召开家长会"));
			assertTrue(page.contains("<img src=\"" + BASE + "file/"));
		}
	}

	@Test
	public void menuOpensItsPageAndHeadTeacherPagesToTheEnd() throws Exception {
		Activity main = AppHost.login("13800000003", "123456");
		CurriculumFoodActivity menu = open(main, main.findViewById(R.id.curriculum_food), CurriculumFoodActivity.class);
		ListView list = menu.findViewById(R.id.lv_curriculum);
		// The first page of the menu list holds 10 entries.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 10);
		shadowOf(list).performItemClick(0);
		Intent next = shadowOf(menu).getNextStartedActivity();
		CurriculumFoodDetailActivity page = Robolectric.buildActivity(CurriculumFoodDetailActivity.class, next).setup().get();
		// The detail screen loads the entry's location unchanged, and that location is on the
		// server's menu pages.
		assertEquals(((CurriculumFoodBean) list.getAdapter().getItem(0)).getLocation(), loaded(page, R.id.webView));
		assertTrue(loaded(page, R.id.webView).startsWith(BASE + "page/menu/"));

		View refresh = menu.findViewById(R.id.rl_curriculum);
		// Selecting the last row puts the list at its end, which the upward drag needs to count as
		// asking for more. Idling lets the selection be laid out first.
		list.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		drag(refresh, 400, 100); // drag up at the end of the list: the next page
		// The second page adds one entry, 10 plus 1 making 11.
		AppHost.waitFor(() -> list.getAdapter().getCount() == 11);
		list.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		drag(refresh, 400, 100);
		// The third request returns nothing. The screen shows a toast and keeps the 11 rows, as
		// checked below.
		AppHost.waitFor(() -> "没有更多数据！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(11, list.getAdapter().getCount());
	}

	@Test
	public void gridWebPagesOpenOnTheirAddresses() throws Exception {
		Activity main = AppHost.login("13800000001", "123456");
		assertEquals("http://m.etao.com/search/search.php?q=%E5%84%BF%E7%AB%A5%E7%94%A8%E5%93%81",
				loaded(open(main, main.findViewById(R.id.children_Product_iv), ChildrenActivity.class), R.id.children_Product_wv));
		assertEquals("http://m.tom61.com/",
				loaded(open(main, main.findViewById(R.id.baby_position_iv), EducationActivity.class), R.id.webView));
		assertEquals("http://wap.chnkid.com/forum.php",
				loaded(open(main, main.findViewById(R.id.youerzixun_iv), ConsultingActivity.class), R.id.webView));
		assertEquals("http://m.4399er.com/",
				loaded(open(main, main.findViewById(R.id.children_story_iv), StoryActivity.class), R.id.webView));
	}
}
