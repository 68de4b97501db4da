/*
 * ResourcesCompat.getDrawable loads the resource through the view's own Resources, applying theme
 * attributes when a theme is given, and the result replaces the background.
 */
package com.evrarel.graphics.drawables;

import android.content.res.Resources;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

/** Loads a drawable with the given theme (null for none) and sets it as a view's background. */
public class LollipopDrawablesCompat {

    public static void setBackground(View view, int drawableRes, Resources.Theme theme) {
        view.setBackground(ResourcesCompat.getDrawable(view.getResources(), drawableRes, theme));
    }
}
