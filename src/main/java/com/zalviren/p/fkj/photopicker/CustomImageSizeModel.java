/*
 * Supplies an image URL for a requested width and height.
 */
package com.zalviren.p.fkj.photopicker;

/**
 *修改图片大小
 */
public interface CustomImageSizeModel {
    String requestCustomSizeUrl( int width,  int height);
}
