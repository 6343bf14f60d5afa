/*
 * Supplies four tour pages to a ViewPager. FragmentStatePagerAdapter asks getItem for positions 0
 * to 3, and each page fragment is built from its position plus the context and the first-launch
 * flag given at construction.
 */
package com.callavik.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.callavik.fragments.ScreenSlidePageFragment;

public class TourPagerAdapter extends FragmentStatePagerAdapter {
    private Context mContext;
    private boolean isFirstLaunch;

    public TourPagerAdapter(FragmentManager fm, Context context, boolean isFirstLaunch) {
        super(fm);
        mContext = context;
        this.isFirstLaunch = isFirstLaunch;
    }

    @Override
    public Fragment getItem(int position) {
        return ScreenSlidePageFragment.newInstance(mContext, position, isFirstLaunch);
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    private static final int NUM_PAGES = 4;
}
