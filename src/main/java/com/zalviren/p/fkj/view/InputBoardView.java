/*
 * A comment entry board with three modes: replying to a talk, to a comment, or to a sub-comment.
 * Each show4 method records the mode and passes ids to show, which decides whether to keep the
 * draft, sets the hint, stores the target and raises the keyboard. Send only notifies
 * OnClickSendListener, which reads the target and text back through the getters. Cancel, a tap
 * outside the inner frame and the back key all end in hide; only cancel discards the text.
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

/**
 * 评论弹出框
 */
public class InputBoardView extends FrameLayout {
    public static final int TYPE_TALK = 1;
    public static final int TYPE_COMMENT = 2;
    public static final int TYPE_SUB_COMMENT = 3;
    protected InputMethodManager inputManager;
    private EditText contentView;
    private TextView sendView;
    /**
     * Key of the target the current draft belongs to; show compares it with the new key to decide
     * whether to keep typed text.
     */
    private String tag;
    /**
     * Null when the context is not an Activity; hideKeyboard then uses the input field's window
     * token instead.
     */
    private Activity activity;

    public InputBoardView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public InputBoardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InputBoardView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public InputBoardView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr,
                          @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (context instanceof Activity) {
            activity = (Activity) context;
        }

        LayoutInflater.from(context).inflate(R.layout.view_input_board, this);

        contentView = findViewById(R.id.input_board_content);
        sendView = findViewById(R.id.input_board_send);

        findViewById(R.id.input_board_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });

        sendView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickSendListener != null) {
                    onClickSendListener.onClickSend(InputBoardView.this);
                }
            }
        });

        // Consuming every touch on the inner frame keeps it from reaching onTouchEvent, which
        // would close the board.
        findViewById(R.id.input_board_frame).setOnTouchListener(new OnTouchListener() {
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
        if (activity == null) {
            inputManager.hideSoftInputFromWindow(contentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } else {
                inputManager.hideSoftInputFromWindow(contentView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A release outside the inner frame hides the board but keeps the draft. Returning
                // true keeps the rest of the gesture here.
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
        void onClickSend(InputBoardView view);
    }

    /**
     * 动态ID
     */
    private long talkId;
    private long commentId;
    private long atUserId;
    private String atUserName;
    private long tagId;
    private OnClickSendListener onClickSendListener;
    private int type;

    public long getTalkId() {
        return talkId;
    }

    public long getCommentId() {
        return commentId;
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

    /**
     * 回复楼层
     */
    public void show4Talk(long tagId, long talkId) {
        // Passing -1 for commentId and atUserId makes the key "talk:<talkId>" and gives the plain
        // comment hint.
        type = TYPE_TALK;
        show(tagId, talkId, -1, -1, null);
    }

    public int getType() {
        return type;
    }

    /**
     * 回复评论
     */
    public void show4Comment(long tagId, long talkId, long commentId, String atUserName) {
        type = TYPE_COMMENT;
        // atUserId is -1 here, so the hint takes the 回复 form, not the @ form.
        show(tagId, talkId, commentId, -1, atUserName);
    }

    /**
     * 回复子评论
     */
    public void show4SubComment(long tagId, long talkId, long subCommentId, long atUserId, String atUserName) {
        type = TYPE_SUB_COMMENT;
        show(tagId, talkId, subCommentId, atUserId, atUserName);
    }

    /**
     * 初始化数据
     */
    private void show(long tagId, long talkId, long commentId, long atUserId, String atUserName) {
        boolean needClear;
        // Example: talk 5 with comment 12 gives "comment:12", and commentId -1 gives "talk:5".
        // Reopening the same key keeps the draft; the first show or any other key clears it.
        String newTag = (commentId > 0 ? "comment:" + commentId : ("talk:" + talkId));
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
            // Only show4SubComment passes a positive atUserId, which selects the @name hint.
            if (atUserId > 0) {
                contentView.setHint("@" + atUserName);
            } else {
                contentView.setHint("回复" + atUserName);
            }
        }
        // The target is stored before the board appears, so the getters report it when send is
        // clicked.
        this.tagId = tagId;
        this.talkId = talkId;
        this.commentId = commentId;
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
        if (clear) {
            contentView.setText("");
        }
        setVisibility(GONE);
        hideKeyboard();
    }

    public long getTagId() {
        return tagId;
    }

    public void setOnClickSendListener(OnClickSendListener onClickSendListener) {
        this.onClickSendListener = onClickSendListener;
    }
}
