/*
 * Draws a round status badge for fingerprint scanning. setState stores one of three codes and
 * invalidates the view; onDraw then fills a disc in that state's colour, centred in the padded
 * area, and strokes a white mark on it. The mark's width scales with the radius. The paints, path
 * and rect are allocated once and reused on every draw, so onDraw itself allocates nothing.
 */
package com.evrarel.lib_protect;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fingerprint state in the scanner dialog, drawn as a disc: 0 waiting for a finger (blue, with
 * arcs of a fingerprint), 1 recognised (green, with a tick), 2 not recognised (red, with a cross).
 * A state stays until the next setState.
 */
public class FingerPrintStateView extends View {

    /**
     * The codes double as indexes into COLORS, so their order must match the colour order.
     */
    private static final int STATE_SCANNING = 0;
    static final int STATE_SUCCESS = 1;
    static final int STATE_FAILED = 2;

    private static final int[] COLORS = {0xFF0A78ED, 0xFF43A047, 0xFFE53935};

    private int state = STATE_SCANNING;
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF arc = new RectF();

    public FingerPrintStateView(Context context) {
        super(context);
        init();
    }

    public FingerPrintStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FingerPrintStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        markPaint.setColor(0xFFFFFFFF);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        // Round caps and joins keep the line ends and the tick's corner soft at any stroke width;
        // only the width changes per draw.
        markPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public int getState() {
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // A view laid out smaller than its padding has no room to draw in.
        if (size <= 0) {
            return;
        }
        // This is the centre of the padded content box, while the disc uses the shorter side. For
        // example, a 200×100 box with no padding gives r = 50, with the disc centred at x = 100.
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = size / 2f;

        // A code outside 0..2 falls back to the scanning blue instead of indexing out of bounds.
        // Such a code also matches neither mark branch, so it draws the arcs.
        discPaint.setColor(COLORS[state >= 0 && state < COLORS.length ? state : STATE_SCANNING]);
        canvas.drawCircle(cx, cy, r, discPaint);
        // The stroke is a tenth of the radius, for example 5 px on a disc of radius 50.
        markPaint.setStrokeWidth(r / 10f);

        // Clears the previous tick so that the reused path does not gain segments on each draw.
        path.reset();
        if (state == STATE_SUCCESS) {
            path.moveTo(cx - r * 0.45f, cy);
            path.lineTo(cx - r * 0.1f, cy + r * 0.35f);
            path.lineTo(cx + r * 0.45f, cy - r * 0.3f);
            canvas.drawPath(path, markPaint);
        } else if (state == STATE_FAILED) {
            float d = r * 0.35f;
            canvas.drawLine(cx - d, cy - d, cx + d, cy + d, markPaint);
            canvas.drawLine(cx - d, cy + d, cx + d, cy - d, markPaint);
        } else {
            // three nested open arcs, the ridges of a finger
            for (int i = 1; i <= 3; i++) {
                // The radii are 0.18r, 0.36r and 0.54r. Each arc starts at 200° and sweeps 300°,
                // 280° and 260°, so the outer ridges leave wider gaps.
                float ar = r * 0.18f * i;
                arc.set(cx - ar, cy - ar, cx + ar, cy + ar);
                canvas.drawArc(arc, 200, 320 - i * 20, false, markPaint);
            }
        }
    }
}
