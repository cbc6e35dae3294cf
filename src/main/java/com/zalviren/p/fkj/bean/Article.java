/*
 * Holds the body of one news article and nothing else.
 */
package com.zalviren.p.fkj.bean;

/**
 * A news article; content is HTML.
 */
public class Article {
    public String content;
}
