/*
 * Configures a DefaultItemAnimator once, in the constructor.
 */
package com.evrarel.hidephotos.custom;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Item animator of the grids that move the selected items to the front and then remove them one
 * by one from the first place as each task finishes. Removals and the following moves are kept
 * short so that quick successive removals do not queue up, and changed items are rebound in place
 * instead of cross-fading.
 */
public class RemoveFirstItemAnimator extends DefaultItemAnimator {

    public RemoveFirstItemAnimator() {
        // Without change animations, notifyItemChanged rebinds the same holder instead of fading
        // between two.
        setSupportsChangeAnimations(false);
        // Both durations are in milliseconds.
        setRemoveDuration(100);
        setMoveDuration(150);
    }
}
