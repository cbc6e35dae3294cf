/*
 * Shows ads as a swiping image pager with a row of dot indicators, and advances it every TIME
 * milliseconds. AdPresenter loads the ads and calls update, which builds a fresh adapter and
 * resizes the dot row; init, refresh and destroy only forward to the presenter. The auto runnable
 * and the page listener both go through setSelectedPoint, which keeps currentIdx, the selected dot
 * and the pager page in step, and each of them reposts the timer through reStart.
 */
package com.zalviren.p.fkj.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zalviren.p.fkj.R;
import com.zalviren.p.fkj.bean.AdBean;
import com.zalviren.p.fkj.p.AdPresenter;
import com.zalviren.p.fkj.ui.AdActivity;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends FrameLayout implements AdPresenter.AdView{

	private static final int TIME = 3000;
	private LayoutInflater inflater;
	private ViewPager viewPager;
	private LinearLayout pointFrameView;
	private View currentPointView;
	private FragmentManager fragmentManager;
	private AdPresenter presenter;
	public BannerView(@NonNull Context context) {
		super(context);
		init(context,null);
	}

	public BannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public BannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context,attrs);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public BannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context,attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_banner,this);

		viewPager = findViewById(R.id.banner_view_pager);
		pointFrameView=findViewById(R.id.banner_point_frame);

		viewPager.addOnPageChangeListener(pageChangeListener);

		TypedArray a=null;
		if (attrs != null){
			a=context.obtainStyledAttributes(attrs,R.styleable.TabItemView);
		}
		if(a!=null){
			a.recycle();
		}
		// The presenter gets this view as its AdView and reports loaded ads back through update.
		presenter=new AdPresenter(context,this);
	}

	public void refresh(){
		presenter.refresh();
	}
	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		DisplayMetrics dm=getResources().getDisplayMetrics();
		// Ignores the parent's specs: width is the screen width and height is width / 2.08, so
		// 1080 px wide gives 519 px high.
		super.onMeasure(MeasureSpec.makeMeasureSpec(dm.widthPixels, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int)(dm.widthPixels/2.08f), MeasureSpec.EXACTLY));
	}

	public void init(){
		presenter.init();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.e("zzh","BannerView onAttachedToWindow");
		reStart();
	}

	private void reStart() {
		// Removing first keeps at most one pending tick, so repeated restarts never speed up the
		// rotation.
		removeCallbacks(auto);
		postDelayed(auto,TIME);
	}

	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Rotation stops while the view is hidden, and starts again with a full delay when it
		// shows.
		if(visibility==VISIBLE){
			reStart();
		}else{
			removeCallbacks(auto);
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the posted runnable so it does not run after the view leaves the window.
		removeCallbacks(auto);
	}

	public void destroy(){
		presenter.destroy();
	}

	@Override
	public void update(@NonNull List<AdBean> adBeans) {
		Log.e("zzh","BannerView update:"+adBeans.size());
		viewPager.setAdapter(new Adapter(adBeans));
		// Matches the dot count to the ad count: 5 dots and 3 ads removes the 2 dots from index 3,
		// while 2 dots and 4 ads adds 2.
		int c=pointFrameView.getChildCount();
		if(c>adBeans.size()){
			pointFrameView.removeViews(adBeans.size(),c-adBeans.size());
		}else if(c<adBeans.size()){
			int a=adBeans.size()-c;
			for (;a>0;a--){
				pointFrameView.addView(createPointView());
			}
		}

		c=pointFrameView.getChildCount();
		for (int i=0;i<c;i++){
			pointFrameView.getChildAt(i).setSelected(false);
		}
		// Every dot is cleared first because kept dots may still be selected; then page 0 and its
		// dot are selected.
		setSelectedPoint(0);
	}

	private class Adapter extends PagerAdapter implements View.OnClickListener{

		/**
		 * One view is inflated per ad up front. instantiateItem and destroyItem only add and
		 * remove these same views, so each page object is the view itself.
		 */
		private List<SimpleDraweeView> images = new ArrayList<>();

		public Adapter(List<AdBean> adBeans) {
			if (adBeans != null) {
				images.clear();
				for (AdBean b : adBeans) {
					SimpleDraweeView imageView = (SimpleDraweeView) inflater.inflate(R.layout.fragment_banner, null);
					imageView.setImageURI(b.getFullImageUrl());
					imageView.setOnClickListener(this);
					imageView.setTag(b);
					images.add(imageView);
				}
			}
		}

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(images.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(images.get(position));

			return images.get(position);
		}

		@Override
		public void onClick(View v) {
			AdBean bean = (AdBean) v.getTag();
			// Opens AdActivity with the ad's contentUrl as the url extra. An ad without a
			// contentUrl does nothing when tapped.
			if (bean != null && bean.contentUrl != null) {
				Intent intent = new Intent(getContext(), AdActivity.class);
				intent.putExtra("url", bean.contentUrl);
				getContext().startActivity(intent);
			}
		}

	}

    private Runnable auto=new Runnable() {
		@Override
		public void run() {
			if(pointFrameView.getChildCount()>0){
				// Wraps to the first page: with 3 dots and currentIdx 2, the next position is 0.
				int position=(currentIdx+1)%pointFrameView.getChildCount();
				setSelectedPoint(position);
			}
			// Reposted on every run, even with no dots, so the timer keeps going until it is
			// removed.
			reStart();
		}
	};
	/**
	 * Index of the selected page. It is written only by setSelectedPoint and read by auto to pick
	 * the next page.
	 */
	private int currentIdx=0;

    private ViewPager.OnPageChangeListener pageChangeListener=new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			setSelectedPoint(position);
			// A manual swipe restarts the delay, so the next automatic move waits a full TIME
			// after it.
			reStart();
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
    private void setSelectedPoint(int position) {
    	currentIdx=position;
		// The previously selected dot is kept so it can be cleared without scanning the row.
		if(currentPointView!=null){
			currentPointView.setSelected(false);
		}
		currentPointView=pointFrameView.getChildAt(currentIdx);
		// no point exists when the ad list is empty
		if(currentPointView!=null){
			currentPointView.setSelected(true);
		}

		// When the page changes, this also makes the pager call onPageSelected, which repeats the
		// selection and restarts the timer.
		viewPager.setCurrentItem(currentIdx);
	}

	private View createPointView() {
    	// attachToRoot is false, so update adds the dot itself.
    	return inflater.inflate(R.layout.item_ad_point,pointFrameView,false);
	}
}
