/*
 * Holds one question's id, title, description, page URL and date.
 */
package com.zalviren.p.fkj.bean;

/**
 * A question; url is the page QuestionActivity shows.
 */
public class Question {
    public long id;
    public String title;
    public String description;
    public String url;
    public long publishDate;
}
