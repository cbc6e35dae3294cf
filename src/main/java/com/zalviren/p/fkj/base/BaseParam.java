/*
 * Parameter bag for one task: a TaskEvent plus a string-keyed map of untyped values. It is filled
 * from alternating key/value varargs or from put calls, and read back through typed getters that
 * cast the stored object. The getters return a default when a key is absent, but a value stored as
 * a different type fails the cast.
 */
package com.zalviren.p.fkj.base;

import android.support.annotation.NonNull;

import com.zalviren.p.fkj.utils.ASSERTS;
import com.zalviren.p.fkj.utils.SafeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseParam {
    public final TaskEvent eventType;
    private Map<String, Object> params = new HashMap<>();

    /**
     * Example: to(E, "id", 5, "name", "a") maps id to 5 and name to "a"; a null varargs array
     * leaves the map empty.
     */
    public static BaseParam to(TaskEvent eventType, Object... params) {
        ASSERTS.notNull(eventType);
        BaseParam baseParam= new BaseParam(eventType);
        if (params != null) {
            baseParam.putMap(params);
        }
        return baseParam;
    }

    /**
     * Items are read as key, value, key, value; ASSERTS.isTrue checks that the count is even, and
     * each key is cast to String.
     */
    public void putMap(@NonNull Object... params){
        ASSERTS.isTrue(params.length%2==0);
        int keyValueCount = params.length / 2;
        for (int idx = 0; idx < keyValueCount; idx++) {
            put((String) params[idx * 2], params[idx * 2 + 1]);
        }
    }
    public BaseParam(TaskEvent eventType) {
        this.eventType = eventType;
    }

    public BaseParam put(String key, Object value) {
        params.put(key, value);
        return this;
    }


    public <T> T get(String key) {
        return params == null ? null : SafeUtil.cast(params.get(key));
    }

    public String getString(String key) {
        return (String) get(key);
    }

    /**
     * An absent key gives -1, so a stored -1 cannot be told apart from a missing key.
     */
    public int getInt(String key) {
        Integer value = (Integer) get(key);
        return value == null ? -1 : value;
    }
    public int getInt(String key,int def) {
        Integer value = (Integer) get(key);
        return value!=null ? value : def;
    }
    /**
     * Uses the same -1 default as getInt; the value must have been stored as a Long, for example
     * put("t", 5L) rather than put("t", 5).
     */
    public long getLong(String key) {
        return getLong(key, -1);
    }

    public long getLong(String key, long defValue) {
        if (params != null) {
            Long result = (Long) get(key);
            if (result != null) {
                defValue = result;
            }
        }
        return defValue;
    }

    public boolean getBoolean(String key,boolean defValue) {
        if (params != null) {
            Boolean result = (Boolean) get(key);
            if (result != null) {
                defValue = result;
            }
        }
        return defValue;
    }

    public Boolean getBoolean(String key) {
        return (Boolean)get(key);
    }
    public <T> List<T> getList(String key) {
        return (List<T>) get(key);
    }


}
