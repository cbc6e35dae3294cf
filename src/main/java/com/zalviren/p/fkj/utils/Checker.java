package com.zalviren.p.fkj.utils;

public class Checker {


    /**
     * 检测密码是否不少于6位
     *
     * @param pwd
     * @return 不少于6位返回null
     */
    public static String pwd( String pwd ) {
        // Returns null when valid and a message otherwise. A null pwd throws NullPointerException.
        if ( pwd.length() < 6 ) {
            return "请输入至少6位密码";
        }
        return null;
    }

    /**
     * 检查两次密码是否一致
     *
     * @param pwd
     * @param confirmPwd
     * @return
     */
    public static String confirmPwd( String pwd, String confirmPwd ) {
        // This is an exact, case-sensitive comparison, and a null pwd throws.
        if ( !pwd.equals( confirmPwd ) ) {
            return "新密码与确认密码不一致";
        }
        return null;
    }
}
