/*
 * Serves a fixed list of prebuilt views as ViewPager pages. instantiateItem adds the view to the
 * container and returns that same view as the page key, so isViewFromObject can match by identity.
 * destroyItem removes the view, and a null list yields zero pages.
 */
package com.valtavex.user.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * 自定义ViewPagerAdapter
 *
 */
public class MyViewPagerAdapter extends PagerAdapter {
    private List<View> viewList;

    public MyViewPagerAdapter(List<View> viewList){
        this.viewList = viewList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return viewList != null ? viewList.size() :0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
