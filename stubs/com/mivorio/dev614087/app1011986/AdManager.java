/*
 * Stand-in for the ad service: this build has no ad network, so no ad is ever shown and the
 * screens' ad containers stay empty.
 */
package com.mivorio.dev614087.app1011986;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
	/** Would fill the container with an ad for the slot; shows none. */
	public static void loadAd(Activity activity, LinearLayout container, Advertiser.Slot slot) {
	}

	/** Would refresh ads when a screen comes back; there are none. */
	public static void onActivityRestart() {
	}
}
