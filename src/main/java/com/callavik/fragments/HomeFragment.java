/*
 * Inflates a ViewPager as the whole view and hands it the two-page adapter.
 */
package com.callavik.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.callavik.R;
import com.callavik.adapter.SectionsPagerAdapter;

/**
 * Home content of NavigationDrawerActivity's frame: the wall and discover pages.
 */
public class HomeFragment extends Fragment {

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a ViewPager, or this cast fails.
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_home, container, false);
        // The child fragment manager nests the pages' fragments inside this fragment, so they are
        // saved and destroyed along with it.
        pager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        return pager;
    }
}
