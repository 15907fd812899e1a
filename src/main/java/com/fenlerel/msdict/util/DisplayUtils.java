/*
 * Converts dp to pixels by the system display density, e.g. 8 dp at density 2 gives 16 px.
 */
package com.fenlerel.msdict.util;

import android.content.res.Resources;

public class DisplayUtils {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
