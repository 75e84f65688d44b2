// Stand-in for the com.angle engine (AngleActivity: the activity that holds the surface view), written from the project's callers.
package com.angle;

import android.app.Activity;

public class AngleActivity extends Activity {
	public AngleSurfaceView mGLSurfaceView;

	@Override
	protected void onPause() {
		super.onPause();
		if (mGLSurfaceView != null)
			mGLSurfaceView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGLSurfaceView != null)
			mGLSurfaceView.onResume();
	}
}
