/*
 * Provides a ViewPager whose touch interception cannot crash: the one override wraps the parent's
 * check and turns that exception into a log line plus a decision not to intercept.
 */
package com.zalviren.p.fkj.photopicker.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * ViewPager's onInterceptTouchEvent can throw IllegalArgumentException ("pointerIndex out of
 * range") on multi-touch. This one swallows it and does not intercept.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.w("zzh", "HackyViewPager " + e.getMessage());
            // Returning false leaves this event with the child view instead of starting a page
            // drag.
            return false;
        }
    }
}
