/*
 * Holds a group's name and contact number; it has no behaviour.
 */
package com.zalviren.p.fkj.bean;

public class GroupInfo {
    public String name;
    public String contactNumber;
}
