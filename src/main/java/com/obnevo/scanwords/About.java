/*
 * Shows the about text as a full-screen overlay. added() sizes the object to the surface and
 * places the string, fully transparent, at mY = roHeight; each step() then moves it by one unit
 * and raises its alpha. Releasing a touch tells the parent SplashScreen to hide it.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import javax.microedition.khronos.opengles.GL10;

public class About extends ScreenObject {

	Context						mContext;
	AngleSurfaceView			mGLSurfaceView;
	SplashScreen				m_parent;
	AngleString 				mAboutText;
	float 						alpha;
	public About(AngleSurfaceView view, Context cnt, SplashScreen p) {
		mContext = cnt;
		mGLSurfaceView = view;
		m_parent = p;
		
		mAboutText = new AngleString(Game.crossFontSmall, Game.r.getString(R.string.about), 0, 0, 1);
		mAboutText.color(0, 0, 0, 0);
	}
	
	@Override
	public void added() {
		width = AngleSurfaceView.roWidth;
		height = AngleSurfaceView.roHeight;
		// step() lowers this by one per call until it reaches roHeight minus the text height, so
		// the text slides until all of it fits.
		mAboutText.mPosition.mY = AngleSurfaceView.roHeight;
		mAboutText.mPosition.mX = AngleSurfaceView.roWidth / 2.0f;
		mAboutText.mAlpha = 0;
		mAboutText.mDisplayWidth = AngleSurfaceView.roWidth;
		mAboutText.color(0, 0, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		// Only ACTION_UP is consumed. Down and move events return false.
		if(event.getAction() == MotionEvent.ACTION_UP) {
			ret = true;
			m_parent.hideAbout();
		}
		
		return ret;
	}

	@Override
	public void draw(GL10 gl) {
		mAboutText.draw(gl);
		super.draw(gl);
	}

	@Override
	public void step(float passedTime) {
		// Motion is per call and ignores passedTime, so the speed follows the step rate.
		if(mAboutText.mPosition.mY > AngleSurfaceView.roHeight - mAboutText.getHeight()) {
			mAboutText.mPosition.mY -= 1;
		}
		if(mAboutText.mAlpha < 1) {
			// At 0.005 per step the text is opaque after 200 steps. The else clamps any overshoot
			// to exactly 1.
			mAboutText.mAlpha+=0.005f;
		} else {
			mAboutText.mAlpha = 1;
		}
	}

}
