package com.mivorio.dev614087.app1011986;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, its toolbar and title, and goes Up to the
 * parent named by the screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/** The theme every screen of this app uses. */
	static final String THEME = "material";

	/** Tells whether a screen's parent can be reached with the named theme. */
	public static class NavigationHelper {
		public boolean isParentReachable(Activity activity, String theme) {
			// Only the "material" theme counts. A null theme gives false.
			return THEME.equals(theme);
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's own layout, which holds the toolbar. */
	protected abstract void setContentView();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the toolbar can be found in it.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Without a toolbar no support action bar is set, and setToolbarTitle() then falls back to
		// setTitle().
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No palette is taken from an image here: -1 tells the screen to keep its theme's colours.
		onToolbarSwatchReady(-1, -1);
		onDelayedAdLoad();
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
		else
			setTitle(resId);
	}

	/** Called once the screen is created, when ads may be loaded. */
	public void onDelayedAdLoad() {
	}

	/** Gives the toolbar's background and foreground colours, -1 where there is none. */
	protected void onToolbarSwatchReady(int background, int foreground) {
	}

	/**
	 * The inflater and the common flag are not used here. The menu goes to the default handling.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean common) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);
		// A detail screen only finishes, returning to whatever screen lies below it.
		if (!isDetailActivity())
			for (String parent : getParentClassNamesArray()) {
				Intent intent = new Intent().setClassName(this, parent);
				if (getPackageManager().resolveActivity(intent, 0) != null) {
					// CLEAR_TOP brings back an existing instance of the parent instead of stacking
					// a new one.
					startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
					break;
				}
			}
		// The screen finishes even when no parent resolved.
		finish();
		return true;
	}
}
