/*
 * Draws a bottom strip menu that slides up and down and scrolls sideways. It holds four fixed
 * actions with negative ids, then a separator item, then up to ten saved scanwords reloaded from
 * the database on each added call. Sliding is driven by mShift and mSpeed in step: hide reverses
 * the speed, and the menu removes itself from its parent once fully lowered. Touches record a
 * press, drag the strip within mMinPos and mMaxPos, and on a quick, short release pass the item's
 * id and grid to the selector. A release that is not a tap keeps the strip moving with a speed
 * that step reduces each frame.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.R;

import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class SubMenu extends ScreenObject {
	private boolean isScrolling;
	float mShowSteps = 5;
	int mTHeight = 128;
	/**
	 * mShift is how far the strip sits below its open position: mTHeight means fully hidden and 0
	 * fully shown.
	 */
	float mShift = mTHeight;
	/**
	 * 128/5 = 25.6 pixels per step, so opening takes five steps.
	 */
	float mSpeed = mTHeight / mShowSteps;
	long start_time;

	int[] bg_n = new int[] { 1, 512, 1, -128 };
	int[] icn_erase = new int[] { 3, 457, 73, -73 };
	int[] icn_delete = new int[] { 76, 457, 73, -73 };
	int[] icn_browse = new int[] { 149, 457, 73, -73 };
	int[] icn_settings = new int[] { 222, 457, 73, -73 };
	int[] icn_grid = new int[] { 295, 475, 74, -91 };
	int[] icn_progress = new int[] { 296, 481, 1, -6 };
	int[] icn_delim = new int[] { 1, 388, 1, -1 };

	private int[] mTextureIV = new int[4];

	private float mSavedX;

	private float mSavedScroll;

	float mScroll = 0;
	float mScrollTotal = 0;
	private long mSavedTime;
	private float mSavedY;
	private float mScrollSpeed;
	
    private long mLastClick = 0;    
    private AngleVector mClickPosition = new AngleVector();
    
    private int mMinPos = 0;
    private int mMaxPos = 1024;


	int mtWidth = 100;
	ArrayList<SubMenuItem> mMenus = new ArrayList<SubMenuItem>();

	SubMenuItem mSelected = null;
	
	private int mIcnSpacing = 20;


	IPressButton selector;

	Context mContext;
	AngleSurfaceView mGLSurfaceView;

	public SubMenu(AngleSurfaceView surfaceView, Context context, IPressButton selector) {
		super();
		mContext = context;
		mGLSurfaceView = surfaceView;
		this.selector = selector;

		mMenus.add(new SubMenuItem(this, icn_erase, Game.r.getString(R.string.erase), null, -1));
		mMenus.add(new SubMenuItem(this, icn_delete, Game.r.getString(R.string.delete), null, -2));
		mMenus.add(new SubMenuItem(this, icn_browse, Game.r.getString(R.string.load), null, -3));
		mMenus.add(new SubMenuItem(this, icn_settings, Game.r.getString(R.string.settings), null, -4));
		mMenus.add(new SubMenuItem(this, icn_delim, null, null, 0));
	}

	@Override
	public void draw(GL10 gl) {
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(1, 1, 1, 1);

		// The strip's top edge is at roHeight + mShift - mTHeight, so it is on-screen only while
		// mShift is below mTHeight.
		G.draw(gl, bg_n, 0, AngleSurfaceView.roHeight + mShift - mTHeight, AngleSurfaceView.roWidth, mTHeight);

		// Items are laid out left to right with mIcnSpacing between icons, the same walk that
		// getSelected uses to find the item under a touch.
		int x = mIcnSpacing;
		for (SubMenuItem t : mMenus) {
			if (t != null)
				t.draw(gl, x + mScrollTotal, AngleSurfaceView.roHeight + mShift - mTHeight);
			
			x += t.icn[2] + mIcnSpacing;
		}
		super.draw(gl);
	}


	@Override
	public void added() {
		mShift = mTHeight;
		start_time = SystemClock.uptimeMillis();
		mSpeed = mTHeight / mShowSteps;
		ArrayList<ScanWordGrid> list = Game.mDB.getScanWords(10);
		// Keeps the first five items (the four actions and the separator) and drops any grid items
		// from an earlier showing before adding the fresh list.
		int c = mMenus.size() - 5;
		for (int i = 0; i < c; i++){
			mMenus.get(mMenus.size()-1).clear();
			mMenus.remove(mMenus.size() - 1);
		}
		commit();
		for (ScanWordGrid g : list) {
			mMenus.add(new SubMenuItem(this, icn_grid, null, g, g.mID));
		}
		commit();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		// Touches above the strip are ignored unless a drag that began inside it is still in
		// progress.
		if ((event.getY() < mGLSurfaceView.getHeight() - mTHeight) && !isScrolling )
			return false;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isScrolling = true;
			mSavedX = event.getX();
			mSavedY = event.getY();
			mSavedScroll = mScrollTotal;
			mSavedTime = SystemClock.uptimeMillis();
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
			mSelected = getSelected(event.getX());
			break;
		case MotionEvent.ACTION_UP:
			isScrolling = false;    		
			int timediff = (int)(SystemClock.uptimeMillis() - mSavedTime);
			float diff = event.getX() - mSavedX;
			// The fling speed is pixels per millisecond times 20. A release on the same
			// millisecond as the press counts as one millisecond.
			mScrollSpeed = diff / (float)Math.max(timediff, 1) * 20.0f;
			// a quick release near the press point counts as a tap on the item
			if (timediff < 500 && mClickPosition.distance(event.getX(), event.getY()) < 20) {
				SubMenuItem p = getSelected(event.getX());
				hide();
				if (p != null ) {
					selector.itemPressed(p.id, p.grid);
					if (Settings.SCAN_VIBRO_ON_MENU) Game.mVibrator.vibrate(100);
				}
			}
			mSelected = null;
			
			break;
		case MotionEvent.ACTION_MOVE: {
			// dragging down closes the menu
			if ((int)(event.getY() - mSavedY) > 80) {
				if (mSpeed >= 0) hide();
				return true;
			}
			int dragOffset = (int) (event.getX() - mSavedX);

			mScrollTotal = mSavedScroll + dragOffset;
			testBorders();
			mScroll = mScrollTotal % 512;
			
			break;
			}
		default:
			break;
		}
		mLastClick  = new Date().getTime();
		return result;
	}

	private SubMenuItem getSelected(float aX) {
		// Converts the screen x into strip coordinates; items with no text, such as the separator,
		// can never be selected. Example: with spacing 20 and a first icon width of 73, strip x
		// values from 20 to 93 select the first action.
		int rX = (int)(aX - mScrollTotal);
		SubMenuItem ret = null;
		int px = mIcnSpacing;
		for (SubMenuItem t : mMenus) {
			if (t.text != null) {
				if (rX >= px && rX <= px + t.icn[2]) {
					ret = t;
					break;
				}
			}
			px += t.icn[2] + mIcnSpacing;
		}
		return ret;
	}

	@Override
	public void step(float passed) {
		// Example: 15 items on a 480-pixel-wide view gives 1500-480-60 = 960, so the scroll offset
		// stays between -960 and 0.
		mMaxPos = mtWidth * mMenus.size() - mGLSurfaceView.getWidth() - 60;	
		
	
		if (!isScrolling && Math.abs(mScrollSpeed) > 0.2f) {
			// The fling loses 6% of its speed each step and stops once its absolute value falls to
			// 0.2 or below.
			mScrollSpeed *= 0.94f;
			mScrollTotal += mScrollSpeed;
			testBorders();
			mScroll = mScrollTotal % 512;
		}

		// A positive speed opens the strip until mShift reaches 0; the negative speed set by hide
		// lowers it until mShift reaches mTHeight, and the menu is removed from its parent at that
		// point while the speed is still negative.
		mShift -= mSpeed;
		if (mShift <= 0 || mShift > mTHeight)
			mSpeed = 0;
		if (mShift < 0)
			mShift = 0;
		if (mShift > mTHeight)
			mShift = mTHeight;
		if (mShift >= mTHeight && mSpeed < 0) {
			if (mParent != null)
				mParent.removeObject(this);
		}

		doDraw = true;
		super.step(passed);
	}

	private void testBorders() {
		if (mScrollTotal < - mMaxPos)
			mScrollTotal = -mMaxPos;
		if (mScrollTotal > mMinPos)
			mScrollTotal = mMinPos;		
	}
	
	public void hide() {
		mShift = 0;
		// Starting from 0 with speed -25.6, the strip returns to fully hidden in five steps.
		mSpeed = mTHeight / -mShowSteps;
	}

	class SubMenuItem {
		int id = 0;

		SubMenu m;
		float alpha = 1;
		ScanWordGrid grid;
		int[] icn;
		AngleString text;
		AngleString textPercent;
		int w;
		int h;
		int percent;



		SubMenuItem(SubMenu m, int[] icn, String text, ScanWordGrid grid, int id) {
			this.icn = icn;
			this.grid = grid;
			this.m = m;
			this.id = id;
			// Grid items show the scanword's name, cut to 10 characters, in the smaller font. The
			// label under the name shows the percentage, or the clear text at 0%, or the opened
			// text for the current scanword, which alone keeps full opacity.
			this.percent = grid != null ? grid.percent : 0;
			if (grid != null)
				text = grid.mName;
			if (text != null) {
				String t = text;
				if (t.length() > 10)
					t = t.substring(0, 10);
				this.text = new AngleString(grid != null ? Game.dialogFont12
						: Game.dialogFont16, t, 0, mGLSurfaceView.getHeight() + 12, 0);
				this.text.color(1, 1, 1, 1);
			}

			if (grid != null) {
				String ptext;
				if (percent > 0)
					ptext = percent + "%";
				else
					ptext = Game.r.getString(R.string.clear);

				if (id == JustScanwords.mCurrentScanwordId)
					ptext = Game.r.getString(R.string.opened);
				else
					alpha = .7f;
				textPercent = new AngleString(Game.dialogFont12,
						ptext, 0,
						mGLSurfaceView.getHeight() + 12, 0);

				if (id == JustScanwords.mCurrentScanwordId)
					textPercent.color(0, .3f, 0, alpha);
				else
					textPercent.color(.3f, .3f, .3f, alpha);
				this.text.color(0, 0, 0, alpha);

				this.text.mDisplayWidth = 60;
			}
			this.w = icn[2];
			this.h = -icn[3];
		}

		public void draw(GL10 gl, float x, float y) {
			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);

			gl.glColor4f(1, 1, 1, alpha);

			if (grid == null) {
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
				// The selected action icon is scaled to 1.3 times its size around its centre: for
				// w = 73 it moves left by 10.95 and grows to 94.9.
				if (mSelected == this) 
					G.draw(gl, icn,x - (w*1.3f/2 - w/2f), y + 25 - (h*1.3f/2 - h/2f), w * 1.3f, h*1.3f);
				else
					G.draw(gl, icn,x, y + 25, w, h);
				
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			} else
				G.draw(gl, icn, x, y + 25 + 8, w, h);

			if (percent > 0)
				G.draw(gl, icn_progress, x + 5, y + 82, 0.6f * percent, 6);

			if (this.text != null) {
				// When the text reports zero width, its font texture is linked to the GL context
				// before the text is positioned.
				if (this.text.getWidth() == 0)
					text.mFont.mTexture.linkToGL(gl);
				if (grid == null) {
					this.text.mPosition.mX = (int) (w / 2f + x - (this.text.getWidth() / 2f));
					this.text.mPosition.mY = (int) (y + 115);
				} else {
					this.text.mPosition.mX = (int) (x + 4);
					this.text.mPosition.mY = (int) (y + 25);
				}
				this.text.draw(gl);
			}
			
			if (this.textPercent != null) {
				this.textPercent.mPosition.mX = (int) (x + 9);
				this.textPercent.mPosition.mY = (int) (y + 102);
				this.textPercent.draw(gl);
			}
		}

		public void clear() {
			m = null;
		}

	}

}
