/*
 * On each animation frame, sets the view's layout height to the animator's integer value and
 * reapplies the params so layout runs again.
 */
package com.evrarel.animators;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

class ShapeHeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	
	ShapeAnimator shapeAnimator;

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		
		int val = (Integer) animation.getAnimatedValue();
		ViewGroup.LayoutParams lp = shapeAnimator.view.getLayoutParams();
		lp.height = val;
		shapeAnimator.view.setLayoutParams(lp);
	}

}
