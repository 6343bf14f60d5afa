package com.callavik.listener;

/**
 * Host callback for the drawer; position is the index of the selected item.
 */
public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);
}
