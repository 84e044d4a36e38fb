/*
 * A PagerAdapter over a fixed array of ready-made views. setViews replaces the array and tells the
 * pager to refresh. instantiateItem adds a view to the container and returns the view itself as
 * the page key, so isViewFromObject is an identity check.
 */
package com.solmerex.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/*
 * Pages of the main ViewPager, one view each
 */

public class Slides extends PagerAdapter {

    /**
     * Empty until setViews is called, so the pager shows no pages before then.
     */
    private View[] views = new View[0];

    public void setViews(View... views) {
        this.views = views;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views[position]);
        return views[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object obj) {
        container.removeView((View) obj);
    }
}
