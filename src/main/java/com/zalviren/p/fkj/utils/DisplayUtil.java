/*
 * Converts dips to pixels at the display density of the given context.
 */
package com.zalviren.p.fkj.utils;

import android.content.Context;

public class DisplayUtil {

    /**
     * Rounds to the nearest pixel: 5dp at density 3 gives 15.
     */
    public static int dip2px(Context context, float dipValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // The added 0.5 turns the truncating cast into rounding for positive values.
        return (int) (dipValue * density + 0.5f);
    }
}
