package com.manuelpeinado.fadingactionbar;

import android.content.Context;

/**
 * Stand-in for the FadingActionBar library's helpers (not published): the one the app calls.
 */
public final class Utils {

    private Utils() {
    }

    /** Density-independent pixels to pixels on the context's display, rounded. */
    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
