/*
 * Holds one news list entry: its id, Api type code, title, intro, source and publish date; it has
 * no behaviour.
 */
package com.zalviren.p.fkj.bean;

/**
 * A news list item. type is one of Api's NEWS_TYPE_* values.
 */
public class Abstract {
    public long id;
    public int type;
    public String title;
    public String intro;
    public String source;
    public long publishDate;
}
