package com.mivorio.dev614087.app1011986;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links outside the web screen: in a browser, in the app that takes a scheme, or, for the
 * app's own links, in the app's screen the link names.
 */
public final class LinkOpener {
	/** Extra naming the bundled page a web screen opens, e.g. "/index.html". */
	static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev614087.app1011986.NAVIGATION_PAGE";

	/** Opens the URL in a browser; throws ActivityNotFoundException when none is installed. */
	public static void openInBrowser(Context context, String url) {
		// CATEGORY_BROWSABLE limits the match to apps that accept browsable links.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The intent that hands the URI to the app taking its scheme: sms/smsto write a message. */
	public static Intent buildIntent(Uri uri, String scheme) {
		// Both sms and smsto are sent as ACTION_SENDTO. Every other scheme gets ACTION_VIEW.
		if ("sms".equals(scheme) || "smsto".equals(scheme))
			return new Intent(Intent.ACTION_SENDTO, uri);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * Opens an app link, mivorio://SCREEN[/PAGE]: the app's screen SCREEN (its class name), showing
	 * its bundled page PAGE when one is given. False when the app has no such screen.
	 */
	public static boolean openAppUri(Activity activity, Uri uri) {
		if (uri.getHost() == null || uri.getHost().length() == 0)
			return false;
		Intent intent = new Intent().setClassName(activity,
				activity.getPackageName() + "." + uri.getHost());
		// Resolving first means a link to an unknown screen returns false instead of throwing
		// ActivityNotFoundException.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null)
			return false;
		String page = uri.getPath();
		// A bare "/" carries no page, so only paths longer than one character are passed on.
		if (page != null && page.length() > 1)
			intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
		activity.startActivity(intent);
		return true;
	}
}
