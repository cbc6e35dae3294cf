/*
 * Builds one tab cell from R.layout.view_tab_item: an icon, a label and a red dot that starts
 * hidden. The label and icon come from the tabText and tabIcon XML attributes, which are read once
 * in init; no other code in the class changes them.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalviren.p.fkj.R;

public class TabItemView extends RelativeLayout {
    private ImageView iconView;
    private TextView textView;
    private View pointView;

    public TabItemView(Context context) {
        super(context);
        init(context, null);
    }

    public TabItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TabItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TabItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_tab_item, this);
        iconView = findViewById(R.id.tab_item_icon);
        textView = findViewById(R.id.tab_item_text);
        pointView = findViewById(R.id.tab_item_red_point);
        // The red dot is hidden on every construction before any attribute is read, so a new tab
        // never shows it.
        pointView.setVisibility(GONE);

        TypedArray typedArray = null;
        if (attrs != null) {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabItemView);
        }
        if (typedArray != null) {
            String tabText = typedArray.getString(R.styleable.TabItemView_tabText);
            if (tabText != null) {
                textView.setText(tabText);
            }
            // -1 is the fallback when tabIcon is absent, and in that case the icon from the layout
            // stays in place.
            int iconId = typedArray.getResourceId(R.styleable.TabItemView_tabIcon, -1);
            if (iconId != -1) {
                iconView.setImageResource(iconId);
            }
            typedArray.recycle();
        }
    }
}
