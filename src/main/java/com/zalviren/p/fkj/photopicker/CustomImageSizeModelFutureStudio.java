/*
 * Wraps a stored image's URL so that a loader can request the image at a given pixel size; the
 * size is added to the fixed base URL as a query.
 */
package com.zalviren.p.fkj.photopicker;

/**
 * An image URL on the Qiniu store, which scales the image when asked through imageView2.
 */
public class CustomImageSizeModelFutureStudio implements CustomImageSizeModel {
    private final String baseImageUrl;

    public CustomImageSizeModelFutureStudio(String baseImageUrl) {
        this.baseImageUrl = baseImageUrl;
    }

    /**
     * Mode 2 fits the image within width x height, keeping its ratio. For example, 2000 x 2000
     * gives "url?imageView2/2/w/2000/h/2000".
     */
    @Override
    public String requestCustomSizeUrl(int width, int height) {
        // baseImageUrl must not already carry a query string, because this suffix starts with '?'.
        return baseImageUrl + "?imageView2/2/w/" + width + "/h/" + height;
    }
}
