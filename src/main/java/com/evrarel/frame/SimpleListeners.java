/*
 * An anonymous subclass of SimpleAnimListener can override just onAnimationEnd, or whichever
 * callback it needs, while the other two stay empty.
 */
package com.evrarel.frame;

import android.view.animation.Animation;

/** Listener adapters whose methods do nothing, so callers override only what they need. */
public class SimpleListeners {

    public static class SimpleAnimListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
