/*
 * Measures, formats and clears the app's cached files. getFolderSize and deleteContents both walk
 * a tree recursively through listFiles. Both treat a null listing, which a missing or unreadable
 * directory gives, as empty.
 */
package com.zalviren.p.fkj.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class CacheUtils {

    /**
     * Total length of the files below dir, counted recursively. A missing directory counts 0.
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // A directory adds the total of its contents; its own length is not counted.
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Two decimals in the largest fitting unit: 1536 gives "1.50KB", 0 gives "0.00B".
     */
    public static String getFormatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // The loop stops at TB, so larger sizes show as many TB: 2^50 bytes gives 1024.00TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * Empties the internal cache, the external cache when storage is mounted, and each given
     * directory. The directories themselves stay.
     */
    public static void cleanApplicationData(Context context, String... dirPaths) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
        // dirPaths may be empty. A path that does not exist gives a null listing and is skipped.
        for (String path : dirPaths) {
            deleteContents(new File(path));
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children go first, because File.delete removes a directory only when it is
                // empty.
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                // Failures are not reported, and a file that cannot be deleted stays.
                file.delete();
            }
        }
    }
}
