/*
 * Binds one Demand to a prebuilt item layout and rebuilds its comment rows. setDemand fills in the
 * author, text and publish time and clears the attachment area. setComments then shows or hides
 * the comment frame. setCommentsUi moves every old row into a static pool shared by all instances,
 * and popCommentView hands rows back out for the new comments. Pooled rows are built on the
 * application context and lose their click listener while pooled, and only the delete button's
 * clicks reach the listener.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.FkjApplication;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.adapter.OnItemClickListener;
import com.zalviren.p.fkj.bean.Attachment;
import com.zalviren.p.fkj.bean.Demand;
import com.zalviren.p.fkj.bean.DemandComment;
import com.zalviren.p.fkj.utils.DisplayUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * List item showing one Demand with author, text, time and comments. A delete tap is reported to
 * the listener as TYPE_VIEW_DELETE.
 */
public class DemandView extends RelativeLayout implements View.OnClickListener {

	private LayoutInflater inflater;

	private SimpleDraweeView headView;

	private TextView nameView;
	private TextView contentView;
	private TextView timeView;
	private TextView rightTimeView;
	private TextView likeView;
	private TextView commentView;
	private TextView deleteView;
	private TextView loversView;
    private View loveLineView;

	private FrameLayout imgFrameView;
	private View commentFrameView;
	private LinearLayout commentsView;

	/**
	 * Sizes in pixels, computed once in init, for laying out attachment images.
	 */
	private int attachmentMaxWidth;
	private int singleImgMaxHeight;
	private int margins5dp;
	private int mulImgWidth;

	/**
	 * Shared by all instances. It formats in the device time zone with the fixed pattern
	 * year-month-day hour:minute.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
	private Demand demand;
	private List<DemandComment> comments;
	/**
	 * Static, so rows freed by one item can be reused by any other DemandView.
	 */
	private static List<TextView> commentViewCache = new LinkedList<>();

	private OnItemClickListener<Demand> listener;

	public DemandView(Context context) {
		super(context);
		init(context,null);
	}

	public DemandView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public DemandView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context,attrs);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public DemandView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context,attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.item_demand, this);

		// The attachment area is the screen width less 75dp, and three images fit across it with
		// two 5dp gaps. If dip2px gives 225 and 15 px on a 1080 px screen, the area is 855 px and
		// each image is (855 - 30) / 3 = 275 px.
		attachmentMaxWidth = FkjApplication.screenWidth - DisplayUtil.dip2px(context, 75);
		singleImgMaxHeight = DisplayUtil.dip2px(context, 200);
		margins5dp = DisplayUtil.dip2px(context, 5);
		mulImgWidth = (attachmentMaxWidth - margins5dp * 2) / 3;

		headView = findViewById(R.id.item_demand_user_head);
		nameView = findViewById(R.id.item_demand_user_name);
		contentView = findViewById(R.id.item_demand_text);
		timeView = findViewById(R.id.item_demand_time);
		rightTimeView = findViewById(R.id.item_demand_right_time);
		likeView = findViewById(R.id.item_demand_like);
		commentView = findViewById(R.id.item_demand_comment);
		deleteView = findViewById(R.id.item_demand_delete);
		imgFrameView = findViewById(R.id.item_demand_imgs);
		commentFrameView = findViewById(R.id.item_demand_comment_frame);
		loversView = findViewById(R.id.item_demand_lovers);
		loveLineView = findViewById(R.id.item_demand_love_line);
		commentsView = findViewById(R.id.item_demand_comments);

		likeView.setOnClickListener(this);
		commentView.setOnClickListener(this);
		deleteView.setOnClickListener(this);

	}

	public void setListener(OnItemClickListener<Demand> listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.item_demand_delete:
				if (listener != null && demand != null) {
					// Clicks on like and comment reach this switch but match no case.
					listener.onItemClick(OnItemClickListener.TYPE_VIEW_DELETE, this, null,demand);
				}
				break;
		}
	}

	public void setDemand(Demand demand) {
		this.demand = demand;
		// demand must not be null, because it is dereferenced at once.
		headView.setImageURI(demand.getFullAvatar());
		nameView.setText(demand.nickname);
		contentView.setText(demand.content);
		// Only the right-hand time shows. The left one is emptied and made INVISIBLE, so it still
		// keeps its space.
		timeView.setText("");
		timeView.setVisibility(INVISIBLE);
		rightTimeView.setText(to(demand.publishDate));
		// Passing null always hides the image frame, so no item shows attachments.
		setAttachment(null);
	}

	public static String to(long time) {
		return  dateFormat.format(new Date(time));
	}

	private void setAttachment(List<Attachment> attachments) {

		// Cleared before the empty check so a reused item never shows images from an earlier
		// demand.
		imgFrameView.removeAllViews();

		if (attachments == null || attachments.size() == 0) {
			imgFrameView.setVisibility(View.GONE);
			return;
		}

	}

	public void setComments(List<DemandComment> commentsArray) {
		comments = commentsArray;

		// Null and an empty list are treated alike.
		boolean hasComment = comments != null && comments.size() > 0;

		if(hasComment) {
			Log.d("zzh", "PostView comments:" + (comments == null ? null : comments.size()));
		}

		if (hasComment) {
			commentFrameView.setVisibility(View.VISIBLE);
			loveLineView.setVisibility(View.GONE);//有评论不显示点赞
			loversView.setVisibility(View.GONE);

			commentsView.setVisibility(View.VISIBLE);
			setCommentsUi();
		} else {
			// Without comments only the frame is hidden; the lovers row keeps whatever visibility
			// it had.
			commentFrameView.setVisibility(View.GONE);
		}
	}

	private void setCommentsUi() {
		// Always takes child 0 until the container is empty, so removal never skips a row.
		while (commentsView.getChildCount() > 0) {
			TextView textView = (TextView) commentsView.getChildAt(0);
			commentsView.removeView(textView);
			// A pooled view holds no listener, so it keeps no item view or Activity alive.
			textView.setOnClickListener(null);
			commentViewCache.add(textView);
		}

		if (comments != null) {
			for (DemandComment comment : comments) {
				if (comment != null) {
					View commentView = toCommentView(comment);
					commentsView.addView(commentView);
				}
			}
		}
	}

	private View toCommentView(DemandComment comment) {
		StringBuilder sb = new StringBuilder();
		sb.append("方块九");
		sb.append(": ");

		// Length of the bold prefix: the 3-character label plus ": " is 5, so characters 0 to 4
		// are bold.
		int namesLen = sb.length();

		sb.append(comment.content);

        SpannableString spannableString = new SpannableString(sb);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, namesLen, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		TextView textView = popCommentView();
		textView.setText(spannableString);
		// The comment is stored on the row under key_data, and it is overwritten when a pooled row
		// is reused.
		textView.setTag(R.id.key_data, comment);
		return textView;
	}

	private TextView popCommentView() {
		TextView textView;
		if (commentViewCache.size() > 0) {
			// Pooled views keep the background, size and color set when they were first made.
			textView = commentViewCache.remove(0);
		} else {
			// Built on the application context so a pooled row does not hold the Activity.
			textView = new TextView(getContext().getApplicationContext());
			StateListDrawable background = new StateListDrawable();

			Drawable drawablePressed = new ColorDrawable(getResources().getColor(R.color.baseGrayBg));
			// 0xFFFFFF has a zero alpha byte, so the unpressed background is fully transparent and
			// only a press shows the gray.
			Drawable drawableUnPressed = new ColorDrawable(0xFFFFFF);

			background.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
			background.addState(new int[]{}, drawableUnPressed);

			textView.setBackgroundDrawable(background);
			// Every new row gets the same id, post_detail_comment.
			textView.setId(R.id.post_detail_comment);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(0xff1c1c1c);
			textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Every view handed out reports its clicks to this item view.
		textView.setOnClickListener(this);

		return textView;
	}

}
