/*
 * A post with its author, text, date and attachments; the avatar key goes through ImgUrl.
 */
package com.zalviren.p.fkj.bean;

import java.util.List;

public class Post {
    public long postId;
    public long userId;
    public String nickname;
    /**
     * Image key of the author's avatar.
     */
    public String avatar;
    public String content;
    public long publishDate;
    public List<Attachment> attachments;

    public String getFullAvatar() {
        // Null when avatar is empty.
        return ImgUrl.full(avatar);
    }

    public void updateAvatar(String avatar) {
        this.avatar = avatar;
    }
}
