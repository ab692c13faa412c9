package com.evnotro.nickyjamnewsongs;

import android.content.Context;

/**
 * The application's name, used in the share fallback text "listening to <app>".
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource of the application label (android:label in the manifest), or 0 when
     * the label is not a resource.
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The application name from the resource found by getAppNameResId; for an id of 0 or -1 the
     * label is read from the package manager instead.
     */
    public static String getAppName(Context context, int nameResId) {
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
