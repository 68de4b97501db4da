/*
 * Makes smooth scrolls take a fixed 0.22 ms per pixel regardless of screen density.
 */
package com.evrarel.frame;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.DisplayMetrics;

public abstract class MyLinearSmoothScroller extends LinearSmoothScroller {

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        return 0.22F;
    }

    @Override
    protected int calculateTimeForDeceleration(int dx) {
        // A 1000 px move scrolls in about 220 ms and decelerates over ceil(220 / 0.3356) = 656 ms.
        return (int) Math.ceil(calculateTimeForScrolling(dx) / 0.3356);
    }

    protected MyLinearSmoothScroller(Context context) {
        super(context);
    }
}
