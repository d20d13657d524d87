package com.mivorio.dev614087.app1011986;

import android.content.Context;

/** Looks up the app's settings a screen needs. */
public final class LocaleUtils {
	/** The resource id of the theme the app's screens use (0 when none is set). */
	public static int resolveThemeId(Context context) {
		// This is the theme declared for the application as a whole.
		return context.getApplicationInfo().theme;
	}

	/** The app's name, as shown in the theme with the given id. */
	public static String getAppName(Context context, int themeId) {
		// The name is read through a wrapper carrying the given theme. A theme id of 0 leaves the
		// base context's theme.
		return new android.view.ContextThemeWrapper(context, themeId).getString(R.string.app_name);
	}
}
