/*
 * Creates the fragment for each home page on demand. Position 0 gives the wall, and every other
 * position gives discover.
 */
package com.callavik.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.callavik.fragments.DiscoverFragment;
import com.callavik.fragments.WallFragment;

/**
 * The home pages: the wall at 0, discover at 1.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it holds no fragment for a position yet.
        if (position == 0)
            return WallFragment.newInstance();
        return DiscoverFragment.newInstance();
    }

    @Override
    public int getCount() {
        // Two pages, so only positions 0 and 1 are ever asked for.
        return 2;
    }
}
