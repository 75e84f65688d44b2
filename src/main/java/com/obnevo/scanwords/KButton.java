/*
 * A textured on-screen key that draws itself at a size set by its container, shrinks while pressed
 * and reports a release inside its bounds to a listener. The constructor picks a sprite region by
 * type and takes its absolute width and height as the base size, and the owning container sets x,
 * y and mBaseScale before each draw. onTouchEvent sets scaleStep, and doStepCalc, run on touch and
 * on every step while visible, moves scale between 0.9 and 1.0. draw renders one sprite, or a
 * stretched three-part sprite for keys wider than 100 percent, then an optional icon and a
 * shadowed text label.
 */
package com.obnevo.scanwords;

import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class KButton extends ScreenObject {

	int[] btn;

	// position in the keyboard grid and width in percent
	public int mx = 0;
	public int my = 0;
	public int msize = 1;

	int[] left;
	int[] mid;
	int[] right;
	int[] icon;
	AngleString aText;

	int id;
	
	float mBaseScale = 1.0f;

	/**
	 * Press factor applied on top of mBaseScale; it starts at 0.8 with a step of 0.2, and added()
	 * sets it to rest at 1.0.
	 */
	float   scale = 0.8f;
	float   scaleStep = 0.2f;

	IPressButton  pressListener;

	boolean isEnabled = true;

	/**
	 * When set, draw switches the blend function to GL_ONE / GL_ONE_MINUS_SRC_ALPHA for this key
	 * and sets it back to GL_SRC_ALPHA afterwards.
	 */
	public boolean drawLight;
	public KButton(String text, int type, int id, IPressButton l, int mx, int my, int size, int[] ic) {
		pressListener = l;
		this.id = id;
		this.icon = ic;
		
		switch (type) {
			case 0:
				btn = new int[] { 163, 250, 81, -81 };
				break;
			case 1:
				btn = new int[] { 244, 250, 81, -81 };
				break;
		}
	
		this.mx = mx;
		this.my = my;
		this.msize = size;
		// Region heights are negative, so the absolute values give the base size, 81 by 81 for
		// both types.
		super.width = Math.abs(btn[2]);
		super.height = Math.abs(btn[3]);
		if (text != null){
			aText = new AngleString(Game.headerFont30, text, 0, 0, 0);
			aText.color(1, 1, 1, 1);
			aText.mScale = AngleSurfaceView.rScale * 0.5f;
		}
	}

	public void draw(GL10 gl) {
		if (!isVisible()){
			super.draw(gl);
			return;
		}

		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_LINEAR);

		float nW = width * mBaseScale * scale;
		float nH = height * mBaseScale * scale;
		float addX = (width * mBaseScale) / 2.0f - nW / 2.0f;
		float addY = (width * mBaseScale) / 2.0f - nH / 2.0f;

		gl.glColor4f(1.0f, 1.0f, 1.0f, isEnabled ? 1.0f : 0.4f);
		if (drawLight) {
			gl.glBlendFunc(GL10.GL_ONE,	GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		if (msize == 100) { // standard-width key
			G.draw(gl, btn, addX + x, addY + y, nW, nH);

			if (icon != null) {
				float sSize = icon[2] * mBaseScale * scale;
				G.draw(gl, icon, x+addX+(width - 11.0f) * mBaseScale
						* scale / 2.0f - sSize / 2.0f, y + addY + (height-11.0f)	* mBaseScale * scale / 2.0f - sSize / 2.0f, sSize, sSize);
			}
		} else { // wide key, stretched from left, middle and right parts
			// Full stretched width; for msize 200 and nW 100, nW1 is 200, so the left half covers
			// 0 to 50, the middle 50 to 150 and the right half 150 to 200.
			float nW1 = nW * (msize / 100.0f);
			
			// Slices are built once, on first draw: each half is half the sprite wide and the
			// middle is a single texel column at the seam, stretched across the gap.
			if (left == null) { // initialization
				left = new int[] { btn[0], btn[1], btn[2] / 2, btn[3] };
				right = new int[] { btn[0] + btn[2] / 2, btn[1], btn[2] / 2, btn[3] };
				mid = new int[] { btn[0] + btn[2] / 2, btn[1], 1, btn[3] };
			}
			G.draw(gl, left, addX + x, addY + y, nW / 2.0f, nH);
			G.draw(gl, right, x + addX + nW1 - nW / 2.0f,addY + y, nW / 2.0f, nH);
			G.draw(gl, mid, x + addX + nW / 2.0f, addY + y, nW1 - nW,	nH);

			if (icon != null) {
				float sSize = icon[2] * mBaseScale * scale;
				G.draw(gl, icon, x + addX + (width - 11.0f) * mBaseScale * scale * (msize / 100.0f) / 2.0f - sSize / 2.0f,y+addY+(height-11.0f)* mBaseScale	* scale / 2.0f - sSize / 2.0f, sSize, sSize);
			}
		}
		
		if (aText != null) {
			// Shadow pass in half-transparent black; the white label is then drawn one pixel
			// further along both axes.
			aText.color(0, 0, 0, 0.5f);
			aText.mScale = mBaseScale * scale;
			aText.mPosition.mX = x + addX + (width - 11) * mBaseScale * scale / 2.0f - aText.getWidth() / 2;
			aText.mPosition.mY = y + addY + (height+4) * mBaseScale * scale / 2.0f;
			aText.draw(gl);

			aText.color(1, 1, 1, isEnabled ? 1.0f : 0.4f);
			aText.mPosition.mX+=1;
			aText.mPosition.mY+=1;
			aText.draw(gl);
		}
		if (drawLight) {
			gl.glBlendFunc(GL10.GL_SRC_ALPHA,GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		doDraw = false;
		super.draw(gl);
	}
	public void added(){
		scale = 1.0f;
		scaleStep = 0.0f;
		super.added();
	}
	/**
	 * Set only while a press that began inside this key is active, so up and move events from
	 * other presses are ignored.
	 */
	boolean hookEvent = false;

	public boolean onTouchEvent(MotionEvent event) {
		if (!isVisible() || !isEnabled){
	        return false;			
		}
		
		boolean result = hookEvent;

		
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (event.getX() >= x && event.getX() <= x + getWidth()
					&& event.getY() >= y && event.getY() <= y + getHeight()) {

				// Shrinking starts here and continues in step(); the press is claimed even though
				// the listener fires only on release.
				scaleStep = -0.1f;
				hookEvent = true;
				doStepCalc();
				result = true;
			} else {
				return false;
			}
		} else if (hookEvent && event.getAction() == MotionEvent.ACTION_UP) {
			scaleStep = 0.1f;
			hookEvent = false;

			if (event.getX() >= x && event.getX() <= x + getWidth()
					&& event.getY() >= y && event.getY() <= y + getHeight()) {
				// The listener fires only if the finger is still inside the key on release; a
				// release outside just restores the size.
				pressListener.itemPressed(id, null);
			}			
			result = true;
			doStepCalc();
		} else if (hookEvent && event.getAction() == MotionEvent.ACTION_MOVE) {
			// Move only changes direction: dragging back in at full size shrinks again, dragging
			// out at pressed size grows, and step() applies it.
			if (in(event.getX(), event.getY()) && scale >= 1.0f
					&& scaleStep == 0.0f) {
				scaleStep = -0.1f;
			} else if (!in(event.getX(), event.getY()) && scale <= 0.9f && scaleStep == 0.0f) {
				scaleStep = 0.1f;
			}
		}
        return result;
	}

	public float getWidth() {
		// The hit area uses mBaseScale and the width percent but not the press scale, so it stays
		// fixed while the key shrinks.
		return width * mBaseScale * (msize / 100.0f);
	}

	public float getHeight() {
		return height * mBaseScale;
	}

	public void surfaceChanged() {
		if (aText != null)
			aText.mScale = AngleSurfaceView.rScale;
	}
	public void doStepCalc(){
		if (scaleStep != 0) {
			// Clamped to 0.9 through 1.0, and reaching either end clears the step, so a press from
			// 1.0 settles at 0.9 and a release returns it to 1.0.
			scale += scaleStep;

			if (scale < 0.9) {
				scaleStep = 0.0f;
				scale = 0.9f;
			}
			if (scale > 1.0f) {
				scale = 1.0f;
				scaleStep = 0.0f;
			}
			doDraw = true;
		}
	}
	public void step(float passed) {
		if (!isVisible()) {
			super.step(passed);
			return;
		}

		doStepCalc();
		super.step(passed);
	}
}
