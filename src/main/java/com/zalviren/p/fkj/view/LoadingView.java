/*
 * Provides an overlay view for long tasks. Every constructor inflates the same layout into this
 * frame and keeps its message text view, so setMsg works however the view was created. Screens
 * show or hide it with setVisibility and change the text while it is shown.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalviren.p.fkj.R;

/**
 * A loading overlay: a spinner with a message. It is clickable, so while shown it takes the
 * touches meant for the views under it.
 */
public class LoadingView extends FrameLayout {
    private TextView msgView;

    public LoadingView(Context context) {
        super(context);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Inflating with this view as the root attaches the layout as the frame's child, so no
        // extra attach step is needed.
        LayoutInflater.from(context).inflate(R.layout.view_loading, this);
        msgView = findViewById(R.id.loading_msg);
        setClickable(true);
    }

    public void setMsg(String msg) {
        msgView.setText(msg);
    }
}
