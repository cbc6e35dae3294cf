/*
 * Holds one discussion topic with its text, comment count and publish date.
 */
package com.zalviren.p.fkj.bean;

import java.io.Serializable;

/**
 * A discussion topic. Serializable because TalkListFragment hands it to TalkDetailActivity as an
 * Intent extra.
 */
public class Talk implements Serializable {
    public long id;
    public String title;
    public String content;
    public int commentCount;
    public long publishDate;
}
