/*
 * A published demand with its author's nickname, avatar key, text, date and the comments under it.
 */
package com.zalviren.p.fkj.bean;

import java.util.List;

public class Demand {
    public long demandId;
    public String nickname;
    /**
     * Image key of the author's avatar.
     */
    public String avatar;
    public String content;
    public long publishDate;
    public List<DemandComment> demandCommentList;

    public String getFullAvatar() {
        // Null when avatar is empty.
        return ImgUrl.full(avatar);
    }
}
