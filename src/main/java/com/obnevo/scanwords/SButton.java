/*
 * An animated GL button: the constructor's type picks a fixed four-int array for G.draw and sets
 * the size, step() advances a press scale between 1.0 and 1.1 and an optional alpha blink, draw()
 * renders the scaled quad centred on the box, and onTouchEvent() drives the scale and reports a
 * release inside the box to the listener with this id.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class SButton extends ScreenObject{
	int id = -1;
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	int[] btn;
	AngleString aText;
	float mBaseScale = 1.0f;
	/**
	 * Constructor values; added() resets them to 1.0 and 0.0 before the button is shown.
	 */
	float scale = 0.8f, scaleStep = 0.2f;
	float alphaBlink = 1.0f, alphaBlinkStep = 0.05f;
	IPressButton pressListener = null;
	/**
	 * Set by a down inside the box; only while it is set do up and move events act.
	 */
	boolean hookEvent = false;
	public boolean drawLight;
	private boolean mBlinking;
	
	static Dialog mInstance = null;
	
	public SButton(AngleSurfaceView mGLSurfaceView, Context mContext, String text, int type,int id, IPressButton listener){
		this.mContext = mContext;
		this.mGLSurfaceView = mGLSurfaceView;
		pressListener = listener;
		this.id = id;
		
		// A type outside 0 to 18 leaves btn null, so the width line below throws.
		switch(type){
		case 0:
			btn = new int[]{81,250,81,-81};
			break;
		case 1:
			btn = new int[]{0,250,81,-81};
			break;
		case 2:
			btn = new int[]{0,350,100,-100};
			break;
		case 3:
			btn = new int[]{100,350,100,-100};
			break;
		case 4:
			btn = new int[]{0,53,512,-53};
			break;
		case 5:
			btn = new int[]{0,109,358,-53};
			break;
		case 6:
			btn = new int[]{0,164,482,-53};
			break;
		case 7:
			btn = new int[]{200,350,100,-100};
			break;
		case 8:
			btn = new int[]{300,350,100,-100};
			break;
		case 9:
			btn = new int[]{0,440,55,-89};
			break;
		case 10:
			btn = new int[]{55,440,-55,-89};
			break;
		case 11:
			btn = new int[]{401,350,100,-100};
			break;
		case 12:
			btn = new int[]{100,450,100,-100};
			break;
		case 13:
			btn = new int[]{200,450,100,-100};
			break;
		case 14:
			btn = new int[]{300,450,100,-100};
			break;
		case 15:
			btn = new int[]{400,450,100,-100};
			break;
		case 16:
			btn = new int[]{163,250,81,-81};
			break;
		case 17:
			btn = new int[]{512,128,128,-128};
			break;
		case 18:
			btn = new int[]{500,450,100,-100};
			break;
		}

		// Absolute values because some entries are negative, e.g. type 10 still gives width 55.
		width = Math.abs(btn[2]);
		height = Math.abs(btn[3]);
		
		aText = new AngleString(Game.dialogFont30, text,0,0,0);
		aText.color(1f, 1f, 1f, 1f);
		aText.setScale(0.66f);
	}
	
	@Override
	public void draw(GL10 gl) {
		if(!isVisible()) {
			super.draw(gl);
			return;
		}
		
		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_LINEAR);

		// Scaling is centred: with width 81 and scale 1.1, nw is 89.1 and px is -4.05, so the quad
		// grows equally on each side.
		float nw = getWidth() * scale;
		float nh = getHeight() * scale;
		
		float px = (getWidth()/2f - nw/2f);
		float py = (getHeight()/2f - nh/2f);
		
		gl.glColor4f(1.0f, 1.0f, 1.0f, alphaBlink);
		// Light mode uses GL_ONE source blending for this quad only; the matching call after
		// G.draw restores the alpha blend for later draws.
		if(drawLight)gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, btn, px + x, py + y, nw, nh);

		if(drawLight)gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.doDraw = false;
		super.draw(gl);
	}

	@Override
	public void added() {
		scale = 1.0f;
		scaleStep = 0.0f;
		super.added();
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if(!isVisible()) return false;
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			if(event.getX()>=x && event.getX()<=(x+getWidth()) && event.getY()>=y && event.getY()<=(y+getHeight())){
				scaleStep = 0.02f;
				hookEvent = true;
				return true;
			}else return false;
		}else{
			if(hookEvent && event.getAction()==MotionEvent.ACTION_UP){
				scaleStep = -0.02f;
				hookEvent = false;
				// Fires only when the finger lifts inside the box, so dragging off cancels the
				// press; the grid argument is null here.
				if(in(event.getX(), event.getY())) {
					pressListener.itemPressed(id, null);
				}
				return true;
			}
			if(hookEvent && event.getAction()==MotionEvent.ACTION_MOVE){
				// Regrows on re-entry or shrinks on exit, but only when no scale animation is
				// running.
				if(in(event.getX(), event.getY()) && scale<=1.0f && scaleStep == 0) scaleStep = 0.02f; else if(!in(event.getX(), event.getY()) && scale>=1.1f && scaleStep == 0) scaleStep =-0.02f;
			}
		}
		return hookEvent;
	};
	
	@Override
	public float getWidth(){
		return width * mBaseScale;
	};
	
	@Override
	public float getHeight(){
		return height * mBaseScale;
	};

	@Override
	public void step(float time) {
		if(!isVisible()){
			super.step(time);
			return;
		}
		
		// Steps of 0.05 reverse at each end, so a fade from 1 to 0 takes 20 steps.
		if(mBlinking){
			alphaBlink += alphaBlinkStep;
			if(alphaBlink>1.0f){
				alphaBlink = 1.0f;
				alphaBlinkStep = -alphaBlinkStep;
			}
			else if(alphaBlink<0.0f){
				alphaBlink = 0.0f;
				alphaBlinkStep = -alphaBlinkStep;
			}
			super.doDraw = true;
		}else alphaBlink = 1.0f;
		
		// A step of 0.02 takes five steps from 1.0 to the 1.1 cap; super.step runs only while this
		// animation is active.
		if(scaleStep != 0.0f){
			scale+=scaleStep;
			if(scale > 1.1){
				scaleStep = 0.0f;
				scale = 1.1f;
			}
			if(scale < 1.0f){
				scaleStep = 0.0f;
				scale = 1.0f;
			}
			super.doDraw = true;
			super.step(time);
		}
	}

	public void setBlink(boolean b) {
		mBlinking = b;
	}
}
