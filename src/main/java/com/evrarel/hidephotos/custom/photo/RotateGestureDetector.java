package com.evrarel.hidephotos.custom.photo;

import android.view.MotionEvent;

/**
 * 旋转手势实现类 当检测到双指触摸时，计算旋转角度，给监听发送消息
 * 
 * 
 */
public class RotateGestureDetector {

	private OnRotateListener listener;
	private float firstX;
	private float firstY;
	private float secondX;
	private float secondY;
	private float slope;
	private float lastSlope;
	private boolean pointersChanged;

	public RotateGestureDetector(OnRotateListener listener) {
		this.listener = listener;
	}

	private float computeSlope(MotionEvent event) {
		firstX = event.getX(0);
		firstY = event.getY(0);
		secondX = event.getX(1);
		secondY = event.getY(1);
		// Slope of the line from pointer 0 to pointer 1; its arctangent is the line's angle,
		// between -90 and 90 degrees.
		return (secondY - firstY) / (secondX - firstX);
	}

	public void onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// Resets the baseline whenever an event carries exactly two pointers, so the first
			// move does not report a jump. With more fingers, indices 0 and 1 may name other
			// fingers after this event, so the next move starts a new baseline instead.
			if (event.getPointerCount() == 2) {
				lastSlope = computeSlope(event);
			} else {
				pointersChanged = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				slope = computeSlope(event);
				if (pointersChanged) {
					lastSlope = slope;
					pointersChanged = false;
				}
				double angle = Math.toDegrees(Math.atan(slope))
						- Math.toDegrees(Math.atan(lastSlope));
				// The arctangent wraps at ±90, so a line crossing vertical gives a jump of nearly
				// 180 degrees. For example, 89 to -89 gives -178, and any step beyond 120 is
				// dropped.
				if(Math.abs(angle) <=120){
					listener.onRotate((float) angle, (secondX + firstX) / 2, (secondY + firstY) / 2);
				}
				// The baseline advances even when a step is dropped, so the next move is measured
				// from the new line.
				lastSlope = slope;
			}
			break;
		}
	}
}
