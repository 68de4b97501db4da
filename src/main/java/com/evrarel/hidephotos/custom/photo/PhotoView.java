/*
 * Keeps three matrices: baseMatrix fits the drawable, suppMatrix holds the user's changes, and
 * drawMatrix is their product, rebuilt in applyMatrix and getDisplayRect. Every gesture edits
 * suppMatrix in view coordinates with post operations and then calls applyMatrix, which clamps it
 * through offset before setting the image matrix. updateBaseMatrix runs on each new image, each
 * size change and each switch to image mode, and it resets suppMatrix, so any of these drops the
 * zoom. onTouchEvent feeds every event to the scale, rotate and gesture detectors in that order
 * and decides whether the parent may intercept.
 */
package com.evrarel.hidephotos.custom.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Page of the photo viewer. In image mode (setImageMode) the photo starts fitted into the view and
 * can be pinched between 1x and 3x, double-tapped to 2x and back, dragged while it is larger than
 * the view, and turned with two fingers through RotateGestureDetector; a turn settles on the
 * nearest quarter when the fingers lift. The photo never leaves a gap at an edge it overflows and
 * stays centred where it fits. A horizontal drag that reaches an edge is left to the parent
 * (the ViewPager). In video mode (setVideoMode) it is a plain ImageView showing the still with the
 * scale type set on it, and touches pass on.
 */
public class PhotoView extends ImageView {

    /**
     * Zoom limits relative to the fitted photo, as getScale measures it.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    /** Fits the drawable into the view. */
    private Matrix baseMatrix;
    /** The user's zoom, drag and turn, applied after baseMatrix. */
    private Matrix suppMatrix;
    /**
     * Scratch matrix: base applied first, then supp; it is reused so that no gesture frame
     * allocates.
     */
    private Matrix drawMatrix;
    private RectF displayRect;
    /**
     * Buffer for the nine matrix entries; displayRect is likewise reused, so the rect
     * getDisplayRect returns is overwritten by the next call.
     */
    private float[] values;
    /** Scale type set by the caller; in image mode the view itself draws with MATRIX. */
    private ScaleType scaleType;
    /**
     * true in image mode; setScaleType, onTouchEvent and updateBaseMatrix read it.
     */
    private boolean zoomEnabled;
    /**
     * Set by any turn in the current gesture; cleared on ACTION_DOWN and after settling.
     */
    private boolean rotated;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;

    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        baseMatrix = new Matrix();
        suppMatrix = new Matrix();
        drawMatrix = new Matrix();
        displayRect = new RectF();
        values = new float[9];
        // The superclass constructor may already have stored the caller's type through
        // setScaleType; it is kept.
        if (scaleType == null) {
            scaleType = ScaleType.FIT_CENTER;
        }

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // No drag while pinching or with two fingers, so a pinch does not also pan.
                if (scaleDetector.isInProgress() || e2.getPointerCount() > 1) {
                    return false;
                }
                // distanceX and distanceY run from the current event back to the previous one, so
                // negating them moves the photo with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // At the edge the drag goes on to the pager.
                RectF rect = getDisplayRect();
                // The 1 px margin absorbs rounding at a clamped edge; distanceX > 0 means the
                // finger moves left, so the right edge is checked.
                boolean atEdge = (distanceX > 0 && rect.right <= getWidth() + 1)
                        || (distanceX < 0 && rect.left >= -1);
                // Only mainly horizontal drags are handed to the pager; a vertical drag at a side
                // edge stays here.
                if (atEdge && Math.abs(distanceX) >= Math.abs(distanceY)) {
                    disallowParentIntercept(false);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The 0.01 margin absorbs float error at 2x: at 1.995 it zooms to 2 around the
                // tap, at 2.0 it returns to 1 around the centre.
                if (getScale() < DOUBLE_TAP_SCALE - 0.01f) {
                    zoomTo(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                } else {
                    zoomTo(MIN_SCALE, getWidth() / 2f, getHeight() / 2f);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                float scale = getScale();
                // Clamps the step so the result stays in range: at scale 2.5 a factor of 1.5
                // becomes 3 / 2.5 = 1.2, ending at exactly 3.
                factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, factor));
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        rotateDetector = new RotateGestureDetector(new OnRotateListener() {
            @Override
            public void onRotate(float degrees, float focusX, float focusY) {
                // Turns about the focus the detector gives; rotated marks the gesture for settling
                // when the fingers lift.
                suppMatrix.postRotate(degrees, focusX, focusY);
                rotated = true;
                applyMatrix();
            }
        });

        // The fit itself waits until the view has a size and a drawable; updateBaseMatrix returns
        // early before that.
        setImageMode();
    }

    /** Zoom, drag and turn on; starts from the whole photo. */
    public void setImageMode() {
        zoomEnabled = true;
        // super bypasses the override, so the caller's stored scaleType survives for video mode.
        super.setScaleType(ScaleType.MATRIX);
        updateBaseMatrix();
    }

    /** Zoom, drag and turn off; the still is drawn with the caller's scale type. */
    public void setVideoMode() {
        zoomEnabled = false;
        // Drops the user's changes; baseMatrix is left as it is and is not used until image mode
        // returns.
        suppMatrix.reset();
        super.setScaleType(scaleType);
    }

    @Override
    public void setScaleType(ScaleType type) {
        // ImageView's constructor may call this before init().
        scaleType = type;
        // baseMatrix is null during the superclass constructor; in image mode the type is only
        // stored, and setVideoMode applies it later.
        if (baseMatrix == null || !zoomEnabled) {
            super.setScaleType(type);
        }
    }

    @Override
    public ScaleType getScaleType() {
        // Reports the caller's type even while the view draws with MATRIX; scaleType is null only
        // during the superclass constructor.
        return scaleType != null ? scaleType : super.getScaleType();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new image refits and drops the zoom; calls that come before init are covered by the
        // null check in updateBaseMatrix.
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any new size, e.g. after the device turns, refits the photo.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = getDrawable();
        // Without a drawable of known size there is nothing to fit, so the touch is handled as a
        // plain ImageView would handle it.
        if (!zoomEnabled || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            rotated = false;
            // From the first finger the parent may not steal the gesture; onScroll gives it back
            // at an edge.
            disallowParentIntercept(true);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger takes it back, so a pinch that starts after an edge drag stays here.
            disallowParentIntercept(true);
        }

        // Scale runs first, so isInProgress is already current when onScroll checks it.
        scaleDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // Settles only after a turn, so drags and pinches keep their exact matrix.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && rotated) {
            settleRotation();
        }
        // Always consumes, so the rest of the gesture arrives here.
        return true;
    }

    /** Current zoom against the fitted photo, whatever the turn. */
    private float getScale() {
        suppMatrix.getValues(values);
        // The length of the first column is the scale at any angle: turned 90° at 2x, MSCALE_X is
        // 0 and MSKEW_Y is 2, giving 2.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // A ratio to the current zoom: going from 1.5 to 2 scales by 1.333 about the focus.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Turns the photo on to the nearest multiple of 90 degrees. */
    private void settleRotation() {
        suppMatrix.getValues(values);
        // atan2 of the sine and cosine parts gives the total turn, from -180 to 180 degrees.
        float angle = (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
        // 100° rounds to 90, so the photo turns back by 10° about the view's centre; 135° rounds
        // to 180.
        float target = Math.round(angle / 90f) * 90f;
        suppMatrix.postRotate(target - angle, getWidth() / 2f, getHeight() / 2f);
        rotated = false;
        applyMatrix();
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /** Fits the drawable into the view again and drops the user's zoom, drag and turn. */
    private void updateBaseMatrix() {
        if (baseMatrix == null) {
            return;
        }
        suppMatrix.reset();
        Drawable drawable = getDrawable();
        int width = getWidth();
        int height = getHeight();
        // In video mode, or with no size or drawable, there is nothing to fit; in image mode the
        // image matrix is cleared to identity.
        if (!zoomEnabled || drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            baseMatrix.reset();
            if (zoomEnabled) {
                setImageMatrix(null);
            }
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, width, height);
        // CENTER keeps the aspect ratio and centres: a 2000x1000 photo in a 1080x1920 view scales
        // by 0.54 to 1080x540 and sits 690 px down.
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        // Needs a drawable; its only callers run after a null check.
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Keeps the photo in bounds (centred along an axis where it fits, no gap at an edge where it
     * overflows) and draws it.
     */
    private void applyMatrix() {
        if (getDrawable() == null) {
            return;
        }
        RectF rect = getDisplayRect();
        float dx = offset(rect.left, rect.right, getWidth());
        float dy = offset(rect.top, rect.bottom, getHeight());
        // The correction is posted onto suppMatrix, so it carries over to the next gesture.
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    private static float offset(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // The photo fits, so it is centred: 540 px wide with its left at 100 in a 1080 view,
            // it moves by (1080 - 540) / 2 - 100 = 170.
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            // The photo overflows and leaves a gap at the start: a left edge at 30 moves by -30.
            return -start;
        }
        if (end < viewSize) {
            // A gap at the end: a right edge at 1000 in a 1080 view moves by +80.
            return viewSize - end;
        }
        return 0;
    }
}
