/*
 * Receives each rotation step in degrees, with the two-finger midpoint as focus.
 */
package com.evrarel.hidephotos.custom.photo;

interface OnRotateListener {
    void onRotate(float degrees, float focusX, float focusY);
}
