/*
 * Converts dips to pixels through the application's resources, so callers need no Context.
 */
package com.zalviren.p.fkj.utils;

import com.zalviren.p.fkj.FkjApplication;

public class DeviceUtil {

    /**
     * Dips to whole pixels at the app's display density, rounded: 1dp at density 2.75 gives 3.
     */
    public static int getPixelFromDip(float dip) {
        float density = FkjApplication.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values instead of truncating them.
        return (int) (dip * density + 0.5f);
    }
}
