/*
 * Plain stand-in for the ad service: it loads no ad. The screens call it where the real app loads
 * its content ad (onCreate and onDelayedAdLoad) and resets it (onRestart), so the ad container in
 * audio_main stays empty.
 */
package com.evnotro.nickyjamnewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load the content ad into the container (which may be null); loads nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would reset the ad state; there is none. */
    public static void reset() {
    }
}
