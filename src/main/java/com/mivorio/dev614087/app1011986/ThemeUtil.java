package com.mivorio.dev614087.app1011986;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the app's themes, for the controls that are tinted in code. */
public final class ThemeUtil {
    /** The resource id a theme attribute points at, or 0 when the theme doesn't set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set, references are followed through to the final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme (a style resource) laid over its own. */
    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text colour, which its icons and texts are drawn in. */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed by the theme's disabled alpha, for controls that are off. */
    public static int getSecondaryColor(Context context, int color) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // A theme without disabledAlpha dims by 0.5. For example, alpha 255 becomes round(127.5) =
        // 128.
        float alpha = values.getFloat(0, 0.5f);
        // The array is returned to the pool here and must not be read afterwards.
        values.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour a theme attribute gives (a colour or a colour list's default), or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // A colour list gives its default colour, and an unset attribute gives 0, which is
        // transparent.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
