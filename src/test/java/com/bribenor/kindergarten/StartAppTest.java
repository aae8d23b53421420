/*
 * Opens the app as a launcher tap would and records the first screen. start binds the web service,
 * builds LoginActivity from a MAIN/LAUNCHER intent through a full Robolectric setup, and hands it
 * to save. save lays the window out at a fixed size, draws it into a bitmap for the PNG, then
 * walks the view tree with dump for the text file. The assertions pass only if both login fields
 * are visible once the screen is resumed.
 */
package com.bribenor.kindergarten;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bribenor.kindergarten.activity.LoginActivity;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

/**
 * The app's start on this machine (README): boots SmartKindApplication from the manifest in
 * Robolectric, opens the launcher screen and writes what it shows under target/start/
 * (screen.png and screen.txt, the text of its views). Run: mvn -q test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartAppTest {

	@Test
	public void start() throws Exception {
		// Done before the activity is built, so that any bind the login screen makes while it is
		// created gets the service's binder.
		AppHost.bindWebService();
		Intent launcher = launcherIntent();
		// setup() takes the activity through create, start, resume and visible, so the views are
		// attached when saved and checked.
		Activity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
		save(activity, new File("target/start"));
		// isShown is true only if the view and every ancestor are visible and attached to the
		// window.
		assertTrue(activity.findViewById(R.id.cet_phone).isShown());
		assertTrue(activity.findViewById(R.id.cet_pwd).isShown());
	}

	private static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return intent;
	}

	/** Writes the activity's window as a PNG and the text of its views, one line a view. */
	public static void save(Activity activity, File dir) throws Exception {
		dir.mkdirs();
		View root = activity.getWindow().getDecorView();
		// A fixed 480 by 800 size gives the PNG the same dimensions whatever display Robolectric
		// emulates.
		int w = 480, h = 800;
		// EXACTLY specs force the decor view to that size; measure and layout must both run before
		// draw, or the views would still have zero size.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		try (PrintWriter text = new PrintWriter(new File(dir, "screen.txt"), "UTF-8")) {
			text.println(activity.getClass().getName());
			dump(root, "", text);
		}
	}

	/**
	 * Invisible or gone views are skipped together with their whole subtree, so the text lists
	 * only what can be seen.
	 */
	private static void dump(View view, String indent, PrintWriter out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		// Views without an id have -1, and ids with no resource entry make the lookup throw, which
		// leaves the id part empty.
		if (view.getId() > 0) {
			try {
				id = " #" + view.getResources().getResourceEntryName(view.getId());
			} catch (RuntimeException e) {
				id = "";
			}
		}
		String text = "";
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			text = " \"" + tv.getText() + "\"";
			// An empty EditText shows its hint, so the hint is written in its place.
			if (view instanceof EditText && tv.getText().length() == 0 && tv.getHint() != null) {
				text += " (hint \"" + tv.getHint() + "\")";
			}
		}
		out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Each level of nesting adds two spaces, so the lines show the tree's depth.
				dump(group.getChildAt(i), indent + "  ", out);
			}
		}
	}
}
