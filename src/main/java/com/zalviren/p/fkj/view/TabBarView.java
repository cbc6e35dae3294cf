/*
 * Shows a bar of two or three selectable tabs. Left and right frames always exist, and a middle
 * frame is inflated from a ViewStub the first time it is asked for. The tabs list holds the shown
 * frames in screen order and defines positions, while each frame's R.id.item_key_data tag holds
 * its fixed ID (LEFT_ID, MIDDLE_ID, RIGHT_ID). The selection methods walk that list, mark one
 * frame selected, clear the rest, and translate between ID and position. A click on an unselected
 * frame selects it and tells the TabListener the new position.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalviren.p.fkj.R;

import java.util.ArrayList;
import java.util.List;

public class TabBarView extends LinearLayout implements View.OnClickListener {
    public static final int LEFT_ID = 0;
    public static final int MIDDLE_ID = 1;
    public static final int RIGHT_ID = 2;

    private TextView leftView;
    private TextView rightView;
    private TextView middleView;
    private View leftFrame;
    private View rightFrame;
    private View middleFrame;

    /**
     * Shown tab frames in left-to-right order. A position in this list is what TabListener
     * receives, so the right tab's position moves from 1 to 2 while the middle tab is shown.
     */
    private List<View> tabs = new ArrayList<>();
    private TabListener listener;

    public TabBarView(Context context) {
        super(context);
        init(context, null);
    }

    public TabBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TabBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TabBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_tab_bar, this);
        leftView = findViewById(R.id.tab_bar_left_text);
        rightView = findViewById(R.id.tab_bar_right_text);
        leftFrame = findViewById(R.id.tab_bar_left);
        rightFrame = findViewById(R.id.tab_bar_right);

        // Every frame put into tabs must carry this Integer tag, because setSelectedByID unboxes
        // it with an int cast.
        leftFrame.setTag(R.id.item_key_data, LEFT_ID);
        rightFrame.setTag(R.id.item_key_data, RIGHT_ID);
        leftFrame.setOnClickListener(this);
        rightFrame.setOnClickListener(this);
        tabs.add(leftFrame);
        tabs.add(rightFrame);

        TypedArray typedArray = null;
        if (attrs != null) {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabBarView);
        }
        if (typedArray != null) {
            String leftStr = typedArray.getString(R.styleable.TabBarView_leftText);
            String rightStr = typedArray.getString(R.styleable.TabBarView_rightText);
            if (leftStr != null) {
                leftView.setText(leftStr);
            }
            if (rightStr != null) {
                rightView.setText(rightStr);
            }
            String middleStr = typedArray.getString(R.styleable.TabBarView_middleText);
            if (middleStr != null) {
                // Called before setLeftSelected below, so the initial selection pass also clears
                // the middle frame's selected state.
                showMiddle(middleStr);
            }
            typedArray.recycle();
        }
        // Left starts selected whether or not any attributes were given.
        setLeftSelected();
    }

    public void setLeftTitle(String title) {
        leftView.setText(title);
    }

    public void setRightTitle(String title) {
        rightView.setText(title);
    }

    public void showMiddle(String middleTitle) {
        // A ViewStub can inflate only once and then leaves the hierarchy, so later calls reuse the
        // kept middleFrame and only make it visible again.
        if (middleFrame == null) {
            ViewStub viewStub = findViewById(R.id.tab_bar_middle);
            middleFrame = viewStub.inflate();
            middleView = middleFrame.findViewById(R.id.tab_bar_middle_text);
            middleFrame.setTag(R.id.item_key_data, MIDDLE_ID);
            middleFrame.setOnClickListener(this);
        } else {
            middleFrame.setVisibility(VISIBLE);
        }
        middleView.setText(middleTitle);
        // Index 1 places the middle frame between left and right. The contains check keeps
        // repeated showMiddle calls from adding it twice.
        if (!tabs.contains(middleFrame)) {
            tabs.add(1, middleFrame);
        }
    }

    public void hideMiddle() {
        if (middleFrame != null) {
            middleFrame.setVisibility(GONE);
            // Removing it moves the right tab back to position 1; selection flags are left as they
            // are.
            tabs.remove(middleFrame);
        }
    }

    public int setLeftSelected() {
        return setSelectedByID(LEFT_ID);
    }

    public int setRightSelected() {
        return setSelectedByID(RIGHT_ID);
    }

    /**
     * Returns the position of the frame whose tag equals id: RIGHT_ID gives 2 with the middle
     * shown and 1 without. If no frame matches, every frame ends up unselected and 0 is returned.
     */
    public int setSelectedByID(int id) {
        int tabIdx = 0;
        for (int idx = 0; idx < tabs.size(); idx++) {
            View item = tabs.get(idx);
            int data = (int) item.getTag(R.id.item_key_data);
            if (data == id) {
                item.setSelected(true);
                tabIdx = idx;
            } else {
                item.setSelected(false);
            }
        }
        return tabIdx;
    }

    /**
     * Does the reverse mapping: it selects the frame at position and returns its tag ID, so
     * position 1 gives MIDDLE_ID with the middle shown and RIGHT_ID without. An out-of-range
     * position clears all frames and returns 0, which equals LEFT_ID.
     */
    public int setSelectedByIdx(int position) {
        int tabId = 0;
        for (int idx = 0; idx < tabs.size(); idx++) {
            View item = tabs.get(idx);
            if (idx == position) {
                tabId = (int) item.getTag(R.id.item_key_data);
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }
        return tabId;
    }

    @Override
    public void onClick(View view) {
        // A click on the frame that is already selected matches its case but skips the callback,
        // so the listener hears only real changes, and it receives a position, not an ID. The
        // middle case matches tab_bar_middle_item, not the ViewStub id used in showMiddle.
        switch (view.getId()) {
            case R.id.tab_bar_left:
                if (!view.isSelected()) {
                    int idx = setLeftSelected();
                    if(listener != null){
                        listener.onTab(idx);
                    }
                }
                break;
            case R.id.tab_bar_middle_item:
                if (!view.isSelected()) {
                    int idx = setSelectedByID(MIDDLE_ID);
                    if(listener != null){
                        listener.onTab(idx);
                    }
                }
                break;
            case R.id.tab_bar_right:
                if (!view.isSelected()) {
                    int idx = setRightSelected();
                    if(listener != null){
                        listener.onTab(idx);
                    }
                }
                break;
        }
    }

    public void setListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for tab changes made by a click; idx is the position in the tabs list.
     */
    public interface TabListener{
        void onTab(int idx);
    }
}
