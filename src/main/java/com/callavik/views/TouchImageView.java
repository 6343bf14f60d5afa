/*
 * Starts out fitted with FIT_CENTER. On the first pinch it switches to a matrix copied from the
 * fitted picture, and it then scales that matrix around the fingers' focus point. mZoom tracks the
 * zoom relative to the fitted picture and is kept between 1 and MAX_ZOOM.
 */
package com.callavik.views;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that two fingers zoom (pinch), from the fitted picture up to MAX_ZOOM times.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Zoom relative to the fitted picture, where 1 means fitted.
     */
    private float mZoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The step is clamped so that mZoom stays within 1 to MAX_ZOOM. For example, at
                // mZoom 3 a gesture factor of 2 becomes min(2, 4/3), so mZoom ends at 4. At mZoom
                // 1.5 a factor of 0.5 becomes max(1/1.5, 0.5) = 0.667, so mZoom ends at 1.
                float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / mZoom));
                if (getScaleType() != ScaleType.MATRIX) {
                    // zooming starts from the picture as it is fitted on screen
                    mMatrix.set(getImageMatrix());
                    // From here on, the view draws with mMatrix instead of fitting the picture
                    // again.
                    setScaleType(ScaleType.MATRIX);
                }
                mZoom *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Taking every event, including the first ACTION_DOWN, keeps the later events of the same
        // gesture coming to this view for the detector.
        return true;
    }
}
