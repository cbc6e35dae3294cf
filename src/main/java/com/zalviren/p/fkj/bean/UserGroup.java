/*
 * Group record placed in a province, city and district by their ids.
 */
package com.zalviren.p.fkj.bean;

/**
 * A group within a district. sort is the pinyin sort key of the name; its first letter heads the
 * group list sections.
 */
public class UserGroup {
    public long id;
    public String name;
    public long provinceId;
    public long cityId;
    public long districtId;
    /**
     * Private with only a getter, so no shown code writes it.
     */
    private String sort;

    public String getSort() {
        return sort;
    }
}
