/*
 * Shows a paged tour with a dot indicator and closes it when the user flings past the last page.
 * onCreate reads the isFirstLaunch extra, passes it to TourPagerAdapter and routes the pager's
 * touch events through a gesture detector. MyGestureDetector.onFling then decides where to go:
 * after a first registration the tour leads to HomeActivity, otherwise it finishes back to the
 * caller.
 */
package com.callavik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.callavik.R;
import com.callavik.adapter.TourPagerAdapter;
import com.callavik.utils.CirclePageIndicator;

public class TourActivity extends FragmentActivity {

    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private PagerAdapter mPagerAdapter;
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    private boolean isFirstLaunch;
    /**
     * Fling limits in pixels and pixels per second: vertical drift over 250 ends the check, and a
     * horizontal swipe needs more than 120 of travel at more than 200 of speed.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        isFirstLaunch=false;
        mIndicator = (CirclePageIndicator) findViewById(R.id.vp_index);
        mPager = (ViewPager) findViewById(R.id.pager);
        if(getIntent()!=null)
            isFirstLaunch = getIntent().getBooleanExtra("isFirstLaunch",false);

        mPagerAdapter = new TourPagerAdapter(getSupportFragmentManager(),getApplicationContext(),isFirstLaunch);
        mPager.setAdapter(mPagerAdapter);
        mIndicator.setViewPager(mPager);

        mIndicator.setFillColor(getResources().getColor(R.color.PrimaryColor));
        mIndicator.setStrokeColor(getResources().getColor(R.color.PrimaryColor));

        gestureDetector = new GestureDetector(getApplicationContext(),
                new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        mPager.setOnTouchListener(gestureListener);

    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            boolean gestureRight =false;
            boolean gestureLeft = false;
            boolean isGestureHandled=false;

            try {
                // Example: a fling from x 600 to x 400 at 900 px/s with little vertical drift
                // counts as right to left, since 200 > 120 and 900 > 200.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return isGestureHandled;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    gestureRight = true;
                    gestureLeft = false;
                }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    gestureLeft = true;
                    gestureRight = false;
                }

                // Index 3 is the fourth page, so only a right-to-left fling there ends the tour. A
                // first launch starts HomeActivity with NEW_TASK and CLEAR_TOP; other callers just
                // see this activity close with a slide.
                if(gestureRight && mPager.getCurrentItem() ==3 ){
                    if(isFirstLaunch){
                        Intent home = new Intent(TourActivity.this, HomeActivity.class);
                        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(home);
                        finish();
                    }
                    else{
                        finish();
                        overridePendingTransition(R.animator.slide_in_right,R.animator.slide_out_left);
                    }
                }

            } catch (Exception e) {
            }
            // Always false, so the touch listener never consumes a fling and the pager still pages
            // normally; any exception from the checks is swallowed.
            return isGestureHandled;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes the detector report each ACTION_DOWN as handled.
            return true;
        }
    }

}
