package com.callavik.fragments;

import android.support.v4.app.Fragment;

/**
 * The drawer of NavigationDrawerActivity. The activity builds the drawer from its own layout, so
 * this fragment holds nothing.
 */
public class NavigationDrawerFragment extends Fragment {
}
