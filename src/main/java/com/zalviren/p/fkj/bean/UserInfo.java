/*
 * Profile of a user, with converters from the login answer and to and from PostLove rows; the
 * avatar key goes through ImgUrl to become a URL.
 */
package com.zalviren.p.fkj.bean;

import android.text.TextUtils;

import com.zalviren.p.fkj.db.PostLove;
import com.zalviren.p.fkj.dbMgr.PostDbMgr;

import java.util.ArrayList;
import java.util.List;

public class UserInfo {
    public long userId;
    public long groupId;
    public String nickname;
    /**
     * Image key of the avatar.
     */
    public String avatar;
    public int gender;
    public String phone;

    public String getFullAvatar() {
        return ImgUrl.full(avatar);
    }

    public void updateAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname(String def) {
        // Null or empty gives def: with nickname "" and def "x" the result is "x".
        return TextUtils.isEmpty(nickname) ? def : nickname;
    }

    /**
     * Copies the login answer into info and returns it.
     */
    public static UserInfo to(UserToken token, UserInfo info) {
        // Fills the passed instance in place; the session token is not copied.
        info.userId = token.userId;
        info.groupId = token.groupId;
        info.nickname = token.nickname;
        info.avatar = token.avatar;
        info.gender = token.gender;
        info.phone = token.phone;
        return info;
    }

    /**
     * Rows for the post's lovers, keyed by PostDbMgr.loverKey.
     */
    public static List<PostLove> to(long postId, List<UserInfo> lovers) {
        // lovers must not be null; null entries are skipped, so two lovers with one of them null
        // give one row.
        List<PostLove> list = new ArrayList<>(lovers.size());
        for (UserInfo lover : lovers) {
            if (lover != null) {
                list.add(new PostLove(PostDbMgr.loverKey(postId, lover.userId), postId, lover.userId, lover.nickname));
            }
        }
        return list;
    }

    public static UserInfo to(PostLove postLove) {
        // A row holds only an id and a name, so avatar, gender and the rest stay at their
        // defaults.
        UserInfo info = new UserInfo();
        info.userId = postLove.getUserId();
        info.nickname = postLove.getUserName();
        return info;
    }
}
