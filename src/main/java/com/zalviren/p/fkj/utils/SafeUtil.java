/*
 * Conversions that never throw: each one catches the exception and hands back a default value
 * instead.
 */
package com.zalviren.p.fkj.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// 不会抛异常的转换方法
// 如果有能以静默的方式处理的类型转换，可在此添加转换方法
public class SafeUtil {
    // 避免安全检查警告
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        if (o == null)
            return null;
        // The cast is unchecked, so a wrong type fails with ClassCastException only where the
        // caller stores the result.
        return (T) o;
    }

    // Integer.parseInt会抛异常
    public static int toInt(String s) {
        // Returns -1 on failure, so a real input of "-1" cannot be told apart from bad input.
        int value = -1;

        try {
            value = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return value;
    }

    // Integer.parseInt会抛异常
    public static int toInt(String s, int fallback) {
        int value = fallback;
        try {
            value = Integer.parseInt(s);
        } catch (Exception e) {
        	 Log.e("CommonUtil", "toInt:"+s+" exception");
        }
        return value;
    }
    
    /**
     * <br>功能简述:尝试将字符串转换为int，如果出现异常返回默认值0
     */
    public static int tryParseToInt(String str){
    	int n = 0;
    	try{
    		n = Integer.parseInt(str);
    	}catch(Exception e){
    		 Log.e("CommonUtil", "tryParseToInt:"+str+" exception");
    	}
    	return n;
    }
    /**
	 * <br>功能简述:尝试将字符串转换为float，出现异常则返回默认值0.0
	 */
	public static float tryParseToFloat(String str){
		float n = 0;
		try{
			n = Float.parseFloat(str);
		}catch(Exception e){
			 Log.e("CommonUtil", "tryParseToFloat:"+str+" exception");
		}
		return n;
	}

    // 返回ArrayList
    public static <T> ArrayList<T> toArrayList(List<T> items) {
        // An ArrayList is returned as is, so later changes show in the caller's list. Other lists
        // are copied, and null makes the ArrayList constructor throw NullPointerException.
        if (items instanceof ArrayList) {
            return (ArrayList<T>) items;
        } else {
            return new ArrayList<T>(items);
        }
    }
}
