/*
 * Every touch goes to a GestureDetector before the normal dispatch, and only the normal dispatch
 * decides whether the touch is handled. Until setOnGestureListener is called no detector exists
 * and touches pass straight through.
 */
package com.evrarel.hidephotos.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame of the photo viewer that shows every touch to the listener given to setOnGestureListener
 * (taps and double taps included) and still hands it on to its children, e.g. the ViewPager and
 * its PhotoViews; the listener consumes nothing.
 */
public class MediaDetailLayout extends FrameLayout {

    private GestureDetector gestureDetector;

    public MediaDetailLayout(Context context) {
        super(context);
    }

    public MediaDetailLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaDetailLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The listener also receives double taps (GestureDetector takes it as OnDoubleTapListener). */
    public void setOnGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        gestureDetector = new GestureDetector(getContext(), listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        // The detector's result is ignored, so children and interception behave as they would
        // without it.
        return super.dispatchTouchEvent(ev);
    }
}
