/*
 * Holds the view whose layout size the update listeners animate.
 */
package com.evrarel.animators;

import android.view.View;

public class ShapeAnimator {
	
	View view;
}
