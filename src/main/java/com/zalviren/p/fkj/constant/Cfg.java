/*
 * Declares three public string constants for other code to share.
 */
package com.zalviren.p.fkj.constant;

public class Cfg {

    public static final String SP_FILE_NAME = "fkj.ini";
    public static final String DISTRICT_AT_ASSET = "district";
    public static final String ROOT_DIR = "fkj";
}
