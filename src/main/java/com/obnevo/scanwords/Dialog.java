/*
 * Shows a modal message box with a title, a wrapped message and one or two buttons, drawn in
 * OpenGL from pieces of the buttons texture. setData fills in the texts, listeners and width, and
 * asks for the box to be recentred. added makes the dialog the parent's modal object and restarts
 * the fade. step lays out the buttons and fades the backdrop in, draw sizes and frames the box,
 * and a press removes the dialog and calls the matching listener.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class Dialog extends ScreenObject implements IPressButton {
	/**
	 * Crop rectangles in the buttons texture, given as x, y, width and a negative height and
	 * handed to G.draw; the corners, edges, inner fill and full-screen backdrop below all use this
	 * form.
	 */
	int[] left_top_c = {614,328,18,-18};
	int[] right_top_c = {633,328,18,-18};
	int[] left_bot_c = {614,348,18,-18};
	int[] right_bot_c = {633,348,18,-18};
	int[] top_line = {631,328,1,-18};
	int[] bot_line = {631,348,1,-18};
	int[]	bg_line	 =	{612,509,1,-199};
	int[] left_line  = {614,328,4,-1};
	int[] right_line = {645,328,6,-1};
	int[]	bg		 =	{614,363,5,-5};
	int cw = 18;
	AngleString aMessage, aTitle;
	AngleSurfaceView mGLSurfaceView;
	AngleObject m_parent;
	Context mContext;
	static Dialog mInstance = null;
	float tr = 0;
	DialogInterface.OnClickListener l1,l2;
	
	private SButton s1, s2;
	
	boolean isVisible = false;
	int percent = 50;
	public Dialog(AngleSurfaceView sv, Context cnt, AngleObject parent) {
		mContext = cnt;
		mGLSurfaceView = sv;
		m_parent = parent;
		aMessage = new AngleString(Game.dialogFont30,"",0,0,0);
		aMessage.color(0,.2f,.5f,1);
		aMessage.setScale(0.66f);
		aTitle = new AngleString(Game.dialogFont30,"",0,0,0);
		aTitle.color(1,1,1,1);
		width = AngleSurfaceView.roWidth*0.8f;
		height = 300;
		
		s1 = new SButton(sv,cnt,"Да", 0,0,this);
		s2 = new SButton(sv,cnt,"Нет", 1,1,this);
		s1.x = x+30;
		s1.y = y+height-80;
		s2.x = x+width-180;
		s2.y = y+height-80;
		addObject(s1);
		addObject(s2);
	}
	
	@Override
	public void draw(GL10 gl) {
		if (!isVisible)
			return;
		if (width==0)
			return;
		
		x = (int) (AngleSurfaceView.roWidth/2-width/2+0.5f);
		if (aMessage.mFont.mTexture.mHWTextureID<0)
			aMessage.mFont.mTexture.linkToGL(gl);
		// Height follows the current texts, e.g. a 60 px message, a 30 px title and a 40 px button
		// give 60 + 60 + 10 + 20 = 150.
		height = aMessage.getHeight() + aTitle.getHeight()*2 + 10 + s1.height/2;
		// setData sets -9999 to ask for vertical centring once; later draws keep y, so a drag is
		// not undone.
		if (y==-9999) {
			y =(int)(AngleSurfaceView.roHeight/2 - height/2 +0.5f);

			y = y<0 ? 0 : y;
		}
		// The screen-wide backdrop is stretched with linear filtering and faded by tr. Filtering
		// then goes back to nearest, so the frame pieces drawn at 1:1 stay sharp.
		G.bindTexture(Game.mButtonsTexture,gl,GL10.GL_NEAREST);
		 gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		 gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		 gl.glColor4f(1,1,1,tr);
		G.draw(gl, bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		 gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		 gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		 gl.glColor4f(1,1,1,1);
		G.draw(gl, left_top_c,x,y,cw,cw);
		G.draw(gl, right_top_c,x+width-cw,y,cw,cw);
		G.draw(gl, left_bot_c,x,y+height-cw,cw, cw);
		G.draw(gl, right_bot_c,x+width-cw,y+height-cw,cw, cw);
		G.draw(gl, top_line,x+cw,y,width-cw*2,cw);
		G.draw(gl, bot_line,x+cw,y+height-cw,width-cw*2,cw);
		G.draw(gl, left_line,x,y+cw-1,left_line[2],height-cw*2+2);
		G.draw(gl, right_line,x+width-right_line[2],y+cw,right_line[2],height-cw*2+2);
		G.draw(gl, bg_line,x+4,y+cw,width-right_line[2]-left_line[2],height-cw*2+1);
		
		
		// The title is drawn twice, first as a translucent black copy and then as a white copy 2
		// px up and left, which gives a drop shadow.
		aTitle.mPosition.mX = x+cw;
		aTitle.mPosition.mY = y+aTitle.getHeight()+10;
		aTitle.color(0,0,0,.6f);
		aTitle.draw(gl);
		aTitle.mPosition.mX -= 2;
		aTitle.mPosition.mY -= 2;
		aTitle.color(1,1,1,1);
		aTitle.draw(gl);
		
		aMessage.mPosition.mX = x+cw;
		aMessage.mPosition.mY = y+aTitle.getHeight()*2;
		aMessage.color(0,.2f,.3f,1);
		aMessage.draw(gl);
		doDraw = false;
		super.draw(gl);
	}
	@Override
	public float getWidth() {
		return AngleSurfaceView.roWidth;
	}
	@Override
	public float getHeight() {
		return  AngleSurfaceView.roHeight;
	}
	@Override
	public void added() {
		getParent().modal = this;
		isVisible = true;
		tr = 0;
		super.added();
	}
	@Override
	public void onDie() {
		isVisible = false;
		getParent().modal = null;
		super.onDie();
	}
	private float mSavedY, mSavedPos;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isVisible) return false;
		// Touches the buttons do not take drag the box vertically, e.g. with y 50 at a down at Y
		// 100, a move to Y 160 gives y 110, kept between -height and the screen height.
		if (!super.onTouchEvent(event)) {
			if (event.getAction()==MotionEvent.ACTION_DOWN) {
				mSavedY = event.getY();
				mSavedPos = y;
			}
			else
			if (event.getAction()==MotionEvent.ACTION_MOVE) {
				y = mSavedPos + event.getY() - mSavedY;
				y = y< -height ? -height : y;
				y = y>AngleSurfaceView.roHeight ? AngleSurfaceView.roHeight : y;
			}
		}
		// Every touch is consumed while the dialog is visible, even outside the box.
		return true;
	}
	public static void init(AngleSurfaceView view, Context cnt, AngleObject parent) {
		mInstance = new Dialog(view, cnt, parent);
		
	}
	public static void setPercent( int p, String desc) {
		if (mInstance!=null) {
			mInstance.aMessage.set(desc);
			mInstance.percent = p;
			mInstance.doDraw = true;
		}
	}
	@Override
	public void step(float time) {
		if (tr<1){
			tr+=0.1f; 
			doDraw=true;
		}
		// s2 has a parent only while setData was given a second label, so this picks either the
		// two-button layout or the centred one-button layout.
		if (s2.mParent!=null) {
		s1.x = x+width/2 - width/4 - s1.width;
		s1.y = y+height-40;
		s2.x = x+width/2 + width/4;
		s2.y = y+height-40;
		if (s1.x<x)
			s1.x = x+8;
		if (s2.x+s2.width>x+width)
			s2.x = x+width-s2.width-4;
		} else {
			s1.x = x + width/2 - s1.width/2;
			s1.y = y + height - 40; 		
		}
		super.step(time);
	}
	@Override
	public void itemPressed(int item, ScanWordGrid source) {
		// The dialog is removed before the listener runs; listeners get null as the
		// DialogInterface, and indexes other than 0 and 1 do nothing.
		m_parent.removeObject(this);
		switch (item) {
		case 0:
			if (l1!=null)
				l1.onClick(null, 0);
			break;
		case 1:
			if (l2!=null)
				l2.onClick(null, 1);
			break;
		default:
			break;
		}
	}
	public void setData(String title,String message, String btn1, String btn2, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener listener2) {
		l1 = listener;
		l2 = listener2;
		s1.aText.set(btn1);
		if (btn2!=null) {
			if (s2.mParent==null)
				addObject(s2);
			s2.aText.set(btn2); 
		} else {
			removeObject(s2);
		}
		// Width is chosen only while it is 0: 80% of the screen, or 310 on a 320-wide screen.
		// Whatever its value, it is then capped at 500.
		if (width==0) {
			width = AngleSurfaceView.roWidth*0.8f;
			if (AngleSurfaceView.roWidth==320)
				width = 310;
		}
		if (width>500)
			width = 500;
		y = -9999;
		// The message wraps at the width minus four corner sizes, e.g. 500 - 72 = 428.
		aMessage.mDisplayWidth = (int)(width - cw*4);
		aMessage.set(message);
		aTitle.set(title);
	}
}
