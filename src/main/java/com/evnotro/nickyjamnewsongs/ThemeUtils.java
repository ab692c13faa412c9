package com.evnotro.nickyjamnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the screens: the toolbar theme overlay (attribute toolbar_theme) and the
 * tints of the music controls derived from it.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Resource id that the theme attribute points to (e.g. the toolbar theme overlay of
     * R.attr.toolbar_theme); 0 when the theme does not set it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Colour of a theme attribute such as R.attr.colorPrimary, whether the theme gives it as a
     * colour or as a colour resource; 0 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /**
     * colorPrimary as seen through the given theme overlay (the toolbar theme): the colour the
     * toolbar is drawn with. Falls back to the activity theme's colorPrimary when the overlay does
     * not set it.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray a = new ContextThemeWrapper(context, themeResId)
                .obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * A tint readable on the given background colour: near-white on dark colours, near-black on
     * light ones.
     */
    public static int getContrastColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? 0xdf000000 : 0xdfffffff;
    }

    /**
     * The inactive tint: the active tint blended half way towards the background colour, keeping
     * the active tint's alpha.
     */
    public static int getDimColor(int color, int activeColor) {
        return Color.argb(Color.alpha(activeColor),
                (Color.red(color) + Color.red(activeColor)) / 2,
                (Color.green(color) + Color.green(activeColor)) / 2,
                (Color.blue(color) + Color.blue(activeColor)) / 2);
    }
}
