/*
 * Describes one attachment or upload, mapping its key to loadable URLs through ImgUrl and its type
 * string to a Media constant.
 */
package com.zalviren.p.fkj.bean;

/**
 * A file on the image host. The upload-token answer fills key and token; GetImageTokenTask then
 * marks it local and points url at the file to put. Post attachments carry key, type and size.
 */
public class Attachment {
    public String key;
    public String token;
    /**
     * Local file path while uploading.
     */
    public String url;
    /**
     * A Media name, e.g. "IMAGE".
     */
    public String type;
    public float width;
    public float height;
    /**
     * Transient, so Java serialization leaves it out.
     */
    public transient boolean isLocal;

    /**
     * Null when type names no Media.
     */
    public Media getMedia() {
        for (Media media : Media.values()) {
            // Matching uses name(), so it is case-sensitive: a type of "image" gives null.
            if (media.name().equals(type)) {
                return media;
            }
        }
        return null;
    }

    public void updateUrl4Path(String filePath) {
        this.url = filePath;
    }

    public String getFullUrl() {
        return ImgUrl.full(key);
    }

    /**
     * Adds the 480-px resize query unless the key is empty or already has a scheme.
     */
    public String getThumbnailUrl() {
        return ImgUrl.thumbnail(key);
    }
}
