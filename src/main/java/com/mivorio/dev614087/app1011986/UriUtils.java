package com.mivorio.dev614087.app1011986;

import android.net.Uri;

/** Tests and texts for the links a web screen meets. */
public final class UriUtils {
	/** The scheme of the app's own links. */
	static final String APP_SCHEME = "mivorio";

	/** Whether the URI is one of the app's own links. */
	public static boolean isAppActionUri(Uri uri) {
		// The scheme is compared as written and case-sensitively, so "Mivorio:" does not match.
		return APP_SCHEME.equals(uri.getScheme());
	}

	/** Whether the URI is a page the app itself holds: a bundled asset page or about:blank. */
	public static boolean isInternalUri(Uri uri) {
		// Any about: URI counts, not only about:blank. getPath() is checked because an opaque URI
		// has none.
		return "about".equals(uri.getScheme()) || ("file".equals(uri.getScheme())
				&& uri.getPath() != null && uri.getPath().startsWith("/android_asset/"));
	}

	/** The URI as a person reads it, with its escapes decoded. */
	public static String getDisplayText(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** A display text without surrounding white space. */
	public static String trimDisplayText(String text) {
		// Only characters up to U+0020 are removed.
		return text.trim();
	}

	/** A tel link as the dialer takes it: tel:NUMBER, also from a link written tel://NUMBER. */
	public static Uri toDialUri(Uri uri) {
		String number = uri.getSchemeSpecificPart();
		if (number.startsWith("//"))
			number = number.substring(2);
		return Uri.fromParts("tel", number, null);
	}
}
