/*
 * Shows a single, shared "wait" overlay: a centred progress bar with a status line over it. init
 * must create the instance before show or hide are called. setPercent then updates the text and
 * fill, and show resets both, while touches are claimed only while it is visible.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import javax.microedition.khronos.opengles.GL10;

public class ToolWait extends ScreenObject
{
    Context mContext;
    AngleSurfaceView mGLSurfaceView;
    private int[] mTextureIV = new int[4];
    private int[] wait = { 605, 128,
    					   256, -128};
    private int[] perc = { 1, 1,
    					   1, -1};
	private int[] left_n ={ 600, 295, 23, -57};
	private int[] mid_n = { 623, 295, 1, -57};
	private int[] right_n = { 624, 295, 26, -57};

	private int[] left_l = { 653, 295,  23, -57};
	private int[] mid_l = { 676, 295, 1, -57};
	private int[] right_l = { 677, 295, 26, -57};
	private int[] left_l_cut = { 653, 295, 23, -57};
	private int[] right_l_cut = { 677, 295, 26, -57};
	int percent = 50;
	int toolWidth =256;
	int toolHeight=57;
	AngleString aInfo;
	static ToolWait mInstance = null;
	AngleObject m_parent;

	public ToolWait(AngleSurfaceView view, Context cnt, AngleObject p) {
		mContext = cnt;
		mGLSurfaceView = view;
		m_parent = p;
		aInfo = new AngleString(Game.dialogFont30, Game.r.getString(R.string.wait), 0, 0, 0);
		aInfo.color(.1f, .0f, .2f, 1);
		aInfo.setScale(.66f);
		setVisible(false);
	}
	@Override
	public void draw(GL10 gl) {
		if (!isVisible())
			return;
		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);
		gl.glColor4f(1, 1, 1, 1);
		
		// The empty bar is a 23-wide left cap, a middle stretched to 256 − 49 = 207, and a 26-wide
		// right cap.
		float x = AngleSurfaceView.roWidth/2-toolWidth/2;
		float y = AngleSurfaceView.roHeight/2-toolHeight/2;
		
		G.draw(gl,left_n,	x, 
				y,
				left_n[2],toolHeight);
		G.draw(gl,right_n, x + toolWidth - right_n[2], 
				y,
				right_n[2], toolHeight);
		G.draw(gl,mid_n,x + left_n[2], 
				y,
				(toolWidth - (right_n[2]+left_n[2])),toolHeight);
		
		// filled part of the bar: left cap, stretched middle, then right cap
		if (percent>0) {
			// For example, at 50 percent w is 128. The left cap takes its full 23, the middle
			// takes 105, and the right cap is skipped because 128 is below 230.
			float w = ((float)toolWidth)*((float)percent)/100;
			// Below 23 the left cap is cut short; at 5 percent w is 12.8, so 12 is drawn.
			left_l_cut[2] = w<left_l[2]?(int)w:left_l[2];
			G.draw(gl,left_l_cut,	x, 
					y,
					left_l_cut[2],toolHeight);
			if (w >left_l[2]) {
				float mw = w-left_l[2];
				// The middle fill is capped at 207 so it never runs over the right cap.
				if (mw>toolWidth - left_l[2] - right_l[2]) 
					mw = toolWidth - left_l[2] - right_l[2];
				G.draw(gl,mid_l,	x + left_l[2], 
						y,
						mw, toolHeight);
			}
			// The right cap is revealed only for the part of w past its start; at 100 percent that
			// is 26, the full cap.
			if (w>= toolWidth - right_l[2]) {
				right_l_cut[2] = (int)(w-(toolWidth - right_l[2]));
				G.draw(gl,right_l_cut, x + toolWidth - right_l[2], 
						y,
						right_l_cut[2], toolHeight);
			}
		}

		// The text is drawn twice: a faint light copy 2 units lower-right, then black on top as
		// the main text.
		aInfo.color(.95f, .95f, 1f, .5f);
		aInfo.mPosition.mX = AngleSurfaceView.roWidth/2-aInfo.getWidth()/2+2;
		aInfo.mPosition.mY = AngleSurfaceView.roHeight/2+7;

		aInfo.draw(gl);
		aInfo.color(.0f, .0f, .0f, 1f);
		aInfo.mPosition.mX = AngleSurfaceView.roWidth/2-aInfo.getWidth()/2;
		aInfo.mPosition.mY = AngleSurfaceView.roHeight/2+5;

		aInfo.draw(gl);
		
		
		doDraw=false;
		super.draw(gl);
	}
    @Override
    public void added() {
			// Makes any tooltip present start fading out.
			for(AngleObject o : mParent.mChilds)
				if (o instanceof ToolTip)
					((ToolTip)o).mTime = 0;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true only while the overlay is shown.
		return isVisible();
	}
	
	public static void init(AngleSurfaceView view, Context cnt, AngleObject parent) {
		mInstance = new ToolWait(view, cnt, parent);
	}
	
	/**
	 * This checks for a missing instance, unlike show and hide, so it may be called before init.
	 */
	public static void setPercent(int percent, String s) {
		if (mInstance!=null) {
			mInstance.aInfo.set(s);
			mInstance.percent = percent;
			mInstance.doDraw = true;
		}
	}

	public static void show() {
		mInstance.aInfo.set(Game.r.getString(R.string.wait));
		mInstance.percent = 0;
		mInstance.setVisible(true);
	}
	public static void hide() {
		mInstance.setVisible(false);
	}

	@Override
	public void step(float passed) {
		super.step(passed);
	}
}
