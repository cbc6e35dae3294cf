/*
 * Pairs each server news type code with the label string and icon drawable used to show it. to()
 * resolves a code by scanning the constants and falls back to OTHER, and getFromIntent reads the
 * code from an Intent extra before calling to(), so neither returns null.
 */
package com.zalviren.p.fkj.bean;

import android.content.Intent;

import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.http.Api;

public enum NewsType {
    NOTICE(Api.NEWS_TYPE_NOTICE, R.string.news_type_notice, R.drawable.icon_news_type_notice),
    NEWS(Api.NEWS_TYPE_NEWS, R.string.news_type_news, R.drawable.icon_news_type_news),
    LAW(Api.NEWS_TYPE_LAW, R.string.news_type_law, R.drawable.icon_news_type_law),
    HISTORY(Api.NEWS_TYPE_HISTORY, R.string.news_type_history, R.drawable.icon_news_type_history),
    WARNING(Api.NEWS_TYPE_WARNING, R.string.news_type_warning, R.drawable.icon_news_type_warning),
    KNOWLEDGE(Api.NEWS_TYPE_KNOWLEDGE, R.string.news_type_knowledge, R.drawable.icon_news_type_knowledge),
    TODO(Api.NEWS_TYPE_TODO, R.string.news_type_todo, R.drawable.icon_news_type_todo),
    JOB(Api.NEWS_TYPE_JOB, R.string.news_type_job, R.drawable.icon_news_type_job),
    OTHER(Api.NEWS_TYPE_OTHER, R.string.news_type_other, R.drawable.icon_news_type_other);

    /**
     * The Api code that to() compares against.
     */
    public final int type;
    /**
     * String and drawable resource ids for the label and the icon.
     */
    public final int nameResId;
    public final int iconResId;

    NewsType(int type, int nameResId, int iconResId) {
        this.type = type;
        this.nameResId = nameResId;
        this.iconResId = iconResId;
    }

    /**
     * A value that matches no type, such as Api.NEWS_TYPE_NONE, gives OTHER.
     */
    public static NewsType to(int type) {
        // Linear scan in declaration order; the first constant whose code matches wins.
        for (NewsType newsType : values()) {
            if (newsType.type == type) {
                return newsType;
            }
        }
        return OTHER;
    }

    /**
     * The extra holds the int type value, as SquareFragment and the news screens put it.
     */
    public static NewsType getFromIntent(String key, Intent intent) {
        // getIntExtra returns Api.NEWS_TYPE_NONE when the key is absent, so a missing extra ends
        // as OTHER.
        return to(intent.getIntExtra(key, Api.NEWS_TYPE_NONE));
    }
}
