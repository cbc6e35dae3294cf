/*
 * Reads the server base addresses once, at class load, from the fkj.api, fkj.host and fkj.img
 * system properties, with fixed defaults.
 */
package com.zalviren.p.fkj.http;

public class Urls {
    //API_URL
    public static final String API_URL = System.getProperty("fkj.api", "http://203.0.113.10/smart/");
    public static final String HOST = System.getProperty("fkj.host", "http://203.0.113.10");

    //七牛URL
    public static final String IMG_URL_HOST = System.getProperty("fkj.img", "http://images.example");



}
