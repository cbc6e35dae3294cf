/*
 * Declares two public string constants for other code to read.
 */
package com.zalviren.p.fkj.constant;

public class UmengCfg {
    public static final String APPID = "YOUR_UMENG_APPKEY";
    public static final String CHID = "";
}
