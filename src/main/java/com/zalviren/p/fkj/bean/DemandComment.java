/*
 * Holds the text of one comment under a Demand.
 */
package com.zalviren.p.fkj.bean;

public class DemandComment {
    public String content;
}
