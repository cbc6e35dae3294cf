/*
 * Banner ad data whose image field goes through ImgUrl before it is loaded.
 */
package com.zalviren.p.fkj.bean;

/**
 * A banner ad. imageUrl is an image key, or a full URI such as the "res:" placeholder built by
 * LocalDataService. contentUrl is the page AdActivity opens, or null.
 */
public class AdBean {
    public String imageUrl;
    public String contentUrl;

    /**
     * Gives null for an empty imageUrl and returns a value with a scheme unchanged.
     */
    public String getFullImageUrl() {
        return ImgUrl.full(imageUrl);
    }
}
