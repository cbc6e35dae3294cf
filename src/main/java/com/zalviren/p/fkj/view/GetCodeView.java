/*
 * A verification-code button: a click first asks the Checker, and only on approval does the view
 * start its countdown and pass the click on to the caller's listener. toState is the one place
 * state, text and enabled flag change, and the self-reposting runnable returns the view to the
 * idle state when the count runs out.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

public class GetCodeView extends AppCompatTextView {
    public static final int ST_INIT = 1;
    public static final int ST_TIME = 2;
    public static final int ST_IDLE = 3;
    private static final int MAX_TIME = 60;
    private View.OnClickListener listener;
    private int state = ST_INIT;
    private int time = 0;
    /**
     * Each tick lowers time from 60 and shows 59 down to 1. On the sixtieth tick time reaches 0
     * and the view switches to ST_IDLE, so the wait lasts about 60 seconds.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            time--;
            if (time > 0) {
                setText(toTimeText());
                postDelayed(this, 1000);
            } else {
                toState(ST_IDLE);
            }
        }
    };
    private Checker checker;

    public GetCodeView(Context context) {
        super(context);
        init();
    }

    public GetCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GetCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The internal handler is installed through super because the overridden
        // setOnClickListener only stores the caller's listener. Without it the Checker gate and
        // the countdown never run, and with no Checker every click is ignored.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checker == null || checker.onCheck() == false) {
                    return;
                }
                toState(ST_TIME);
                if (listener != null) {
                    listener.onClick(GetCodeView.this);
                }
            }
        });
    }

    public void toState(int state) {
        this.state = state;
        // Cancelling the pending tick first means repeated calls never run two countdowns.
        // Resetting time makes ST_TIME always start from 60.
        removeCallbacks(timeRunnable);
        time = MAX_TIME;
        setText(toStateText(state));
        if (state == ST_TIME) {
            postDelayed(timeRunnable, 1000);
            setEnabled(false);
        } else {
            setEnabled(true);
        }
    }

    private String toTimeText() {
        return String.format("%2d秒后重试", time);
    }

    private String toStateText(int state) {
        switch (state) {
            case ST_INIT:
                return "获取验证码";
            case ST_TIME: {
                return toTimeText();
            }
            case ST_IDLE: {
                return "重新获取";
            }
            default:
                throw new IllegalArgumentException("invalid state:" + state);
        }
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        listener = l;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting tick once the view leaves the window.
        removeCallbacks(timeRunnable);
    }

    public void setChecker(Checker checker) {
        this.checker = checker;
    }

    public interface Checker {
        boolean onCheck();
    }
}
