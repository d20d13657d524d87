/*
 * Builds the start screen from the package's own manifest. In onCreate it asks the PackageManager
 * for every declared activity, skips its own class, and adds each class name to screens and its
 * label to a parallel title list that a ListView shows. A tap takes the class name at the same
 * position and starts that activity by explicit intent. For that lookup to work, screens and the
 * adapter's titles must be filled in the same order.
 */
package com.mivorio.dev614087.app1011986;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start screen ("activity 000", the parent of every screen): lists the app's screens by their
 * titles and opens the one tapped.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
	/**
	 * Activity class names in the order their titles were added, so entry i always matches row i
	 * of the list.
	 */
	private final List<String> screens = new ArrayList<String>();

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.activity_000_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.activity_000_title);
		List<CharSequence> titles = new ArrayList<CharSequence>();
		try {
			// Every other activity the manifest declares is a screen of the app.
			for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES).activities)
				if (!info.name.equals(getClass().getName())) {
					screens.add(info.name);
					titles.add(info.loadLabel(getPackageManager()));
				}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// If the package lookup fails, both lists stay empty and the list shows no rows.
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position comes from the adapter, which holds one title per entry of screens.
		startActivity(new Intent().setClassName(this, screens.get(position)));
	}
}
