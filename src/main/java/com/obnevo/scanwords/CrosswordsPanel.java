/*
 * A drop-down sheet listing the first dInfo entry of each scan word in a CrossClassic puzzle, in a
 * horizontal group followed by a vertical group, which the user drags down from the top of the
 * screen. The constructor builds the text once and reValidate lays it out, sizes the sheet to fit
 * it and parks it with only its bottom 20 px showing. colorString marks each listed item's first
 * character, faint for fixed items. Touch drags set y directly, and step carries a fling on with
 * decay, keeping y between -height + 20 and 0.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.R;

import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class CrosswordsPanel extends ScreenObject {
	
	int[] bg 		= new int[] { 0, 384, 128, -128};
	private boolean isScrolling;
	private float mSavedY;
	private long mSavedTime;
	private float mScrollSpeed;
	
	/**
	 * These three pieces form the tab along the sheet's bottom edge, with the centre piece centred
	 * at its own width of 28.
	 */
	int[] tap_l = new int[] {384, 194, 46, -25};
	int[] tap_r = new int[] {430 + 28, 194, 46, -25};
	int[] tap_c = new int[] {430, 194, 28, -25};
	
	float mScrollTotal = 0;
	
	private long mLastClick = 0;
	private AngleVector mClickPosition = new AngleVector();
	
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	
	CrossClassic mCrossClassic;
	
	String sText;
	private AngleString aText;
	
	public CrosswordsPanel(AngleSurfaceView view, Context cnt, CrossClassic crossClassic)
	{
		mContext = cnt;
		mGLSurfaceView = view;
		mCrossClassic = crossClassic;

		String hor = Game.r.getString(R.string.horizontal) + ":  \n";
		String ver = "\n\n\n" + Game.r.getString(R.string.vertical) + ":  \n";
		for (ScanItem si : mCrossClassic.mScanWords)
		{
			if (si.mScanLine.horizontal)
			{
				hor += "  " + si.dInfo[0];
			}else
			{
				ver += "  " + si.dInfo[0];
			}
		}
		sText = hor + ver;
		aText = new AngleString(Game.dialogFontCustom, "", (int) (20 * AngleSurfaceView.rScale),0,  0, 0, 0, 0, 1);
		
		reValidate();
	}
	
	/**
	 * The layout width is the screen width less 120 * rScale. The sheet height is the text height
	 * plus 80 * rScale, and y = -height + 20 leaves just the tab visible.
	 */
	private void reValidate() {
			width  = AngleSurfaceView.roWidth;
			height = AngleSurfaceView.roHeight;
			
			aText.set("");
			aText.mDisplayWidth = (int) (width - 10 * 12 * AngleSurfaceView.rScale);
			aText.set(sText);
			height = aText.getHeight() + 80 * AngleSurfaceView.rScale;
			y = -height + 20;
			colorString();
	}
	
	public void colorString()
	{	
		// There is one colour slot per character, all null except those set below.
		aText.mColors = new float[aText.mString.length()][4];
		for (int i = 0; i < aText.mColors.length; i++)
		{
			aText.mColors[i] = null;
		}
		for (ScanItem si : mCrossClassic.mScanWords)
		{	
			try 
			{
				// Only the first space-separated word is searched, e.g. "12 across" looks up "12",
				// and only the character at its first occurrence is coloured.
				int pos = aText.mString.indexOf(si.dInfo[0].split(" ")[0]);
				if (pos >= 0)
				{
					if (si.isFixed)
					{
						aText.mColors[pos] = new float[] {0, 0, 0, 0.2f};
					}else
					{
						aText.mColors[pos] = new float[] {0, 0, 0, 1};
					}
				}else{
					System.out.println();
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}	
	}

	@Override
	public void draw(GL10 gl)
	{
		doDraw = false;
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(1, 1, 1, 1f);
		G.draw(gl, bg, x, y, width, height);
		G.draw(gl, tap_l, x, y + height - 20, width/2, 25);
		G.draw(gl, tap_r, x + width/2, y + height - 20, width/2, 25);
		G.draw(gl, tap_c, x + width/2 - tap_c[2]/2f, y + height - 20, tap_c[2], 25);
		
		// The layout is redone whenever the screen width changes.
		if (width != AngleSurfaceView.roWidth)
		{
			reValidate();
		}
		aText.mPosition.mY = y + aText.mFont.mHeight * 2;
		// Text is drawn only once the sheet is pulled at least 10 px below its parked position.
		if (y > -height + 30)
		{
			aText.draw(gl);
		}
		
		super.draw(gl);
	}

	
	@Override
	public float getWidth()
	{
		return width;
	}


	@Override
	public float getHeight()
	{
		return height;
	}
	

	@Override
	public void added()
	{
		commit();
	}


	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean r = false;
		// The hit area moves with the sheet, so only touches above its current bottom edge are
		// taken, unless a drag is already under way.
		if (event.getY() <= y + getHeight() || isScrolling){
			r = true;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					isScrolling = true;
					mSavedY = y;
					mSavedTime = SystemClock.uptimeMillis();
					mClickPosition.mX = event.getX();
					mClickPosition.mY = event.getY();
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					isScrolling = false;
					int timediff  = (int) (SystemClock.uptimeMillis() - mSavedTime);
					float dist = event.getY() - mClickPosition.mY;
					// The fling speed comes from the vertical distance since the touch went down,
					// e.g. 150 px in 300 ms gives 20 per step.
					mScrollSpeed = dist / timediff * 40;
					if (((int) (new Date().getTime() - mLastClick) < 500) && (mClickPosition.distance(event.getX(), event.getY()) < 20))
					{
						{
						mCrossClassic.doDraw = true;
						doDraw = true;
						}
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				{
					isScrolling = false;
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					{
					// The sheet follows the finger and cannot go below fully open. The lower bound
					// is applied only during a fling in step.
					y = (int) (mSavedY + event.getY() - mClickPosition.mY);
					y = y > 0 ? 0 : y;
					}
					break;
				}
			}
			mLastClick = new Date().getTime();
		}
		return r;
	}
	
	@Override
	public void step(float pastTime)
	{
		
		if (!isScrolling && Math.abs(mScrollSpeed) > 0.2f)
		{
			mScrollSpeed *= 0.94f;
			y += mScrollSpeed;
			y = y > 0 ? 0 : y;
			// The fling stops the sheet from going above its parked position.
			y = (int) (y < -height + 20 ? -height + 20 : y);
			doDraw = true;
		}
			
		super.step(pastTime);
	}
	public void hide() {
		// Hiding is immediate, with no slide animation.
		y = -height + 20;
		
	}
}
