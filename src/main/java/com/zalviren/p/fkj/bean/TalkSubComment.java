/*
 * Holds one reply with its author, mentioned user and text; it has no behaviour.
 */
package com.zalviren.p.fkj.bean;

/**
 * A reply to a TalkComment. discussId is the discussion it belongs to and commentId its own id,
 * the two path ids of the delete request. atUserId is 0 or below when no one is mentioned.
 */
public class TalkSubComment {
    public long discussId;
    public long commentId;
    public long publishUserId;
    public String nickname;
    /**
     * A raw image key; no ImgUrl helper is defined for it here.
     */
    public String avatar;
    public long atUserId;
    public String atUsername;
    public String content;
}
