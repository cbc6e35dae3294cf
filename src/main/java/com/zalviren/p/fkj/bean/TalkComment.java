/*
 * Discussion entry with the author's nickname, avatar key, text, date and replies; the avatar key
 * goes through ImgUrl.
 */
package com.zalviren.p.fkj.bean;

import java.util.List;

/**
 * A discussion posted under a Talk, with the replies to it.
 */
public class TalkComment {
    public long discussId;
    public String nickname;
    /**
     * Image key of the author's avatar.
     */
    public String avatar;
    public String content;
    public long publishDate;
    public List<TalkSubComment> discussCommentList;

    public String getFullAvatar() {
        // Null when avatar is empty.
        return ImgUrl.full(avatar);
    }
}
