/*
 * Builds a title bar with a back icon, a title and a right slot that shows either an icon or a
 * text. init reads the XML attributes to fill these, gives the right icon priority over the right
 * text, and wires the back icon to finish the hosting Activity. Callers can later change the
 * title, toggle the right slot, and attach one click listener to both right views.
 */
package com.zalviren.p.fkj.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalviren.p.fkj.R;

public class TitleView extends RelativeLayout {
    private TextView titleView;
    private TextView rightTextView;
    private ImageView backView;
    private ImageView rightView;
    /**
     * Set only when the context that inflates the view is itself an Activity; otherwise the back
     * icon does nothing.
     */
    private Activity activity;

    public TitleView(Context context) {
        super(context);
        init(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Applies to both right views, including the one init hid. setRightTextVisibility changes only
     * the text.
     */
    public void setRightVisibility(int visibility){
        if(rightTextView != null){
            rightTextView.setVisibility(visibility);
        }
        if(rightView != null){
            rightView.setVisibility(visibility);
        }
    }

    public void setRightTextVisibility(int visibility){
        if(rightTextView != null){
            rightTextView.setVisibility(visibility);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        if(context instanceof Activity){
            activity = (Activity) context;
        }
        LayoutInflater.from(context).inflate(R.layout.view_title, this);
        backView = findViewById(R.id.title_left);
        titleView = findViewById(R.id.title_text);
        rightView = findViewById(R.id.title_right);
        rightTextView = findViewById(R.id.title_right_text);

        TypedArray typedArray = null;
        if (attrs != null) {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
        }
        if (typedArray != null) {
            String titleText = typedArray.getString(R.styleable.TitleView_titleText);
            if (titleText != null) {
                titleView.setText(titleText);
            }
            // The title color and back icon fall back to subStyle and icon_back_btn when their
            // attributes are absent, but only if an AttributeSet was passed at all. With no
            // AttributeSet, the values from the layout stay.
            int titleColor = typedArray.getColor(R.styleable.TitleView_titleColor, getResources().getColor(R.color.subStyle));
            titleView.setTextColor(titleColor);
            int leftIconId = typedArray.getResourceId(R.styleable.TitleView_leftIcon, R.drawable.icon_back_btn);
            backView.setImageResource(leftIconId);

            // -1 marks a missing rightIcon. When the icon is set it wins, and rightText is never
            // read. Without an icon, rightText decides: if present, the text is shown in
            // rightTextColor (mainStyle by default); if absent, both right views are hidden.
            int iconId = typedArray.getResourceId(R.styleable.TitleView_rightIcon, -1);
            if (iconId > 0) {
                rightView.setImageResource(iconId);
                rightView.setVisibility(VISIBLE);
                rightTextView.setVisibility(GONE);
            } else {
                String rightText = typedArray.getString(R.styleable.TitleView_rightText);
                if (rightText != null) {
                    int rightColor = typedArray.getColor(R.styleable.TitleView_rightTextColor, getResources().getColor(R.color.mainStyle));
                    rightTextView.setTextColor(rightColor);
                    rightTextView.setText(rightText);
                    rightTextView.setVisibility(VISIBLE);
                    rightView.setVisibility(GONE);
                }else {
                    rightTextView.setVisibility(GONE);
                    rightView.setVisibility(GONE);
                }
            }
            typedArray.recycle();
        }

        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity != null){
                    activity.finish();
                }
            }
        });
    }

    /**
     * Both right views get the same listener, so it fires on whichever one init or
     * setRightVisibility left shown.
     */
    public void setRightClickListener(OnClickListener listener){
        rightView.setOnClickListener(listener);
        rightTextView.setOnClickListener(listener);
    }

    public void setTitleText(String text){
        titleView.setText(text);
    }

    public void setTitleText(int resid){
        titleView.setText(resid);
    }


}
