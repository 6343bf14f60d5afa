/*
 * Draws a row of equal circles centred in the view, one for each page of the attached ViewPager.
 * setViewPager must be called before anything is drawn; until then onDraw draws nothing. Page
 * changes reach onPageSelected, which records the page and redraws. The fill and stroke colours
 * are set from outside.
 */
package com.callavik.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, the current page's filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Five density-independent pixels. At density 2 that is 10 px.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 5 * density;
        mPaintStroke.setStyle(Paint.Style.STROKE);
        // A stroke width of one density-independent pixel outlines every circle.
        mPaintStroke.setStrokeWidth(density);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // The indicator registers itself so that page changes redraw it.
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setFillColor(int color) {
        mPaintFill.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        mPaintStroke.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null)
            return;
        int count = mViewPager.getAdapter().getCount();
        // Centre-to-centre spacing is four radii, which leaves a gap of two radii between
        // neighbouring circles.
        float gap = 4 * mRadius;
        // Centres the row. For example, with a width of 200 px, a radius of 10 px and 3 pages, the
        // gap is 40, left is (200 − 80) / 2 = 60, and the centres fall at 60, 100 and 140.
        float left = (getWidth() - gap * (count - 1)) / 2f;
        float centerY = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float centerX = left + i * gap;
            if (i == mCurrentPage)
                canvas.drawCircle(centerX, centerY, mRadius, mPaintFill);
            // The outline is drawn over every circle, including the filled one, so all circles
            // share the same border.
            canvas.drawCircle(centerX, centerY, mRadius, mPaintStroke);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
