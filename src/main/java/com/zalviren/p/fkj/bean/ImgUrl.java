/*
 * Static helpers that turn image keys into loadable URLs.
 */
package com.zalviren.p.fkj.bean;

import android.net.Uri;
import android.text.TextUtils;

import com.zalviren.p.fkj.http.Urls;

/**
 * Image keys from the server are paths on the image host: "a/b.jpg" gives
 * Urls.IMG_URL_HOST + "/a/b.jpg". A value that already has a scheme (res:, http:, file:) is
 * returned as it is, and an empty key gives null.
 */
final class ImgUrl {
    /**
     * Qiniu image view: scales down to at most 480 px wide for list thumbnails.
     */
    private static final String THUMBNAIL_QUERY = "?imageView2/2/w/480";

    private ImgUrl() {}

    static String full(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        // Uri.parse finds a scheme only before a colon, so "a/b.jpg" has none and "res:..." has
        // one.
        if (Uri.parse(key).getScheme() != null) {
            return key;
        }
        return Urls.IMG_URL_HOST + "/" + key;
    }

    static String thumbnail(String key) {
        // Handing these cases to full keeps the query off null and off URIs that are not host
        // keys; without it an empty key would give "null?imageView2/2/w/480".
        if (TextUtils.isEmpty(key) || Uri.parse(key).getScheme() != null) {
            return full(key);
        }
        return full(key) + THUMBNAIL_QUERY;
    }
}
