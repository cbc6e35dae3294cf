/*
 * Connects Glide to CustomImageSizeModel: Glide passes in the target's measured width and height,
 * and getUrl turns them into the sized URL that BaseGlideUrlLoader then fetches.
 */
package com.zalviren.p.fkj.photopicker;

import android.content.Context;

import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

/**
 * Lets Glide load a CustomImageSizeModel from the URL for the size it is asked for.
 */
public class CustomImageSizeUrlLoader extends BaseGlideUrlLoader<CustomImageSizeModel> {

    public CustomImageSizeUrlLoader(Context context) {
        super(context);
    }

    @Override
    protected String getUrl(CustomImageSizeModel model, int width, int height) {
        return model.requestCustomSizeUrl(width, height);
    }
}
