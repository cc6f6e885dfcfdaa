/*
 * Shows slide images in a ViewPager with one indicator dot per slide. Slides are queued as
 * drawable resources or image URLs; setupView then inflates the given layout into this
 * LinearLayout and builds a full-size ImageView and a clickable dot for each slide. Page selection
 * and dot clicks both go through selectDot, which leaves the current page's dot disabled and
 * reports the page to an optional PageListener.
 */
package com.pelsarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.meltevia.taptip.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class PagerView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener{
	/**
	 * Type tags stored in Slide.type; setupView and onFinishInflate compare against them to choose
	 * resource or URL loading.
	 */
	public static int typeResource = 0;
	public static int typeUrl = 1 ;
	private ViewPager pager;
	private ViewListAdapter adapter;
	private List<View> views;
	/**
	 * One dot per slide, indexed by page. Its length serves as the page count in every bounds
	 * check, and it stays null until setupView runs.
	 */
	private ImageView[] dots;
	private LinearLayout indicatorLayout;
	private PageListener listener;
	private int selectedDotResId;
	private int dotResId;
	private int currentPage;
	private boolean inflated = false;
	/**
	 * Created by the first add call, so it stays null until a slide is added. List order is page
	 * order.
	 */
	private List<Slide> slides;
	private Context context;
	private int pagerId;
	public PagerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	public PagerView(Context context) {
		super(context);
		this.context = context;
	}
	
	@SuppressLint("NewApi")
	public PagerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
	}

	public void addResourceSlide(int resId){
		if(slides == null){
			slides = new ArrayList<PagerView.Slide>();
		}
		slides.add(new Slide(typeResource, resId));
	}
	
	public void addUrlSlide(String url){
		if(slides == null){
			slides = new ArrayList<PagerView.Slide>();
		}
		slides.add(new Slide(typeUrl, url));
	}
	
	public void setListener(PageListener listener){
		this.listener = listener;
	}
	
	/**
	 * Needs at least one queued slide, since it reads slides.size() and then dots[0]. The layout
	 * must hold a LinearLayout with indicatorLayoutId and a ViewPager with pagerId, and dotResId
	 * becomes the background of every dot.
	 */
	public void setupView(int layout, int indicatorLayoutId, int pagerId, int dotResId){
		this.pagerId = pagerId;
		LayoutInflater.from(context).inflate(layout, this, true);
		this.indicatorLayout = (LinearLayout) findViewById(indicatorLayoutId);
		this.pager = (ViewPager) findViewById(pagerId);
		views = new ArrayList<View>();
		dots = new ImageView[slides.size()];
	    
		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		// Dot size and margins are in raw pixels: each dot is 20 by 20, with 10 pixels on its left
		// and right.
		LayoutParams dotParams = new LayoutParams(20, 20);
		for (int i = 0; i < dots.length; i++) {
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				dotParams.setMargins(10, 0, 10, 0);
				iv.setLayoutParams(params);
				if(slides.get(i).getType() == typeResource){
					ImageUtils.loadImage(slides.get(i).getResId(), iv);
				}else{
					ImageUtils.loadImage(slides.get(i).getUrl(), context, iv);
				}
				views.add(iv);
			    ImageView dot = new ImageView(context);
			    dot.setLayoutParams(dotParams);
			    dot.setBackgroundResource(dotResId);
			    
			    indicatorLayout.addView(dot);
			    
			    // Reads the dot back by index. This matches the new dot only while the indicator layout
			    // starts with no children.
			    dots[i] = (ImageView) indicatorLayout.getChildAt(i);
			    // Every dot starts enabled, and its tag carries the page index that onClick reads
			    // back.
			    dots[i].setEnabled(true);
			    dots[i].setOnClickListener(this);
			    dots[i].setTag(Integer.valueOf(i));			
		    }

		    // Disables the first dot so that page 0 shows as current before any page change.
		    dots[0].setEnabled(false);
			adapter = new ViewListAdapter(views);
	        pager.setAdapter(adapter);
			pager.addOnPageChangeListener(this);
	}
	
	@Override
	protected void onFinishInflate() {
			super.onFinishInflate();
			// Declared in a layout, the view is inflated before setupView has given it slides.
			if (dots == null) {
				return;
			}
			// Rebuilds the page images and the adapter from slides, using the dots array only for
			// its length; the dots themselves are not recreated.
			pager =  (ViewPager) findViewById(pagerId);
			views = new ArrayList<View>();
		   
			LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		    for (int i = 0; i < dots.length; i++) {
					ImageView iv = new ImageView(context);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setLayoutParams(params);
					if(slides.get(i).getType() == typeResource){
						ImageUtils.loadImage(slides.get(i).getResId(), iv);
					}else{
						ImageUtils.loadImage(slides.get(i).getUrl(), context, iv);
					}
					views.add(iv);   
		    }
		    
			adapter = new ViewListAdapter(views);
	        pager.setAdapter(adapter);
			pager.addOnPageChangeListener(this);
			
	 }

	@Override
	public void onPageScrollStateChanged(int state) {
		// Only the start of a drag is reported; idle and settling states are ignored.
		switch(state){
		case ViewPager.SCROLL_STATE_IDLE:
			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			if(listener != null){
				listener.onPageDragging();
			}
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			break;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Runs on every scroll frame, so the listener can hear the same page many times. Position
		// is the page at the left edge, so sliding from page 1 toward page 2 reports 1 until page
		// 2 fills the view.
		if(listener != null){
			listener.onPageChanged(position, position == dots.length-1);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectDot(position);
	}
	/**
	 * Holds resId when type is typeResource and url when type is typeUrl. The other field keeps
	 * its default of 0 or null.
	 */
	class Slide{
		int type;
		int resId;
		public Slide(int type, int resId){
			this.type = type;
			this.resId = resId;
			
		}
		
		public Slide(int type, String url){
			this.type = type;
			this.url = url;
			
		}
		
		String url;
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getResId() {
			return resId;
		}

		public void setResId(int resId) {
			this.resId = resId;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}

	@Override
	public void onClick(View v) {
		int position = (Integer)v.getTag();
		// When this changes the page, the pager also calls onPageSelected, so selectDot and the
		// listener run a second time.
		setCurrentPage(position);
		selectDot(position);
	}
	
	public void setCurrentPage(int position){
		// Indexes outside the dots are ignored; with 3 dots, only 0, 1 and 2 move the pager.
		if(position >= 0 && position < dots.length){
			pager.setCurrentItem(position);
		}
	}
	
	public void selectDot(int position){
		if(position < 0 || position > dots.length -1){
			return;
		}
		for (int i = 0; i < dots.length; i++) {
			dots[i].setEnabled(true);
		}
		dots[position].setEnabled(false);
		if(listener != null){
				listener.onPageChanged(position, position == dots.length-1);
		}
	}
	
	/**
	 * onPageDragging fires when a drag starts. onPageChanged gets the page index, plus true when
	 * that index equals dots.length - 1.
	 */
	public interface PageListener{
			void onPageDragging();
			/**
			 * 
			 * @param currentPage 当前的页数
			 */
			void onPageChanged(int currentPage, boolean isLastPage);
	}
}
