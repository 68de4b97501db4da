/*
 * Works as a small state machine: startDragSelection arms it, onInterceptTouchEvent then claims
 * every event, and handle follows the finger. ACTION_UP or CANCEL disarms it and resets start and
 * end to NO_POSITION. While the finger rests in an edge band, scrollRunnable scrolls every
 * FRAME_MS and reads again which item lies under the last finger position, so the range keeps
 * growing while the finger holds still.
 */
package com.evrarel.hidephotos.custom;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag selection over a RecyclerView. After startDragSelection(position), called from an item's
 * long press while the finger is still down, the listener takes the following moves of that
 * gesture: each time the finger comes over another item it reports onSelectChange(position
 * started from, position under the finger), near the top or bottom edge it scrolls the list, and
 * when the finger lifts it reports onSelectEnd(). Taking the gesture also cancels the long-pressed
 * item's click.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    /**
     * start stays the long-pressed position; end can be lower than start when the drag goes
     * upward.
     */
    public static abstract class onSelectListener {
        public abstract void onSelectChange(int start, int end);

        public void onSelectEnd() {
        }
    }

    /** Height of the band at each edge that scrolls the list, and the top scroll step, in dp. */
    private static final int HOTSPOT_DP = 56;
    private static final int MAX_SCROLL_DP = 16;
    /**
     * About one display frame between scroll steps.
     */
    private static final long FRAME_MS = 16;

    private onSelectListener selectListener;
    private boolean active;
    private int start = RecyclerView.NO_POSITION;
    private int end = RecyclerView.NO_POSITION;

    private RecyclerView recyclerView;
    private float lastX;
    private float lastY;
    /**
     * Pixels per frame: negative scrolls up, positive down, 0 stops.
     */
    private int scrollStep;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (active && scrollStep != 0 && recyclerView != null) {
                if (!recyclerView.canScrollVertically(scrollStep)) {
                    // at the end of the list: the next move starts scrolling again
                    scrollStep = 0;
                    return;
                }
                recyclerView.scrollBy(0, scrollStep);
                // Scrolling moves new items under a still finger, so the end is read again after
                // each step.
                updateEnd();
                recyclerView.postDelayed(this, FRAME_MS);
            }
        }
    };

    public void setOnSelectListener(onSelectListener listener) {
        selectListener = listener;
    }

    public void startDragSelection(int position) {
        active = true;
        start = position;
        end = position;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!active) {
            return false;
        }
        handle(rv, e);
        // Returning true sends the rest of the gesture to onTouchEvent and a cancel to the
        // children.
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (active) {
            handle(rv, e);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void handle(RecyclerView rv, MotionEvent e) {
        // Kept for scrollRunnable, which runs outside touch events.
        recyclerView = rv;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastX = e.getX();
                lastY = e.getY();
                updateEnd();
                updateScroll();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                scrollStep = 0;
                rv.removeCallbacks(scrollRunnable);
                start = RecyclerView.NO_POSITION;
                end = RecyclerView.NO_POSITION;
                if (selectListener != null) {
                    selectListener.onSelectEnd();
                }
                break;
        }
    }

    /** Reports the item under the finger when it is another one than last reported. */
    private void updateEnd() {
        View child = recyclerView.findChildViewUnder(lastX, lastY);
        int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
        // A finger over a gap or outside the list keeps the last end, and each item is reported
        // only once.
        if (position != RecyclerView.NO_POSITION && position != end) {
            end = position;
            if (selectListener != null) {
                selectListener.onSelectChange(start, end);
            }
        }
    }

    /** Scrolls faster the deeper the finger is in the top or bottom band; stops outside them. */
    private void updateScroll() {
        float density = recyclerView.getResources().getDisplayMetrics().density;
        float hotspot = HOTSPOT_DP * density;
        float height = recyclerView.getHeight();
        int step = 0;
        if (lastY < hotspot) {
            // At density 2 the band is 112 px; y 56 gives -ceil(32 * 56 / 112) = -16 px per frame,
            // and y 0 or above the list gives the full -32.
            step = -(int) Math.ceil(MAX_SCROLL_DP * density * (hotspot - Math.max(lastY, 0)) / hotspot);
        } else if (lastY > height - hotspot) {
            // Mirror of the top band: with height 1000 the band starts at 888, and y 944 gives
            // +16.
            step = (int) Math.ceil(MAX_SCROLL_DP * density * (Math.min(lastY, height) - (height - hotspot)) / hotspot);
        }
        boolean scrolling = scrollStep != 0;
        scrollStep = step;
        // Posts only when scrolling starts; an already running runnable picks up the new step
        // itself.
        if (step != 0 && !scrolling) {
            recyclerView.removeCallbacks(scrollRunnable);
            recyclerView.post(scrollRunnable);
        }
    }
}
