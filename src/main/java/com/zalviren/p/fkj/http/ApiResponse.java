/*
 * Holds a generic server reply: numeric code, message and typed payload, plus HTTP code and
 * string-valued status fields.
 */
package com.zalviren.p.fkj.http;

public class ApiResponse<T> {

    public static final int CODE_200 = 10001;
    public static final String SUCCESS_CODE = "200";
    public int code;
    public String message;
    public T data;

    public int httpCode;
    public String resultCode;
    public String success;
    public String exception;


}
