/*
 * Generic holder for one page of a server list plus its paging counts.
 */
package com.zalviren.p.fkj.bean;

import java.util.List;

/**
 * One page of a paged list. pageNum starts at 1; 0 means no page has been loaded.
 */
public class Page<T> {
    public int pageNum;
    public int pageSize;
    public int totalPages;
    public int totalElements;
    public List<T> data;
}
