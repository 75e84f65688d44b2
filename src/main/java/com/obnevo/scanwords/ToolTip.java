/*
 * Shows a timed, fading text tooltip in a framed box near the top of the screen, under the ad
 * area. The first step builds the text object, later steps raise alpha to full, and once mTime
 * milliseconds have passed since construction they lower it until the tooltip removes itself from
 * its parent. When it is added, it cuts every other tooltip under the same parent short.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class ToolTip extends ScreenObject{
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	int mTime;
	String mText;
	long start_time;
	int mShowSteps;
	AngleString mAString;
	float alpha = 0f;
	float alphaStep = .1f;
	int border = 10;
	private int[] white = { 410, 287,
							3, -3};
	private int[] blue = { 424, 288,
							8, -8};
	public ToolTip(int time, String text, AngleSurfaceView view, Context cnt) {
		mContext = cnt;
		mGLSurfaceView = view;
		mTime = time;
		mText = text;
		start_time = SystemClock.uptimeMillis();
		mShowSteps = 5;
	}
	@Override
	public void draw(GL10 gl) {
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(1, 1, 1, alpha);
		float yshift = AdModule.adHeight();
		// The box is the text size plus a scaled margin, but never wider than the screen minus a
		// border on both sides.
		int width = (int)(mAString.getWidthMultiLine()+ 50*AngleSurfaceView.rScale);
		int height = (int)(mAString.getHeight()+ 30*AngleSurfaceView.rScale);
		if (width >AngleSurfaceView.roWidth - border * 2)
			width = AngleSurfaceView.roWidth - border * 2;
		G.draw(gl,white,	                        border, border + yshift,
				                        width, height);	
		// The blue panel sits 5 scaled units inside the white frame on every side, so the white
		// shows as an outline.
		G.draw(gl,blue,	 border+ 5*AngleSurfaceView.rScale, border + yshift + 5*AngleSurfaceView.rScale,
				width - 10*AngleSurfaceView.rScale, height - 10*AngleSurfaceView.rScale);

		mAString.mAlpha = alpha;
		mAString.mPosition.mX = border+10*AngleSurfaceView.rScale;
		// The line height is added because the text position is taken at its first baseline, not
		// its top.
		mAString.mPosition.mY = border + yshift + 10*AngleSurfaceView.rScale + mAString.getLineHeight();
		mAString.draw(gl);
		
		doDraw=false;
		super.draw(gl);
	}
	@Override
	public void added() {
		// Setting the other tooltips' mTime to 0 makes their next step see the time as passed, so
		// they start fading out.
		try {
			for(AngleObject o : mParent.mChilds)
				if (o instanceof ToolTip)
					if (o!=this)
						((ToolTip)o).mTime = 0;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void step(float passed) {
		// The text object is built on the first step, so draw relies on step having run at least
		// once.
		if (mAString == null) {
			mAString = new AngleString(AngleSurfaceView.roWidth<=320?Game.dialogFont12:Game.dialogFont16, "", 0, mGLSurfaceView.getHeight()+12, 0);
			mAString.setScale(AngleSurfaceView.rScale*Settings.toolTipFontScale);
			mAString.mDisplayWidth = (int) (AngleSurfaceView.roWidth - 20*AngleSurfaceView.rScale);
			mAString.set(mText);
			mAString.mRed = .2f;
			mAString.mBlue = .4f;
			mAString.mGreen = .0f;
		}

		// Fading in adds 0.1 per step, so about ten steps reach full alpha. Fading out subtracts
		// 0.05, so about twenty steps run before alpha drops below zero and the tooltip removes
		// itself.
		if ( alphaStep!=0) {
			alpha  += alphaStep;
			if (alpha > 1) {
				alpha = 1f;
				alphaStep = 0;
			}
			if (alpha<0) {
				alpha = .0f;
				alphaStep = 0;
				mParent.removeObject(this);
			}
			doDraw = true;
		}

		long time_passed = SystemClock.uptimeMillis()-start_time;
		if (time_passed>mTime) {
			alphaStep = -.05f;
		}
		super.step(passed);
	}
}
