/*
 * Finds the launcher activity through the package manager, as Android would from the manifest, and
 * builds it with Robolectric. start() returns that activity and prints describe(), which walks the
 * visible view tree and writes out the action bar title, each non-empty text and each adapter
 * item. Other tests call start() to reach the start screen.
 */
package com.mivorio.dev614087.app1011986;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app the way Android does, through the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Builds the activity that the launcher intent names, and prints what it shows. */
	static Activity start() throws Exception {
		// getLaunchIntentForPackage resolves the MAIN/LAUNCHER activity declared in the manifest,
		// so the test follows whatever the manifest names.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() drives the activity through create, start, resume and visible, so its views are
		// laid out and filled before they are read.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		System.out.println(describe(activity));
		return activity;
	}

	/** The screen's title and every text it shows, a line each. */
	static String describe(Activity activity) {
		// The cast and the action bar call assume an AppCompatActivity that has a support action
		// bar; any other activity makes this throw.
		StringBuilder out = new StringBuilder("[" + ((AppCompatActivity) activity).getSupportActionBar().getTitle() + "]\n");
		describe(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		// A hidden view is skipped together with all of its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// For an adapter view, each item's toString() is printed and its child rows are not
		// visited, so list entries are not printed twice. An adapter view with no adapter falls
		// through to the ViewGroup walk.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			for (int i = 0; i < ((AdapterView<?>) view).getAdapter().getCount(); i++)
				out.append("- ").append(((AdapterView<?>) view).getAdapter().getItem(i)).append('\n');
		} else if (view instanceof TextView && ((TextView) view).length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void launcherIntentShowsStartScreenWithItsTitle() throws Exception {
		Activity activity = start();
		// The launcher must name Activity000, and its action bar must carry the expected title.
		assertEquals(Activity000.class, activity.getClass());
		assertEquals("Mivorio", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
	}
}
