/*
 * Static checks on the device's active network, read through the application instance's
 * ConnectivityManager. One method reports whether that network is available; the others report
 * whether it is a Wi-Fi-like link, sorting the legacy network type constants into two groups.
 */
package com.zalviren.p.fkj.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.zalviren.p.fkj.FkjApplication;

public class NetHelper {

    /**
     * 网络是否可用
     */

    public static boolean isNetworkAvailable() {
        boolean isAvailable = false;
        // Uses the application singleton, so these helpers need no caller Context.
        ConnectivityManager connectivityManager = (ConnectivityManager) FkjApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case
        // reports false.
        if (activeNetwork != null) {
            isAvailable = activeNetwork.isAvailable();
        }
        Log.d("zzh", "push status isAvailable:" + isAvailable);
        return isAvailable;
    }

    /**
     * 当前网络是否为WLAN网络
     * @return  是否为WLAN网络
     */
    public static boolean isWlanNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) FkjApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // TYPE_DUMMY is the fallback for no network or an unavailable one, and it falls through to
        // false below.
        int type = ConnectivityManager.TYPE_DUMMY;
        if (activeNetwork != null && activeNetwork.isAvailable()) {
            type = activeNetwork.getType();
        }
        return isWlanNetwork(type);
    }

    /**
     * wlan相关网络被认为是WLAN网络
     */
    public static boolean isWlanNetwork(int type) {
        // Only WiMAX, Wi-Fi and Ethernet count as WLAN. Bluetooth, every mobile variant, dummy and
        // any unlisted type return false.
        switch (type) {
            case ConnectivityManager.TYPE_WIMAX:// WiMAX
            case ConnectivityManager.TYPE_WIFI:// WIFI
            case ConnectivityManager.TYPE_ETHERNET:// 以太网
                return true;
            case ConnectivityManager.TYPE_BLUETOOTH:// 蓝牙

            case ConnectivityManager.TYPE_MOBILE:// 移动网络
            case ConnectivityManager.TYPE_MOBILE_DUN:// 移动DUN
            case ConnectivityManager.TYPE_MOBILE_HIPRI:// 高优先级的移动连接
            case ConnectivityManager.TYPE_MOBILE_MMS:// 移动MMS
            case ConnectivityManager.TYPE_MOBILE_SUPL:// 移动SUPL
            case ConnectivityManager.TYPE_DUMMY:// 假数据连接
            default:
                return false;
        }
    }
}
