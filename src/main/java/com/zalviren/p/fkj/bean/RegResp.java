/*
 * Holds a session token and a user id returned together; it has no behaviour.
 */
package com.zalviren.p.fkj.bean;

public class RegResp {
    public String token;
    public long userId;
}
