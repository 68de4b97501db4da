/*
 * Paints one anti-aliased rounded rectangle over its whole bounds with the colour and radius set
 * on it. Each setter changes the shared Paint or the radius and calls invalidateSelf so the host
 * redraws. draw copies the current bounds into the reused RectF on every pass, so a change of
 * bounds needs no extra handling.
 */
package com.evrarel.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Fills its bounds with a rounded rectangle of one colour, in place of the wrapped background. */
public class RoundedCornersDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float radius;

    /** The wrapped background is replaced, not drawn. */
    public RoundedCornersDrawable(Drawable wrapped) {
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        rect.set(getBounds());
        canvas.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the areas outside the corner curves stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
