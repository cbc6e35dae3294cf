/*
 * A single-line reply box for a post. show decides whether to keep the draft, sets the hint,
 * records the post and user ids and raises the keyboard. Send only notifies OnClickSendListener,
 * which reads the stored ids and text back. A tap outside the inner frame or the back key hides
 * the box and keeps the text.
 */
package com.zalviren.p.fkj.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalviren.p.fkj.R;

public class InputView extends FrameLayout {
    protected InputMethodManager inputManager;
    private EditText contentView;
    private TextView sendView;
    private String tag;
    private Activity activity;

    public InputView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public InputView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InputView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public InputView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr,
                     @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The cast is unconditional, so a context that is not an Activity throws
        // ClassCastException here.
        activity = (Activity) context;

        LayoutInflater.from(context).inflate(R.layout.view_input, this);

        contentView = findViewById(R.id.input_content);
        sendView = findViewById(R.id.input_send);

        sendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickSendListener != null) {
                    onClickSendListener.onClickSend(InputView.this);
                }
            }
        });

        // Consuming touches on the inner frame stops them from reaching onTouchEvent, which would
        // close the box.
        findViewById(R.id.input_frame).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        contentView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Send is enabled only while the field holds at least one character.
                sendView.setEnabled(editable.length() > 0);
            }
        });

        inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        // Acts only when the soft input mode is not SOFT_INPUT_STATE_HIDDEN and some view holds
        // focus. With no focused view the keyboard stays up.
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null)
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A release outside the inner frame hides the box without clearing the draft.
                hide(false);
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hide(false);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public interface OnClickSendListener {
        void onClickSend(InputView view);
    }

    private long postId;
    private long atUserId;
    private String atUserName;
    private InputView.OnClickSendListener onClickSendListener;

    public long getPostId() {
        return postId;
    }

    public long getAtUserId() {
        return atUserId;
    }

    public String getAtUserName() {
        return atUserName;
    }

    public String getComment() {
        return contentView.getText().toString();
    }

    public void show(long postId, long atUserId, String atUserName) {
        boolean needClear;
        // The key is the post id alone, so showing again for the same post keeps the typed text
        // even if the reply target changes. A new post id or the first show clears it.
        String newTag = "" + postId;
        if (tag == null) {
            needClear = true;
        } else {
            if (tag.equals(newTag)) {
                needClear = false;
            } else {
                needClear = true;
            }
        }
        tag = newTag;
        if (needClear) {
            contentView.setText("");
        }

        // 如果atUserName为空，则评论
        if (TextUtils.isEmpty(atUserName)) {
            contentView.setHint("评论");
        } else {
            contentView.setHint("回复" + atUserName);
        }
        this.postId = postId;
        this.atUserId = atUserId;
        this.atUserName = atUserName;
        setVisibility(VISIBLE);
        showSoftInputFromWindow();
    }

    public void showSoftInputFromWindow() {
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        contentView.requestFocus();
        inputManager.showSoftInput(contentView, 0);
    }

    public void hide(boolean clear) {
        // Only callers passing true clear the draft; the outside-tap and back paths pass false.
        if (clear) {
            contentView.setText("");
        }
        setVisibility(GONE);
        hideKeyboard();
    }

    public void setOnClickSendListener(InputView.OnClickSendListener onClickSendListener) {
        this.onClickSendListener = onClickSendListener;
    }
}
