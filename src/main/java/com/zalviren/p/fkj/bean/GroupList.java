/*
 * Wraps a list of UserGroup entries under the field data.
 */
package com.zalviren.p.fkj.bean;

import java.util.List;

public class GroupList {
    public List<UserGroup> data;
}
