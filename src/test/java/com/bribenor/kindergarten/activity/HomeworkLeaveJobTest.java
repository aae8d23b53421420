/*
 * Covers the homework and leave/entrust screens reached from main-screen tiles by three accounts.
 * Their roles are teacher, parent and head teacher going by the test names. tap opens a screen
 * from the intent the main activity recorded. row and rowText read laid-out rows after a short
 * idle, and dragUp simulates the pull at the end of a list. answered blocks until the request
 * queue has nothing in flight. It runs before counts are taken and after every test, so a pending
 * request cannot leak into later ones.
 */
package com.bribenor.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;

/** Homework (teacher publishes and deletes, parent and head teacher read); leave and entrust requests. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkLeaveJobTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.bindWebService();
	}

	/**
	 * On a device the main looper goes on running; Robolectric drops its queue after a test, and a Volley request
	 * whose answer was still queued never finishes: later requests to the same address would wait on it for ever.
	 */
	@After
	public void tearDown() throws Exception {
		answered();
	}

	/** Runs the main looper until the server has answered every request sent so far. */
	private static void answered() throws InterruptedException {
		// Reads the queue's private mCurrentRequests set by reflection. Volley guards this set
		// with a lock on the set itself, so the emptiness check below takes the same lock.
		Set<?> inFlight = ReflectionHelpers.getField(MyRequestQueue.getInstance(RuntimeEnvironment.getApplication()), "mCurrentRequests");
		AppHost.waitFor(() -> {
			synchronized (inFlight) {
				return inFlight.isEmpty();
			}
		});
	}

	@Test
	public void teacherPublishesHomeworkAtTopAndDeletesItByLongPress() throws Exception {
		Activity work = tap(login("13800000002"), R.id.home_word_tl, FamilyWordActivity.class);
		ListView list = work.findViewById(R.id.id_work_listView);
		AppHost.waitFor(() -> list.getCount() >= 2);
		// Counts are compared with this starting value, so the test does not depend on how many
		// homework entries the server already holds.
		int before = list.getCount();

		((EditText) work.findViewById(R.id.id_chat_msg)).setText("画一幅春天的画");
		work.findViewById(R.id.btn_send_work).performClick();
		AppHost.waitFor(() -> list.getCount() == before + 1);
		// The new entry is shown at the top of the list, at position 0.
		assertEquals("画一幅春天的画", rowText(list, 0, R.id.tv_work_text));

		row(list, 0).performLongClick();
		// The long press opens a confirmation dialog. Only its positive button deletes, after
		// which the count drops back to its starting value.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> list.getCount() == before);
		assertNotEquals("画一幅春天的画", rowText(list, 0, R.id.tv_work_text));
	}

	@Test
	public void parentPagesClassHomeworkToNoMoreAndHeadTeacherSeesAllClasses() throws Exception {
		Activity work = tap(login("13800000001"), R.id.home_word_tl, ActivityHeaderWork.class);
		ListView list = work.findViewById(R.id.lv_header);
		AppHost.waitFor(() -> list.getCount() > 0);
		// The parent's screen is limited to the child's own class, and the title names that class.
		assertEquals("小一班作业", ((TextView) work.findViewById(R.id.title)).getText().toString());
		int shown = list.getCount();
		// The parent's class has a single page, so dragging up at the end brings a toast and no
		// new rows.
		dragUp(work.findViewById(R.id.rl_header));
		AppHost.waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(shown, list.getAdapter().getCount());

		Activity all = tap(login("13800000003"), R.id.home_word_tl, ActivityHeaderWork.class);
		ListView allList = all.findViewById(R.id.lv_header);
		// The head teacher's list covers all classes, so it must grow beyond the parent's count.
		AppHost.waitFor(() -> allList.getCount() > shown);
	}

	@Test
	public void parentLeaveIsReadByTeacherAndShownAsRead() throws Exception {
		Activity leave = tap(login("13800000001"), R.id.leave_entrust, Parent2EntrustLeaveActivity.class);
		ListView history = leave.findViewById(R.id.id_listview_entrust);
		leave.findViewById(R.id.radioLeave).performClick();
		((EditText) leave.findViewById(R.id.content)).setText("带孩子去看牙医，请假一天。");
		// Waiting for the history's first load before counting matters. Otherwise before could be
		// read while the list is empty, and the +1 check would pass on that load alone.
		answered();
		int before = history.getCount();
		leave.findViewById(R.id.send_button).performClick();
		AppHost.waitFor(() -> history.getCount() == before + 1);
		// Each row title combines the student, the request kind and the read state in brackets.
		assertEquals("[王小明][ 请假][未阅读]", rowText(history, 0, R.id.tv_entrust_title));

		Activity teacher = tap(login("13800000002"), R.id.leave_entrust, TeacherEntrustLeaveInfoActivity.class);
		ListView requests = teacher.findViewById(R.id.lv_teacher_entrust);
		AppHost.waitFor(() -> requests.getCount() > 0);
		assertEquals("[王小明][ 请假][未阅读]", rowText(requests, 0, R.id.tv_entrust_title));
		// Item click with the row's view, position 0 and id 0.
		requests.performItemClick(row(requests, 0), 0, 0);
		AppHost.waitFor(() -> shadowOf(teacher).peekNextStartedActivity() != null);
		Intent open = shadowOf(teacher).getNextStartedActivity();
		assertEquals(EntrustLeaveDetailActivity.class.getName(), open.getComponent().getClassName());
		EntrustLeaveDetailActivity detail = Robolectric.buildActivity(EntrustLeaveDetailActivity.class, open).setup().get();
		assertTrue(((TextView) detail.findViewById(R.id.content)).getText().toString().contains("带孩子去看牙医"));
		detail.findViewById(R.id.back).performClick();
		// Robolectric does not hand results back on its own. The detail screen's result code and
		// intent are forwarded to the teacher's list, which then shows the row as read.
		shadowOf(teacher).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		AppHost.waitFor(() -> "[王小明][ 请假][已阅读]".equals(rowText(requests, 0, R.id.tv_entrust_title)));
		// The loading dialog shown during that reload has been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Activity again = tap(login("13800000001"), R.id.leave_entrust, Parent2EntrustLeaveActivity.class);
		ListView read = again.findViewById(R.id.id_listview_entrust);
		AppHost.waitFor(() -> read.getCount() > 0);
		// The parent, logging in again, sees the same read state the teacher's visit set.
		assertEquals("[王小明][ 请假][已阅读]", rowText(read, 0, R.id.tv_entrust_title));
	}

	@Test
	public void leaveWithoutTotalHoursIsSent() throws Exception {
		Activity leave = tap(login("13800000001"), R.id.leave_entrust, Parent2EntrustLeaveActivity.class);
		ListView history = leave.findViewById(R.id.id_listview_entrust);
		leave.findViewById(R.id.radioLeave).performClick();
		((EditText) leave.findViewById(R.id.content)).setText("上午去医院复查，请假半天。");
		((EditText) leave.findViewById(R.id.et_total_hour)).setText("");
		answered();
		int before = history.getCount();
		leave.findViewById(R.id.send_button).performClick();
		AppHost.waitFor(() -> history.getCount() == before + 1);
	}

	@Test
	public void shortTextsAndWrongLeaveDatesAreRefused() throws Exception {
		Activity work = tap(login("13800000002"), R.id.home_word_tl, FamilyWordActivity.class);
		((EditText) work.findViewById(R.id.id_chat_msg)).setText("好");
		work.findViewById(R.id.btn_send_work).performClick();
		// The one-character text is refused locally. The toast is already there without waiting,
		// so no request was needed.
		assertEquals("输入的内容要在2个字到100个字之间!", ShadowToast.getTextOfLatestToast());

		Activity leave = tap(login("13800000001"), R.id.leave_entrust, Parent2EntrustLeaveActivity.class);
		leave.findViewById(R.id.radioEntrust).performClick();
		((EditText) leave.findViewById(R.id.content)).setText("好");
		leave.findViewById(R.id.send_button).performClick();
		assertEquals(leave.getString(R.string.entrust_leave_content_invalid), ShadowToast.getTextOfLatestToast());
		// The input panel stays open with the text, so the user can correct it.
		assertEquals(View.VISIBLE, leave.findViewById(R.id.buttom_input_lv).getVisibility()); // left to correct

		leave.findViewById(R.id.radioLeave).performClick();
		((EditText) leave.findViewById(R.id.content)).setText("家里有事，请假两天。");
		((EditText) leave.findViewById(R.id.et_to_day)).setText("");
		leave.findViewById(R.id.send_button).performClick();
		assertEquals(leave.getString(R.string.entrust_leave_date_range_invalid), ShadowToast.getTextOfLatestToast());
	}

	private static Activity login(String phone) throws Exception {
		return AppHost.login(phone, "123456");
	}

	/** Taps a tile of the main screen and returns the screen it opens. */
	private static <T extends Activity> T tap(Activity main, int tile, Class<T> screen) {
		main.findViewById(tile).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getChildAt counts from the first visible row. For example, position 3 with row 2 first
		// visible gives child 1. A row scrolled out of view gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** The user drags the list upwards at its end; the screen loads the next page a second later. */
	private static void dragUp(View layout) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		long t = SystemClock.uptimeMillis();
		// Down at y 400, move to 200, up at 100, all at x 100 and 50 ms apart. The idle before
		// lets the list finish laying out.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
