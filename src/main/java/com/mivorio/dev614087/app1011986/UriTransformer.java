package com.mivorio.dev614087.app1011986;

import android.net.Uri;

/** Gives the URI a link is handed on with, to another app or to a browser. */
public final class UriTransformer {
	/** The URI handed to another app: the link's own. The int is taken but has no use here. */
	public static Uri transform(Uri uri, int code) {
		// The argument is always returned unchanged, and the code is ignored.
		return uri;
	}

	/** The URI a browser opens for a page: the page's own address. */
	public static Uri toExternalUri(Uri uri) {
		return uri;
	}
}
