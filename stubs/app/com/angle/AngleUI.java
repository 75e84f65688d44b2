// Stand-in for the com.angle engine (AngleUI: the root of the scene the surface view runs), written from the project's callers.
package com.angle;

import android.view.MotionEvent;

public class AngleUI extends AngleObject {
	public AngleActivity mActivity;

	public AngleUI(AngleActivity activity) {
		mActivity = activity;
	}

	/** Touches the surface view receives; the project's UI overrides this. */
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
