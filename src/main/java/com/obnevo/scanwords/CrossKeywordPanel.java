/*
 * A horizontally scrolling strip of key tiles that slides down from the top of the screen, each
 * tile showing its key number and the letter currently linked to it in the CrossKeyword's
 * mKeyLinks. The constructor makes the tiles and fills their letters through updateKeyLetters.
 * draw lays them out left to right, offset by mScrollTotal. onTouchEvent drags the strip, records
 * a fling speed, and on a short tap selects the tile under the finger while clearing the keyword
 * grid's cursor and selected word. step decays the fling, clamps it via testBorders and runs the
 * slide animation in mShift, which hide reverses until step removes the panel from its parent.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;

import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class CrossKeywordPanel extends ScreenObject {
	
	

	/**
	 * The panel starts hidden at mShift = -116 and moves 116 / 5 = 23.2 per step, so sliding fully
	 * in or out takes about five steps.
	 */
	float mShowSteps = 5;
	int mTHeight = 116;
	float mShift = -mTHeight;
	float mSpeed = mTHeight / mShowSteps;	
	
	int[] bg_n 	= new int[] { 1,512,	1,	-128};
	/**
	 * icn[2] (64) is the unscaled tile width used by scaleChanged, and -icn[3] (96) is the
	 * unscaled tile height.
	 */
	int[] icn 	= new int[]{384,160,	64,	-96 };
	
	/**
	 * Horizontal strip offset, kept by testBorders between -mMaxPos and mMinPos (0), so it is zero
	 * or negative.
	 */
	float mScrollTotal = 0;
	
	private long mLastClick = 0;
	private KeyLetter mSelected;
	private AngleVector mClickPosition = new AngleVector();
	
	private boolean isScrolling;
	private float mSavedScroll;
	private float mSavedX;
	private float mSavedY;
	private long mSavedTime;
	
	private float mScrollSpeed;
	private int mMinPos = 0;
	private int mMaxPos = 1024;
	
	private float icnWidth;
	float mScale = 1;
	int mtWidth = 100;
	
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	
	CrossKeyword mCrossKeyword;
	
	public CrossKeywordPanel(AngleSurfaceView view, Context cnt, CrossKeyword crossKeyword)
	{
		mContext = cnt;
		mGLSurfaceView = view;
		mCrossKeyword = crossKeyword;
		scaleChanged(AngleSurfaceView.rScale * Settings.KEY_PANEL_SCALE);
		width  = AngleSurfaceView.roWidth;
		height = mTHeight;

		// Index 0 of mKeyLinks gets no tile, so there are length - 1 tiles; each starts with char
		// 0 until updateKeyLetters copies the real letter in.
		for (int i = 1; i < mCrossKeyword.mKeyLinks.length; i++)
		{
			mKeyLetters.add(new KeyLetter((char) 0, i));
		}
		updateKeyLetters();
	}
	
	ArrayList<KeyLetter> mKeyLetters = new ArrayList<KeyLetter>();
	
	class KeyLetter{
		char mChar;
		int mKey;
		char firstDigit;
		char secondDigit;
		
		/**
		 * The key's decimal digits are split for drawing: key 7 gives '7' and 0, key 23 gives '2'
		 * and '3'.
		 */
		KeyLetter (char c, int key)
		{
			mChar = c;
			mKey = key;
			String code = mKey + "";
			firstDigit = code.charAt(0);
			if (code.length() == 2)
			{
				secondDigit = code.charAt(1);
			}else
			{
				secondDigit = 0;
			}
		}
		
		private float firstWidth;
		private float secondWidth;
		private float charWidth;
		int[] textureIndices = new int[4];
		private float tx;
		private float nscale;
		private float fWidth;
		
		/**
		 * The selected tile is tinted with the grid's empty-selection colour. The number is drawn
		 * 30 * mScale high and centred from glyph widths plus a 1 px gap, e.g. icnWidth 64, x 10,
		 * fWidth 30 gives tx = 32 + 10 - 15 = 27.
		 */
		public void draw(GL10 gl, float x, float y)
		{
			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
			if (mSelected == this)
			{
				mCrossKeyword.mGrid.setEmptySColor(gl);
			}else{
				gl.glColor4f(1, 1, 1, 1);
			}
			
			G.draw(gl, icn, x, y + mIconPadding, icnWidth, -icn[3] * mScale);
			AngleFont font = Game.headerFont30;
			G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(0.3f, 0.3f, 0.3f, 1);
			fWidth = 0;
			nscale = font.mHeight / (30 * mScale);
			firstWidth = font.charWidth(firstDigit) / nscale;
			secondWidth = (secondDigit > 0) ? font.charWidth(secondDigit) / nscale : 0;
			fWidth+=firstWidth;
			fWidth+=((secondWidth > 0) ? secondWidth + 1 : 0);
			
			tx = icnWidth / 2 + x - fWidth / 2;
			font.charTextureInt(firstDigit, textureIndices);
			G.draw(gl, textureIndices, tx, y + mIconPadding + 5 * mScale, firstWidth, 30 * mScale);
			if (secondDigit > 0){
				font.charTextureInt(secondDigit, textureIndices);
				G.draw(gl, textureIndices, tx + firstWidth+1, y + mIconPadding + 5 * mScale, secondWidth, 30 * mScale);
			}
			if (mChar > 0)
			{
				// The small font is used once icnWidth drops below 40, i.e. mScale under 0.625.
				font = (icnWidth < 40) ? Game.crossFontSmall : Game.crossFont;
				G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
				gl.glColor4f(0.0f, 0.1f, 0.4f, 1);
				charWidth = font.charWidth(mChar) / (font.mHeight / (45 * mScale));
				tx = icnWidth / 2 + x  - charWidth / 2;
				font.charTextureInt(mChar, textureIndices);
				G.draw(gl, textureIndices, tx, y + mIconPadding + 40 * mScale, charWidth, 45 * mScale);
			}
		}
	}
	
	/**
	 * Must be called after mKeyLinks changes, since tiles keep their own copy of the letter.
	 */
	public void updateKeyLetters()
	{
		for (KeyLetter t : mKeyLetters)
		{
			if (t != null) t.mChar = mCrossKeyword.mKeyLinks[t.mKey];
		}
		doDraw = true;
	}
	
	/**
	 * Returns the selected tile's key, or -1 when nothing is selected. Only the tile's mChar
	 * changes here; mKeyLinks is left as it is.
	 */
	public int setChar(char c)
	{
		int key = -1;
		if (mSelected != null)
		{
			mSelected.mChar = c;
			key = mSelected.mKey;
		}
		return key;
	}

	private int mIcnSpacing = 4;

	private int mIconPadding = 10;
	
	@Override
	public void draw(GL10 gl)
	{
		doDraw = false;
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(1, 1, 1, 1);
		G.draw(gl, bg_n, x, mShift + y, AngleSurfaceView.roWidth, mTHeight * mScale);
		int mx = mIconPadding;
		
		// mx advances for every entry, so tile positions match those computed by getSelected and
		// ensureVisible. Off-screen tiles are skipped, e.g. with width 64, spacing 4 and scroll
		// -200, the tile at mx 10 ends at -122 and is not drawn.
		for (KeyLetter t : mKeyLetters)
		{
			if (t != null) 
			{
				if (mx + mScrollTotal + icnWidth +mIcnSpacing > 0 && mx + mScrollTotal < AngleSurfaceView.roWidth){
					t.draw(gl, mx + mScrollTotal, y + mShift);
				}
			}
			mx += icnWidth + mIcnSpacing;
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
		// height holds the unscaled 116, so the scale is applied here.
		return height * mScale;
	}

	@Override
	public void added()
	{
		// Each time the panel is added it restarts the slide-in from fully hidden.
		mShift = -mTHeight;
		start_time = SystemClock.uptimeMillis();
		mSpeed = mTHeight / mShowSteps;
		commit();
	}

	long start_time;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean r = false;
		// Once a drag has started, touches below the panel are still consumed until the finger
		// lifts or the gesture is cancelled.
		if (event.getY() <= getHeight() || isScrolling){
			r = true;
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
				{
					isScrolling = true;
					mSavedX = event.getX();
					mSavedY = event.getY();
					mSavedScroll = mScrollTotal;
					mSavedTime = SystemClock.uptimeMillis();
					mClickPosition.mX = event.getX();
					mClickPosition.mY = event.getY();
					break;
				}
				case MotionEvent.ACTION_UP:
				{
					isScrolling = false;
					// Fling speed is pixels per millisecond times 20, e.g. 100 px in 200 ms gives
					// 10 px per step.
					int timediff  = (int) (SystemClock.uptimeMillis() - mSavedTime);
					float dist = event.getX() - mSavedX;
					mScrollSpeed = dist / timediff * 20;
					// mLastClick is updated after every handled event, so this checks that the
					// finger went up within 500 ms of the previous event and within 20 px of where
					// it went down.
					if (((int) (new Date().getTime() - mLastClick) < 500) && (mClickPosition.distance(event.getX(), event.getY()) < 20))
					{
						mSelected = getSelected(event.getX());
						mCrossKeyword.cursorX = -1;
						mCrossKeyword.cursorY = -1;
						if (mCrossKeyword.mSelectedWord != null)
						{
							mCrossKeyword.mSelectedWord.setSelected(false);
						}
						mCrossKeyword.mSelectedWord = null;
						mCrossKeyword.doDraw = true;
						doDraw = true;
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
					// The offset is measured from the drag start, not added per move, so
					// truncation errors do not build up.
					int scrollDelta = (int) (event.getX() - mSavedX);
					mScrollTotal = mSavedScroll + scrollDelta;
					testBorders();
					break;
				}
			}
			mLastClick = new Date().getTime();
		}
		return r;
	}
	
	/**
	 * Maps a screen x back into strip coordinates and walks the same layout as draw. For example,
	 * x 100 with scroll -68 gives rX 168, which falls in the third tile (146..210 with width 64,
	 * spacing 4, padding 10). A gap or the area past the end returns null, which clears the
	 * selection.
	 */
	private KeyLetter getSelected(float x)
	{
		
		KeyLetter r = null;
		int rX = (int) (x - mScrollTotal);

		int px = mIconPadding;
		
		for (KeyLetter t: mKeyLetters)
		{
			if (rX >= px && rX <= px + icnWidth)
			{
				r = t;
				break;
			}
			px += icnWidth + mIcnSpacing;
		}
		return r;
	}
	
	private void scaleChanged(float scale)
	{
		mScale = scale;
		icnWidth = icn[2] * mScale;
		
		// The spacing and padding are scaled from their base values of 4 and 10, so a repeated
		// scale change does not compound.
		mIcnSpacing = (int) (4 * mScale);
		mIconPadding = (int) (10 * mScale);
		doDraw = true;
	}
	
	@Override
	public void step(float pastTime)
	{
		// The scale is checked every step so a change in the screen scale resizes the tiles
		// without rebuilding the panel.
		if (mScale != AngleSurfaceView.rScale * Settings.KEY_PANEL_SCALE)
		{
			scaleChanged(AngleSurfaceView.rScale * Settings.KEY_PANEL_SCALE);
		}
		// For example, 20 tiles of 68 on a 720-wide screen give 1360 - 720 + 20 = 660. If the
		// tiles fit on screen this is negative.
		mMaxPos = (int) ((icnWidth + mIcnSpacing) * mKeyLetters.size() - getWidth()+ mIconPadding * 2);
		// Slow down after drop;
		if (!isScrolling && Math.abs(mScrollSpeed) > 0.2f){
			// The fling loses 6% per step until its speed falls to 0.2 or below.
			mScrollSpeed *= 0.94f;
			mScrollTotal += mScrollSpeed;
			doDraw = true;
			testBorders();
		}
		if (mSpeed != 0) doDraw = true;
		mShift += mSpeed;
		// Reaching either end stops the slide, and the next two lines clamp any overshoot from the
		// fractional speed.
		if (mShift < -mTHeight || mShift > 0){mSpeed = 0;}
		if (mShift < -mTHeight){mShift = -mTHeight;}
		if (mShift > 0){mShift = 0;}
		// Once the slide up from hide() has stopped at -mTHeight, the panel leaves its parent.
		if (mShift <= -mTHeight && mSpeed == 0 && mParent != null)
		{
			mParent.removeObject(this);
		}
		super.step(pastTime);
	}
	
	/**
	 * The upper bound is applied last, so when mMaxPos is negative the offset ends at 0 instead of
	 * a positive value.
	 */
	private void testBorders() {
		if (mScrollTotal < -mMaxPos) mScrollTotal = -mMaxPos;
		if (mScrollTotal > mMinPos) mScrollTotal = mMinPos;
	}

	/**
	 * If no tile has the code, the previous selection is kept and is the one scrolled into view.
	 */
	public void selectItemByCode(int keyLinkCode) {
		for (KeyLetter k: mKeyLetters)
		{
			if (k.mKey == keyLinkCode)
			{
				mSelected = k;
				break;
			}
		}
		ensureVisible(mSelected);
	}

	/**
	 * A tile not fully on screen is scrolled so its left edge lands near the middle of the screen.
	 * For example, index 15 gives cPos 1030, and on a 720 screen the offset becomes -1030 + 4 +
	 * 360 = -666, which testBorders then limits to -mMaxPos.
	 */
	public void ensureVisible(KeyLetter letter) {
		int num = mKeyLetters.indexOf(letter);
		float cPos = (icnWidth + mIcnSpacing) * num + mIconPadding;
		if (!(mScrollTotal + cPos > 0
			&& 	icnWidth + mIcnSpacing + cPos + mScrollTotal <  getWidth()))
		{
			mScrollTotal = -cPos + mIcnSpacing + getWidth() / 2;
			testBorders();
			doDraw = true;
		}
	}

	public void hide() {
		// The upward slide always starts from fully shown, at 23.2 per step.
		mShift = 0;
		mSpeed = mTHeight / -mShowSteps;
	}
}
