/*
 * Lays out and draws an on-screen keyboard of KButton keys along the bottom of the surface and
 * passes key codes to the game's field. relayoutKeys builds one KButton per layout entry, picking
 * the table by whether the surface is wider than tall, and registers each as a child. calcSize
 * derives the key size and the keyboard bounds from the surface width. Each draw recomputes key
 * positions from row and width percent before the children draw, and surfaceChanged rebuilds keys
 * and size together.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Keyboard extends ScreenObject implements IPressButton {

	/**
	 * Codes above 20 become one-character labels; smaller codes are control keys, some drawn with
	 * icons.
	 */
	public int[][] keysVert =  {//column, row, char or control code, width in percent, button type
	                      {0,0,1049,100,0},{1,0,1062,100,0},{2,0,1059, 100,0},{3,0,1050,100,0},{4,0,1045,100,0},{5,0,1053,100,0},{6,0,1043,100,0},{7,0,1064, 100,0},{8,0,1065, 100,0},{9,0,1047,100,0},
	                      {0,1,1060,100,0},{1,1,1067,100,0},{2,1,1042, 100,0},{3,1,1040, 100,0},{4,1,1055,100,0},{5,1,1056,100,0},{6,1,1054,100,0},{7,1,1051 ,100,0},{8,1,1044, 100,0},{9,1,1046,100,0},
	                      {0,2,1071,100,0},{1,2,1063,100,0},{2,2,1057, 100,0},{3,2,1052, 100,0},{4,2,1048,100,0},{5,2,1058,100,0},{6,2,1068,100,0},{7,2,1041 ,100,0},{8,2,1070, 100,0},{9,2,63,100,1},
	                      {0,3,4,100,1},{1,3,3,100,1},{2,3,2, 200,1},{4,3,0,100,1},{5,3,1069,100,0},{6,3,1061,100,0},{7,3,1066 ,100,0},{8,3,1,200,1}
	};

	/**
	 * Landscape table, up to 13 columns in 3 rows.
	 */
	public int[][] keys = { {0,0,1049,100,0},{1,0,1062,100,0},{2,0,1059,100,0},{3,0,1050,100,0},{4,0,1045, 100,0},{5,0,1053,100,0},{6,0,1043,100,0},{7,0,1064,100,0},{8,0,1065, 100,0},{9,0,1047,100,0},{10,0,1061,100,0},{11,0,1066,100,0},{12,0,0,100,1},
	                        {0,1,1060,100,0},{1,1,1067,100,0},{2,1,1042,100,0},{3,1,1040,100,0},{4,1,1055, 100,0},{5,1,1056,100,0},{6,1,1054,100,0},{7,1,1051,100,0},{8,1,1044, 100,0},{9,1,1046,100,0},{10,1,1069,100,0},{11,1,1,150,1},
	                        {0,2,4,100,1},{1,2,3,100,1},{2,2,1071,100,0},{3,2,1063,100,0},{4,2,1057, 100,0},{5,2,1052, 100,0},{6,2,1048, 100,0},{7,2,1058,100,0},{8,2,1068, 100,0},{9,2,1041,100,0},{10,2,1070,100,0},{11,2,2,200,1}
	};

	float keyWidth  = 81;
	
	AngleSurfaceView mGLSurfaceView;
	Context mContext;
	ArrayList<KButton> mKeys = new ArrayList<KButton>();

	int[] bg = new int[] {35,200,1,1};
	public Keyboard(AngleSurfaceView mgl, Context context) {
		super();
		mContext = context;
		mGLSurfaceView = mgl;
		relayoutKeys();
	}
	private void relayoutKeys(){

		// Old keys are detached from the container first, so a rebuild does not leave the previous
		// layout's keys drawing or taking touches.
		for (KButton k : mKeys) {
			removeObject(k);
		}
		mKeys.clear();
		
		int[][] ks = null;
		if (AngleSurfaceView.roWidth > AngleSurfaceView.roHeight){
			ks = keys;
		}else{
			ks = keysVert;
		}
		for (int i = 0; i < ks.length; i++) {
			int[] k = ks[i];
			int[] icon = null;
			// Icons exist only for control codes 0, 1, 3 and 4; codes 3 and 4 pick between two
			// regions by Settings.ON_KEYBOARD_ZOOM.
			switch (k[2]){
				case 0:
					icon = new int[] {80,492,40,-40};
					break;
				case 1:
					icon = new int[] {120,492,40,-40};
					break;
				case 3:
					if (!Settings.ON_KEYBOARD_ZOOM)
						icon = new int[] {40,492,40,-40};
					else
						icon = new int[] {205,492,40,-40};
					break;
				case 4:
					if (!Settings.ON_KEYBOARD_ZOOM)
						icon = new int[] {0,492,40,-40};
					else
						icon = new int[] {165,492,40,-40};
					break;
			}
			
			KButton key = new KButton(k[2] > 20 ? new String(new char[] { (char)k[2] }) : null,
					k[4], k[2], this, k[0], k[1], k[3], icon);

			// The code 0 key stays visible but disabled, and so ignores touches, when voice input
			// is unavailable.
			if (k[2] == 0 && !Game.Instance.isVoiceAvailable()){
				key.isEnabled = false;
			}
			mKeys.add(key);
			addObject(key);
		}
	}
	public void draw(GL10 gl) {
		if (!isVisible())
			return;

		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);
		
		gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
		G.draw(gl, bg, x, y, width, height);
		
		// sx accumulates the widths of the keys already placed in the current row and resets when
		// the row changes.
		float sx = 0;
		int prevRow=0;
		for (KButton k : mKeys) {

			if (prevRow != k.my)sx = 0;
			float nx = x + sx ; 
			float ny = y + k.my * keyWidth + 2;
			// A 200 percent key advances the next key by two key widths, e.g. 200 pixels when
			// keyWidth is 100.
			sx += (k.msize/100.0f) * keyWidth;

			// Scales the 81-pixel sprite to the key cell, e.g. keyWidth 100 gives about 1.235.
			k.mBaseScale = keyWidth / k.width;

			// The loop stops at the first key past column 0 that is already in place, leaving the
			// remaining keys as they were.
			if (k.mx == 0 || k.x != nx || k.y != ny){
				k.x = nx;
				k.y = ny;
				// In landscape the second row is shifted right by a third of the sprite width, 27
				// pixels, to stagger it.
				if (!AngleSurfaceView.portrait && k.my == 1){
					k.x += k.width/3.0f;
				}
			}else break;
			prevRow = k.my;
		}
		doDraw = false;
		super.draw(gl);
	}
	public void added(){
		calcSize();
		doDraw = true;
		super.added();
	}

	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Every event is consumed, so touches on the keyboard background never reach objects
		// beneath it.
		return true;
	}

	public void surfaceChanged(){
		relayoutKeys();
		calcSize();
		super.surfaceChanged();
	}
	private void calcSize(){
		// Portrait fits 10 keys across and landscape 13; a 1300-wide landscape surface gives
		// 100-pixel keys and a 300-high keyboard at the bottom.
		keyWidth = AngleSurfaceView.roWidth / (AngleSurfaceView.portrait ? 10.0f : 13.0f);
		super.width = AngleSurfaceView.roWidth;
		super.height = keyWidth *(AngleSurfaceView.portrait ? 4 : 3);
		super.x = 0;
		super.y = AngleSurfaceView.roHeight - super.height;
	}

	public void step(float passed) {
		super.step(passed);
	}
	@Override
	public void itemPressed(int code, ScanWordGrid grid) {
		// The grid argument is ignored; only the key code is passed to the field.
		Game.mScanUI.mField.keyEnter(code);
	}
}
