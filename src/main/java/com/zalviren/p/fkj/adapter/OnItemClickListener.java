/*
 * Click callback shared by the list adapters, which also holds the integer view-type codes those
 * adapters use for rows and clicked sub-views. The ViewType annotation lists the codes allowed
 * where it is applied. TYPE_OTHER and TYPE_GAP are declared but not listed in it.
 */
package com.zalviren.p.fkj.adapter;

import android.support.annotation.IntDef;
import android.view.View;

public interface OnItemClickListener<T> {

    int TYPE_OTHER = -1;
    int TYPE_ITEM = 0;
    int TYPE_FOOT = 1;
    int TYPE_EMPTY = 4;
    int TYPE_GAP = 3;
    int TYPE_GROUP = 6;
    int TYPE_ITEM_FIRST = 7;
    int TYPE_ITEM_LAST = 8;
    int TYPE_HOME = 9;

    /**
     * Values 100 to 104 identify a clicked sub-view; 105 to 110 are TodayAdapter's row kinds.
     */
    int TYPE_VIEW_LOVE = 100;
    int TYPE_VIEW_UNLOVE = 101;
    int TYPE_VIEW_COMMENT_BTN = 102;
    int TYPE_VIEW_COMMENT = 103;
    int TYPE_VIEW_DELETE = 104;
    int TYPE_NO_TOPIC = 105;
    int TYPE_NO_COMMENT = 106;
    int TYPE_TOPIC = 107;
    int TYPE_COMMENT = 108;
    int TYPE_MORE = 109;
    int TYPE_LINE = 110;

    @IntDef({TYPE_ITEM, TYPE_GROUP, TYPE_ITEM_FIRST, TYPE_ITEM_LAST, TYPE_FOOT, TYPE_EMPTY, TYPE_HOME,
            TYPE_VIEW_LOVE, TYPE_VIEW_UNLOVE,
            TYPE_VIEW_COMMENT_BTN, TYPE_VIEW_COMMENT,
            TYPE_VIEW_DELETE,
            TYPE_NO_TOPIC, TYPE_NO_COMMENT, TYPE_TOPIC, TYPE_COMMENT, TYPE_MORE, TYPE_LINE})
    @interface ViewType {
    }

    /**
     * The type is the row's view type or a sub-view code, and the holder is the clicked row's
     * holder. The adapters shown here pass either the holder's bound data or null as the tag.
     */
    void onItemClick(@ViewType int type, View view, SimpleHolder<T, ?> holder, Object tag);
}
