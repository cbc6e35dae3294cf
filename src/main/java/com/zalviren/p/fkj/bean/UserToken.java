/*
 * Fields returned at login; UserInfo.to copies all of them into a UserInfo except token.
 */
package com.zalviren.p.fkj.bean;

/**
 * Login answer: the session token plus the user's profile.
 */
public class UserToken {
    public String token;
    public long userId;
    public long groupId;
    public String nickname;
    public String avatar;
    public int gender;
    public String phone;
}
