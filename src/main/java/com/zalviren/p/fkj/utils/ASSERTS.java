/*
 * Assertion helpers whose methods all have empty bodies, so calls check nothing and never throw.
 */
package com.zalviren.p.fkj.utils;

/**
 * 断言工具, 当前为空实现
 */
public class ASSERTS {

    public static void notNull( Object object ) {

    }

    public static void isTrue( Boolean condition ) {

    }

    public static void isFalse( Boolean condition ) {

    }

    public static void isOnThread() {

    }

    public static void isOnMain() {

    }
}
