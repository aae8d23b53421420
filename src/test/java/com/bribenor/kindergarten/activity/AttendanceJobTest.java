/*
 * Logs in as seeded accounts of different roles and checks the attendance screen each one gets.
 * openAttendance logs in through AppHost, taps attendance and builds whichever activity the tap
 * started, asserting its class: parents and the head teacher get the check-in list, teachers the
 * day view. Lists are paged by a simulated upward drag. The main looper is paused, so later moves
 * its clock to run delayed posts, while AppHost.waitFor covers replies that arrive on server
 * threads.
 */
package com.bribenor.kindergarten.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.bribenor.kindergarten.AppHost;
import com.bribenor.kindergarten.R;
import com.bribenor.kindergarten.bean.AttendanceGroupBean;
import com.bribenor.kindergarten.bean.CheckOnDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Attendance: a parent's and the head teacher's check-in records, a teacher's day by day. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobTest {

	/**
	 * The toast the screens show when a query returns no rows; it marks that paging has reached
	 * the end.
	 */
	private static final String NO_DATA = "暂时没有查询到数据!";

	/**
	 * No systemContext call here, because AppHost.login sets it before building the login screen.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		AppHost.bindWebService();
	}

	/** Taps "attendance" on the home tab and builds the screen it starts. */
	private static <T extends Activity> T openAttendance(String phone, Class<T> screen) throws Exception {
		// Every account these tests use has the seeded password 123456.
		Activity main = AppHost.login(phone, "123456");
		main.findViewById(R.id.attendance).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Lets the screen's delayed work (posted for later) come due. */
	private static void later(long ms) {
		// idleFor advances the looper's clock and runs posts that fall due within that time; idle
		// alone would only run what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Only CheckOnDate items count as rows, so other list items such as headers or footers are
	 * left out.
	 */
	private static List<CheckOnDate> rows(ListView list) {
		List<CheckOnDate> rows = new ArrayList<CheckOnDate>();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof CheckOnDate) rows.add((CheckOnDate) list.getItemAtPosition(i));
		}
		return rows;
	}

	/** Drags the list upwards at its last row: the next page is asked for. */
	private static void dragUp(Activity screen, ListView list) {
		// Selecting the last row first puts the list at its end, where an upward drag asks for the
		// next page.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		View layout = screen.findViewById(R.id.rl_parent_checkon);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 300 and up at y 100, a 200 pixel drag upwards within 100 ms.
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
		// A second of clock time lets the delayed page load run.
		later(1000);
	}

	private static void assertNewestFirst(List<CheckOnDate> rows) {
		for (int i = 1; i < rows.size(); i++) {
			// Check times are compared as text; equal times pass, and text order matches time
			// order only for fixed-width times like the yyyy-MM-dd prefix checked below.
			assertTrue(rows.get(i - 1).getCheckTime().compareTo(rows.get(i).getCheckTime()) >= 0);
		}
	}

	@Test
	public void parentSeesTheChildsCheckInsWithPicturesToTheLastPage() throws Exception {
		ActivityParentCheckOnSchool screen = openAttendance("13800000001", ActivityParentCheckOnSchool.class);
		ListView list = (ListView) screen.findViewById(R.id.lv_parent_checkon);
		// The screen's first load is posted with a delay, so the clock is moved past it before
		// waiting.
		later(2000);
		AppHost.waitFor(() -> rows(list).size() > 0);
		List<CheckOnDate> rows = rows(list);
		// The parent sees exactly three records, the newest from today.
		assertEquals(3, rows.size());
		assertNewestFirst(rows);
		assertTrue(rows.get(0).getCheckTime().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		assertEquals("王爸爸", rows.get(0).getCheckPerson());
		TextView title = (TextView) list.getChildAt(0).findViewById(R.id.tv_checkon_title);
		assertEquals("接送人：王爸爸", title.getText().toString());
		// The picture URL is fetched to check that the server serves it as a PNG.
		HttpURLConnection picture = (HttpURLConnection) new URL(rows.get(0).getPicUrl()).openConnection();
		assertEquals("image/png", picture.getContentType());

		// Paging past the last page shows the no-data toast and leaves the row count unchanged.
		dragUp(screen, list);
		AppHost.waitFor(() -> NO_DATA.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, rows(list).size());
	}

	@Test
	public void headTeacherPagesThroughAllChildrensCheckIns() throws Exception {
		ActivityParentCheckOnSchool screen = openAttendance("13800000003", ActivityParentCheckOnSchool.class);
		ListView list = (ListView) screen.findViewById(R.id.lv_parent_checkon);
		later(2000);
		// The first page holds five rows; a drag must add more, covering several children's
		// check-ins.
		AppHost.waitFor(() -> rows(list).size() == 5);
		dragUp(screen, list);
		AppHost.waitFor(() -> rows(list).size() > 5);
		List<CheckOnDate> rows = rows(list);
		assertNewestFirst(rows);
		Set<String> persons = new HashSet<String>();
		for (CheckOnDate row : rows) persons.add(row.getCheckPerson());
		assertTrue(persons.containsAll(Arrays.asList("王爸爸", "李爸爸", "赵老师", "陈爷爷")));
		dragUp(screen, list);
		AppHost.waitFor(() -> NO_DATA.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Flattens the adapter into "group:child" strings in adapter order, so whole lists can be
	 * compared at once.
	 */
	private static List<String> names(ExpandableListView view) {
		List<String> names = new ArrayList<String>();
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			AttendanceGroupBean group = (AttendanceGroupBean) adapter.getGroup(g);
			for (int c = 0; c < group.getChildList().size(); c++) {
				names.add(group.getGroupName() + ":" + group.getChildList().get(c).getName());
			}
		}
		return names;
	}

	/**
	 * Format yyyy-M-d drops leading zeros, as the screen's date label does: a month or day below
	 * ten is one digit.
	 */
	private static String day(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -daysAgo);
		return new SimpleDateFormat("yyyy-M-d").format(c.getTime());
	}

	@Test
	public void teacherSeesTodayAndMovesToTheDayBeforeAndBack() throws Exception {
		AttendanceTeacherActivity screen = openAttendance("13800000002", AttendanceTeacherActivity.class);
		ExpandableListView am = (ExpandableListView) screen.findViewById(R.id.elv_am_list);
		ExpandableListView pm = (ExpandableListView) screen.findViewById(R.id.elv_pm_list);
		TextView date = (TextView) screen.findViewById(R.id.tv_month);
		// The day view starts on today.
		assertEquals(day(0), date.getText().toString());
		AppHost.waitFor(() -> !names(am).isEmpty());
		assertEquals(Arrays.asList("小一班:王小明", "小一班:李乐乐"), names(am));

		// The label changes at once on the tap; the lists change only after the server answers,
		// hence the waits.
		screen.findViewById(R.id.btn_prev_month).performClick();
		assertEquals(day(1), date.getText().toString());
		AppHost.waitFor(() -> names(am).size() == 3);
		assertEquals(Arrays.asList("小一班:王小明", "小一班:李乐乐", "小一班:赵安安"), names(am));
		assertEquals(Arrays.asList("小一班:李乐乐"), names(pm));

		screen.findViewById(R.id.btn_next_month).performClick();
		assertEquals(day(0), date.getText().toString());
		// Back on today, the morning list shrinks to today's two children once reloaded.
		AppHost.waitFor(() -> names(am).size() == 2);
		// A day after today is refused on the screen with a toast, without asking the server.
		screen.findViewById(R.id.btn_next_month).performClick();
		assertEquals("不能查询未来的哟", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aDayWithNoDataSaysSo() throws Exception {
		// This teacher's class has a child on leave today, shown in the leave list.
		AttendanceTeacherActivity screen = openAttendance("13800000004", AttendanceTeacherActivity.class);
		ExpandableListView leave = (ExpandableListView) screen.findViewById(R.id.elv_leave_list);
		AppHost.waitFor(() -> !names(leave).isEmpty());
		assertEquals(Arrays.asList("大一班:王小红"), names(leave));
		ExpandableListView am = (ExpandableListView) screen.findViewById(R.id.elv_am_list);
		screen.findViewById(R.id.btn_prev_month).performClick();
		AppHost.waitFor(() -> names(am).contains("大一班:陈果果"));
		// Two days back has no records, which the no-data toast reports.
		screen.findViewById(R.id.btn_prev_month).performClick();
		AppHost.waitFor(() -> NO_DATA.equals(ShadowToast.getTextOfLatestToast()));
	}
}
