/*
 * A modal GL dialog offering SMS entry, drawn as a fading full-screen backdrop, a framed box built
 * from corner and edge pieces, a shadowed title, a message, a small note and two SButtons whose
 * presses come back through itemPressed. added() makes it the parent's modal object, sizes it and
 * loads its strings through initData(), and resets the fade; onDie() clears the modal slot. step()
 * lays out the buttons from the box position that draw() recomputes each frame. A tap anywhere
 * while visible, or the "Да" button, removes the dialog and opens the SMS input dialog; "Нет" only
 * removes it.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import javax.microedition.khronos.opengles.GL10;

public class SMSDialog extends ScreenObject implements IPressButton{
	int[] bg;
	int[] bg_line;
	int[] left_top_c;
	int[] right_top_c;
	int[] left_bot_c;
	int[] right_bot_c;
	int[] top_line;
	int[] bot_line;
	int[] left_line;
	int[] right_line;
	/**
	 * Side in pixels of each corner piece and thickness of the top and bottom strips.
	 */
	int cw = 18;
	/**
	 * Backdrop alpha, raised by 0.1 per step from 0 so the fade-in takes about ten steps.
	 */
	float tr = 0.0f;
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	
	AngleString aMessage;
	AngleString aTitle;
	AngleString aMiniMessage;
	private SButton s1;
	private SButton s2;
	
	public SMSDialog(AngleSurfaceView gl, Context context) {
		super();

		left_top_c		= new int[]{614,	328,18,-18};
		right_top_c		= new int[]{633,	328,18,-18};
		left_bot_c		= new int[]{614,	348,18,-18};
		right_bot_c		= new int[]{633,	348,18,-18};
		top_line		= new int[]{631,	328,1,-18};
		bot_line		= new int[]{631,	348,1,-18};
		bg_line			= new int[]{612,	509,1,-199};
		left_line		= new int[]{614,	328,4,-1};
		right_line		= new int[]{645,	328,6,-1};
		bg				= new int[]{614,	363,5,-5};
		
		mContext = context;
		mGLSurfaceView = gl;

		aMessage = new AngleString(Game.dialogFont30, "",0,0,0);
		aMessage.color(1f, 1f, 1f, 1f);
		aMessage.setScale(0.66f);
		
		aTitle = new AngleString(Game.dialogFont30, "",0,0,0);
		aTitle.color(1f, 1f, 1f, 1f);

		aMiniMessage = new AngleString(Game.dialogFont12, "",0,0,0);
		aMiniMessage.color(0.0f, 0.2f, 0.5f, 1f);


	width = AngleSurfaceView.roWidth * 0.8f;
	height = 300f;

	s1 = new SButton(gl, context, "Да", 0, 0, this);
	s2 = new SButton(gl, context, "Нет", 1, 1, this);
	
	s1.x = x+30f;
	s1.y = y+height-80f;
	s2.x = x+width-180f;
	s2.y = y+height-80f;
	addObject(s1);
	addObject(s2);
	}
	
	/**
	 * Both sizes report the whole screen, not the box held in the width and height fields.
	 */
	@Override
	public float getWidth() {
		return AngleSurfaceView.roWidth;
	}

	@Override
	public float getHeight() {
		return AngleSurfaceView.roHeight;
	}

	@Override
	public void draw(GL10 gl) {
		if(!isVisible()) return;
		if(width == 0)return;

		// Recentres the box every frame; adding 0.5 before the int cast rounds to the nearest
		// pixel.
		x = (int) ( AngleSurfaceView.roWidth/2f - width/2 + 0.5f);
		y = (int) ( AngleSurfaceView.roHeight/2f - height/2 + 0.5f);
		
		// Links the font texture to GL if it is not yet linked, before the strings are measured
		// and drawn.
		if(aMessage.mFont.mTexture.mHWTextureID<0)aMessage.mFont.mTexture.linkToGL(gl);
		// Height follows the text: message 60, title 30, note 20 and button height 81 give 60 + 60
		// + 20 + 10 + 40.5 = 190.5.
		height = aMessage.getHeight() + aTitle.getHeight()*2 + aMiniMessage.getHeight() + 10 + s1.height/2f;
		
		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);
		// Linear filtering while the small backdrop region is stretched over the whole screen,
		// then nearest again so the frame pieces stay sharp.
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR );
		gl.glColor4f(1.0f, 1.0f, 1.0f, tr);
		G.draw(gl, bg, 0, 0 , AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST );
		gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

		
		// corners
		G.draw(gl, left_top_c, x, y, cw ,cw);
		G.draw(gl, right_top_c, x+width-cw, y, cw, cw);
		G.draw(gl, left_bot_c, x, y+height-cw, cw ,cw);
		G.draw(gl, right_bot_c, x+width-cw, y+height-cw, cw, cw);
		
		G.draw(gl, top_line, x+cw, y, width-cw*2, cw);
		G.draw(gl, bot_line, x+cw, y+height-cw, width-cw*2, cw);
		
		G.draw(gl, left_line, x, y+cw-1, left_line[2], height-cw*2+2);
		G.draw(gl, right_line, x+width-right_line[2], y+cw, right_line[2], height-cw*2+2);
		
		G.draw(gl, bg_line, x+4, y+cw, width-right_line[2]-left_line[2], height-cw*2+1);
		

		aTitle.mPosition.mX = x+cw;
		aTitle.mPosition.mY = y+aTitle.getHeight() + 10;
		aTitle.color(0.0f, 0.0f, 0.0f, 0.6f);
		aTitle.draw(gl);
		// A second pass two pixels up and left in white over the dark translucent first pass gives
		// a drop shadow.
		aTitle.mPosition.mX -= 2;
		aTitle.mPosition.mY -= 2;
		aTitle.color(1f, 1f, 1f, 1f);
		aTitle.draw(gl);
		
		aMessage.mPosition.mX = x+cw;
		aMessage.mPosition.mY = y + aTitle.getHeight() + aMessage.mFont.mHeight + 20 * AngleSurfaceView.rScale;
		aMessage.color(1f, 1f, 1f, 1f);
		aMessage.draw(gl);

		aMiniMessage.mPosition.mX = x+cw;
		aMiniMessage.mPosition.mY = aMessage.mPosition.mY + aMessage.getHeight() + 10 * AngleSurfaceView.rScale;
		aMiniMessage.draw(gl);
		
		

		super.doDraw = false;
		super.draw(gl);
	}

	@Override
	public void added() {
		getParent().modal = this;
		setVisible(true);
		initData();
		tr = 0.0f;
		super.added();
	}
	
	@Override
	public void onDie() {
		setVisible(false);
		getParent().modal = null;
		super.onDie();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!isVisible()) return false;
		// Removal comes before super.onTouchEvent, so any tap closes the dialog and opens SMS
		// input.
		getParent().removeObject(SMSDialog.this);
		Game.Instance.showInputDialog(Game.r.getString(R.string.sms_enter),Game.r.getString(R.string.sms_cap), JustScanwords.GameAction.ShowSMSInputDone);
		super.onTouchEvent(event);
		
		return true;
	}

	@Override
	public void step(float time) {
		if(tr < 1.0f) {
			tr += 0.1f;
			super.doDraw = true;
		}
		
		// With both buttons attached, they sit a quarter of the width either side of centre: width
		// 400 at x 40 puts s1 at 59 and s2 at 340, then each is clamped inside the box; otherwise
		// s1 is centred alone.
		if(s2.mParent!=null){
			s1.x = x + ( width / 2) - ( width / 4) - s1.width;
			s1.y = y + height-40;
			s2.x = x + ( width / 2) + ( width / 4);
			s2.y = y + height-40;
			if(s1.x < x) s1.x = x + 8;
			if(s2.x + s2.width > x + width) s2.x = x + width - s2.width - 4;
		}
		else{
			s1.x = x + ( width / 2) - ( s1.width / 2);
			s1.y = y + height-40;
		}
		super.step(time);
	}
	
	@Override
	public void itemPressed(int id, ScanWordGrid grid) {
		// The dialog closes for either id; id 0 then opens the same input dialog a tap does.
		if(getParent()!=null) getParent().removeObject(SMSDialog.this);
		switch(id){
		case 0:
			Game.Instance.showInputDialog(Game.r.getString(R.string.sms_enter),Game.r.getString(R.string.sms_cap), JustScanwords.GameAction.ShowSMSInputDone);
			break;
		case 1:
			break;
		}
	}
	
	public void initData() {
		// Width is chosen only while unset: 80% of the screen, or 310 on a 320-wide screen, then
		// capped at 500, so an 800-wide screen gives 500 and a text wrap width of 500 - 72 = 428.
		if(width == 0.0f) {
			width = AngleSurfaceView.roWidth * 0.8f;
			if(AngleSurfaceView.roWidth==320) width = 310f;
		}
		if(width>500)width = 500;
		aMessage.mDisplayWidth = (int) (width-cw*4);
		aMessage.set(Game.r.getString(R.string.imfo_sms));
		aMiniMessage.mDisplayWidth = (int) (width-cw*4);
		aMiniMessage.set(Game.r.getString(R.string.imfo_sms_mini));
		
		aTitle.set("SMS");
	}
}
