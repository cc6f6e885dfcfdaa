/*
 * Serves a fixed list of prebuilt views to a ViewPager, one page per list entry, with a page count
 * of 0 when the list is null.
 */
package com.pelsarix;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/** 
 * <p>继承自PagerAdapter的适配器类
 *
 */
public class ViewListAdapter extends PagerAdapter {
    private List<View> views;
	 
    public ViewListAdapter(List<View> views){
        this.views = views;
    }
    
    public int getCount() {
        return views!=null?views.size() : 0;
    }

    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    public void destroyItem(View container, int position, Object object) {
    		ViewPager pager = ((ViewPager)container);
            pager.removeView(views.get(position));
    }

    public Object instantiateItem(View container, int position) {
    	ViewPager pager = ((ViewPager)container);
        // Each view is its own page key, so isViewFromObject matches by identity and destroyItem
        // removes that same instance.
        pager.addView(views.get(position), 0);
        return views.get(position);
    }


}
