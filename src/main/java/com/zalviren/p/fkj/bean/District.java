/*
 * Node in the province, city and district tree; parent_id points each row at its parent.
 */
package com.zalviren.p.fkj.bean;

/**
 * A province, city or district. parent_id is 0 for a province.
 */
public class District {
    public long id;
    public long parent_id;
    public String name;
    /**
     * "province-city-district", filled in locally by GroupService.
     */
    public String info;
}
