package com.mivorio.dev614087.app1011986;

/** The app's resource tables that its views read. */
public final class AppResources {
	public static final class StyleableAttrs {
		public static final int[] TintableImageView = R.styleable.TintableImageView;
	}
}
