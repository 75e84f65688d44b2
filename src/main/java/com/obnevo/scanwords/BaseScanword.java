/*
 * Holds the state shared by every scanword variant. createScanword picks the subclass from the
 * grid type. The constructor sizes the board from the grid and sets up the per-cell word lookup
 * matrices. setScale derives the scaled tile size and the atlas regions for the matching mip
 * level. Cursor helpers convert the cursor cell to screen space and scroll it into view. The
 * keyboard methods switch between the custom Keyboard object and the system soft input.
 * percentComplete, save and scanWordDone track solved words and accumulated solving time. Drawing,
 * input and image methods are no-ops in this class.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.R;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class BaseScanword {

	AngleSurfaceView			mGLSurfaceView;
	Context						mContext;
	public ScanWordGrid			mGrid;
	public boolean 				doDraw;
	InputMethodManager 			mKeyMngr;
	public AngleString			aAuthor;	
	public boolean				keyVisible;
	/**
	 * Static, so all instances share it. Each constructor overwrites it with its grid's folder id.
	 */
	public static int 			mLastFolderId = 0;
	ScanWordObject				mParent;

	int							 w;
	int							 h;

	int[][] mTileMatrix;
	char[][] mCharMatrix;
	ArrayList<Arrow>[][] mArrowsMatrix;
	ScanItem mSelectedWord;
	int[][] mTileMatrixFixed;
	Keyboard 					keyb;
	int							bgWidth;
	int							bgTileWidth;
	int[]						bgFone;
	int[]						bgTile;
	int[]						bgShadowTop;
	int[]						bgShadowBot;
	int							mShift;
	float						cShift;
	final int					mTileSize;
	float 						cTileSize;
	float						cHeight;
	float						cWidth;

	int							mMipLevel;
	int							mMipOffset;
	
	/**
	 * Each region array is rebuilt in setScale from mMipOffset and mMipLevel, so its sizes always
	 * match the mip level picked for the current tile size.
	 */
	int[]						mTile;
    int[] 						mTl_t_l;
    int[] 						mTl_t_r;
    int[] 						mTl_b_l;
    int[] 						mTl_b_r;
    int[] 						mTl_m_h;
    int[] 						mTl_m_w;

	int[]						mLowTile;
	int[]						mDarkPixel;
	int[]						mLightPixel;
	int[]						mCursor;
	int[]						mQuestion;
	int							mColls;
	int							mRows;
	int							cursorY;
	int							cursorX;
	int							prevCursorY;
	int							prevCursorX;
	int							mImageNum;
	ArrayList<ScanItem> 		mScanWords;
	public float 				mScale;
	public AngleVector 			mPivot;
	public AngleVector 			mPosition;
	AngleVector					mCursorScreenPos;
	public int					mPercentComplete;
	public ScanItem[]			mFindRet;
	/**
	 * Index into mScanWords of the horizontal word covering cell [x][y], or -1 for none.
	 * mFindWordMatrixVer is the vertical counterpart, and findWords reads both.
	 */
	int[][]						mFindWordMatrixHor;
	int[][]						mFindWordMatrixVer;
	long						mStartScanwordTime;
	/**
	 * Five minutes in milliseconds. helpCooldownMinLeft divides it back to 5 minutes.
	 */
	public static long			HELP_COOLDOWN = 5 * 60 * 1000;

	public BaseScanword(AngleSurfaceView sView, Context cnt, ScanWordGrid sgrid, ScanWordObject o) throws Exception {

		mCursorScreenPos = new AngleVector();
		// These defaults are partly overwritten from the grid further down.
		w = 1024;
		h = 1024;
		bgWidth =  50;
		bgTileWidth =  128;
		bgFone = new int [] {512, 500,  500, -500};
		bgTile = new int [] {0,   384, bgTileWidth, -bgTileWidth + 1};
		bgShadowTop = new int [] {375,   313, 1, -10};
		bgShadowBot = new int [] {375,   303, 1, 10};
		mShift = 32;
		cShift = mShift;
		mTileSize = 64;
		cTileSize = mTileSize;
		cHeight = 0;
		cWidth = 0;

		mMipLevel = 256;
		mMipOffset = 0;
		mTile = new int[] {mMipOffset,   mMipLevel, mMipLevel, -mMipLevel};
		mTl_t_l = new int[] {mMipOffset,   mMipLevel / 2, mMipLevel / 2, -mMipLevel / 2};
		mTl_t_r = new int[] {mMipOffset + mMipLevel / 2,   mMipLevel / 2, mMipLevel / 2, -mMipLevel / 2};
		mTl_b_l = new int[] {mMipOffset,   mMipLevel, mMipLevel / 2, -mMipLevel / 2};
		mTl_b_r = new int[] {mMipOffset + mMipLevel / 2,   mMipLevel, mMipLevel / 2, -mMipLevel / 2};
		mTl_m_h = new int[] {mMipOffset,   mMipLevel / 2, mMipLevel, -5};
		mTl_m_w = new int[] {mMipOffset + mMipLevel / 2,   mMipLevel, 5, -mMipLevel};
		
		mLowTile = new int[] {64,   128, 32, -32};
		mDarkPixel = new int [] {140, 270, 2, -2};
		mLightPixel = new int [] {15, 15, 2, -2};
		mCursor = new int [] {256, 256, 128, -128};
		mQuestion = new int [] {128, 320, 32, -31};
		mColls = 15;
		mRows = 15;
		cursorY = 0;
		cursorX = 0;
		prevCursorY = 0;
		prevCursorX = 0;
		mImageNum = 1;
		mScanWords = new ArrayList<ScanItem>();
		mScale = 1;
		mPivot = new AngleVector();
		mPosition = new AngleVector();
		mPercentComplete = 0;
		mFindRet = new ScanItem[2];

		mGLSurfaceView = sView;
		mContext = cnt;
		mParent = o;
		mGrid = sgrid;
		mLastFolderId = mGrid.mFolderId;			
		doDraw = true;
		mColls = sgrid.mCols;
		mRows = sgrid.mRows;
		// One extra tile on top of the grid: 15 columns give 15*64+64 = 1024.
		w = mColls*64+64;
		h = mRows*64+64;
		mShift = 32;
		cWidth = w;
		cHeight = h;
		
		mKeyMngr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		aAuthor = new AngleString(Game.headerFont30, "© " + mGrid.mAuthor, 0, 0, 0);
		aAuthor.setScale(0.7f );
		aAuthor.doDraw = false;
		aAuthor.color(0.5f, 0.5f, 0.7f, 0.8f);
		
		// Sized [columns][rows], so the column index comes first everywhere.
		mFindWordMatrixHor = new int[mColls][mRows];
		mFindWordMatrixVer = new int[mColls][mRows];
		for (int x = 0; x < mColls; x++) {
			for (int y = 0; y < mRows; y++) {
				mFindWordMatrixHor[x][y] = -1;
				mFindWordMatrixVer[x][y] = -1;
			}
		}
		
		// Start of the current timing session. save and scanWordDone add the elapsed time to the
		// grid and restart it.
		mStartScanwordTime = System.currentTimeMillis();
	}

	public AngleVector getCursorScreenPos()
	{
		float cPivotX = getPivot().mX * mScale;
		float cPivotY = getPivot().mY * mScale;
		// Cell left edge, scaled and shifted by position and scaled pivot. At scale 1 with shift
		// 32, cursorX 2 and no position or pivot: 32 + 128 = 160.
		mCursorScreenPos.mX = (int)(mShift * mScale + cursorX * mTileSize * mScale + mPosition.mX - cPivotX);
		// Apart from int truncation, this reduces to posY - pivotY*s - 32*s + (cursorY+2)*64*s. At
		// scale 1 with zeros elsewhere, cursorY 0 gives 96. The same vector is reused on every
		// call.
		mCursorScreenPos.mY = AngleSurfaceView.roHeight - (int)(mShift * mScale + ((mRows - cursorY - 1) * mTileSize * mScale) + AngleSurfaceView.roHeight - (mPosition.mY - cPivotY + mTileSize * mScale) - mRows*mTileSize*mScale);
		return mCursorScreenPos;
	}

	public AngleVector getPivot() {
		return mPivot;
	}
	
	public void setPivot(float x, float y) {
		mPivot.mX = x;
		mPivot.mY = y;
	}

	public boolean shouldDraw() { return doDraw; };

	public void draw(GL10 gl) {
	}

	public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches) {
		return keyPress(event, voiceMatches, -1);
	}

	public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches, int code) {
		return true;
	}

	/**
	 * Maps a hardware Latin key code to one Cyrillic letter by replacing all. Unmatched codes
	 * return the caller's array unchanged.
	 */
	public char[] keyCodeCorrect(int keyCode, char[] all) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_STAR: all = new char[] {'Ж'}; break;
		case KeyEvent.KEYCODE_A: all = new char[] {'Ф'}; break;
		case KeyEvent.KEYCODE_B: all = new char[] {'И'}; break;
		case KeyEvent.KEYCODE_C: all = new char[] {'С'}; break;
		case KeyEvent.KEYCODE_D: all = new char[] {'В'}; break;
		case KeyEvent.KEYCODE_E: all = new char[] {'У'}; break;
		case KeyEvent.KEYCODE_F: all = new char[] {'А'}; break;
		case KeyEvent.KEYCODE_G: all = new char[] {'П'}; break;
		case KeyEvent.KEYCODE_H: all = new char[] {'Р'}; break;
		case KeyEvent.KEYCODE_I: all = new char[] {'Ш'}; break;
		case KeyEvent.KEYCODE_J: all = new char[] {'О'}; break;
		case KeyEvent.KEYCODE_K: all = new char[] {'Л'}; break;
		case KeyEvent.KEYCODE_L: all = new char[] {'Д'}; break;
		case KeyEvent.KEYCODE_M: all = new char[] {'Ь'}; break;
		case KeyEvent.KEYCODE_N: all = new char[] {'Т'}; break;
		case KeyEvent.KEYCODE_O: {
			// Reads mCharMatrix at the cursor, so that matrix must exist while this flag is set.
			if(Settings.DEBUG_HARDKEY_DOUBLELETTER) {
				// pressing again toggles Щ to Х
				if(mCharMatrix[cursorX][cursorY] == 0x0429) {
					all = new char[] {'Х'};
				} else {
					all = new char[] {'Щ'};
				}
			} else {
				all = new char[] {'Щ'};
			}
			break;
		}
		case KeyEvent.KEYCODE_P: {
			// Works like the KEYCODE_O case: the character already in the cell chooses between two
			// letters.
			if(Settings.DEBUG_HARDKEY_DOUBLELETTER) {
				if(mCharMatrix[cursorX][cursorY] == 0x0417) {
					all = new char[] {'Ъ'};
				} else 
					all = new char[] {'З'};
			} else {
				all = new char[] {'З'};
			}
			break;
		}
		case KeyEvent.KEYCODE_Q: all = new char[] {'Й'}; break;
		case KeyEvent.KEYCODE_R: all = new char[] {'К'}; break;
		case KeyEvent.KEYCODE_S: all = new char[] {'Ы'}; break;
		case KeyEvent.KEYCODE_T: all = new char[] {'Е'}; break;
		case KeyEvent.KEYCODE_U: all = new char[] {'Г'}; break;
		case KeyEvent.KEYCODE_V: all = new char[] {'М'}; break;
		case KeyEvent.KEYCODE_W: all = new char[] {'Ц'}; break;
		case KeyEvent.KEYCODE_X: all = new char[] {'Ч'}; break;
		case KeyEvent.KEYCODE_Y: all = new char[] {'Н'}; break;
		case KeyEvent.KEYCODE_Z: all = new char[] {'Я'}; break;
		case KeyEvent.KEYCODE_COMMA: all = new char[] {'Б'}; break;
		case KeyEvent.KEYCODE_PERIOD: all = new char[] {'Ю'}; break;
		case KeyEvent.KEYCODE_LEFT_BRACKET: all = new char[] {'Х'}; break;
		case KeyEvent.KEYCODE_RIGHT_BRACKET: all = new char[] {'Ъ'}; break;
		case KeyEvent.KEYCODE_SEMICOLON: {
			// The semicolon key yields a different letter depending on the layout setting.
			if(Settings.DEBUG_HARDKEY_LAYOUT == 1) {
				all = new char[] {'Ж'};
			} else {
				all = new char[] {'Ю'};
			}
			break;
		}
		case KeyEvent.KEYCODE_APOSTROPHE: all = new char[] {'Э'}; break;
		case KeyEvent.KEYCODE_AT: all = new char[] {'Ё'}; break;
		case 97: all = new char[] {'Э'}; break;
		case 105: all = new char[] {'Б'}; break;

		}
		return all;
	}

	public void ensureCursorVisible() {
		// Cursor cell's current screen offset using the scaled tile size. Cells beyond the visible
		// area produce a correcting offset below.
		int nx = (int)(cShift + cursorX * cTileSize + mPosition.mX - getPivot().mX * mScale);
		int ny = (int)(cShift + cursorY * cTileSize + mPosition.mY - getPivot().mY * mScale);
		int mx = 0;
		int my = 0;
		int nheight = 0;
		if(Settings.USE_KEYBOARD) {
			// With the custom keyboard, the usable height loses the keyboard's height only while
			// it is attached. Otherwise it is halved while soft input is shown.
			nheight = (int) (mGLSurfaceView.getHeight() - (keyb== null || keyb.getParent() == null?0f:keyb.height));
		} else {
			nheight = mGLSurfaceView.getHeight() / (keyVisible ? 2 : 1);
		}
		
		if(nx < 0) {
			// Offset that puts the cell at the left edge. The right-edge case instead aligns the
			// cell's far edge with the view width.
			mx = (int) (getPivot().mX * mScale - cShift - cursorX * cTileSize);
		} else if(nx + cTileSize > mGLSurfaceView.getWidth()) {
			mx = (int) (getPivot().mX * mScale - cShift - cursorX * cTileSize + mGLSurfaceView.getWidth() - cTileSize);
		}
		
		if(ny < 0) {
			my = (int) (getPivot().mY * mScale - cShift - cursorY * cTileSize);
		} else if(ny + cTileSize > nheight) {
			my = (int) (getPivot().mY * mScale - cShift - cursorY * cTileSize + nheight - cTileSize);
		}
		
		// Called even when the cell is fully visible, in which case both offsets are 0.
		mParent.moveTo(mx, my, 3f);
	}

	public void doClick(int x, int y) {
	}

	public void doLongClick(float x, float y) {
	}

	public int helpCooldownMinLeft() {
		int ret = 0;
		// A stored value of 0, which is also the default when no use has been recorded, means no
		// cooldown.
		long lastUse = Game.Instance.getPreferences(Context.MODE_PRIVATE).getLong("helpcooldown", 0);
		if(lastUse != 0) {
			// Whole minutes, truncated: 4.9 minutes counts as 4, leaving 1. A negative value, from
			// a clock set back, falls outside the range and gives 0.
			int minutesSinceUse = (int) ((System.currentTimeMillis() - lastUse) / 1000 / 60);
			if(minutesSinceUse >= 0 && minutesSinceUse < HELP_COOLDOWN / 1000 / 60) {
				ret = (int) (HELP_COOLDOWN / 1000 / 60 - minutesSinceUse);
			}
		}
		return ret;
	}

	public void setHelpCooldown() {
		SharedPreferences p = Game.Instance.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putLong("helpcooldown", System.currentTimeMillis());
		// commit writes synchronously, so the timestamp is stored before this returns.
		e.commit();
	}

	public float getScale() {
		return mScale;
	}

	public void setScale(float s) {
		// NaN, values below 0.1 and values above 20 all fall back to 1.
		mScale = ((Float.isNaN(s)||s < 0.1) || s > 20) ? 1 : s;
		cShift = mShift * mScale;
		// Rounded to a whole pixel count: scale 0.75 gives 48.5, stored as 48. That is below 64,
		// so mip level 64 at offset 384 is chosen.
		cTileSize = (int) ((float)mTileSize * mScale + 0.5f);
		cHeight = mRows * cTileSize;
		cWidth  = mColls * cTileSize;
		
		if(cTileSize < 32) {
			mMipLevel = 32;
			mMipOffset = 448;
		} else if(cTileSize < 64) {
			mMipLevel = 64;
			mMipOffset = 384;
		} else if(cTileSize < 128) {
			mMipLevel = 128;
			mMipOffset = 256;
		} else {
			mMipLevel = 256;
			mMipOffset = 0;
		}
		
		mTile = new int[] {mMipOffset,   mMipLevel, mMipLevel, -mMipLevel};
	    mTl_t_l = new int[] {mMipOffset,   mMipLevel / 2, mMipLevel / 2, -mMipLevel / 2};
	    mTl_t_r = new int[] {mMipOffset + mMipLevel / 2,   mMipLevel / 2, mMipLevel / 2, -mMipLevel / 2};
	    mTl_b_l = new int[] {mMipOffset,   mMipLevel, mMipLevel / 2, -mMipLevel / 2};
	    mTl_b_r = new int[] {mMipOffset + mMipLevel / 2,   mMipLevel, mMipLevel / 2, -mMipLevel / 2};
	    mTl_m_h = new int[] {mMipOffset,   mMipLevel / 2, mMipLevel, -5};
	    mTl_m_w = new int[] {mMipOffset + mMipLevel / 2,   mMipLevel, 5, -mMipLevel};
		
	}

	/**
	 * The parameters shadow the cursor fields. The result is true if either word through the cell
	 * is fixed. This also overwrites mFindRet.
	 */
	protected boolean isCheckFixed(int cursorX, int cursorY) {
		findWords(cursorX, cursorY);
		boolean ret = false;
		for(ScanItem w: mFindRet) {
			if(w != null) {
				if(w.isFixed) {
					ret = true;
					break;
				} 
			}
		}
		return ret;
	}

	protected ScanItem[] findWords(int x, int y) {
		// Clearing first means an out-of-range cell returns two nulls rather than the previous
		// result.
		mFindRet[0] = null;
		mFindRet[1] = null;
		if((x > -1) && (x < mColls) && (y > -1) && (y < mRows)) {
			mFindRet[0] = (mFindWordMatrixHor[x][y] != -1) ? mScanWords.get(mFindWordMatrixHor[x][y]) : null;
			mFindRet[1] = (mFindWordMatrixVer[x][y] != -1) ? mScanWords.get(mFindWordMatrixVer[x][y]) : null;
		} else {
			System.out.println();
		}
		// The same shared array is returned on every call, so callers must copy the entries before
		// calling again.
		return mFindRet;
	}
	
	public void reloadImages() {
	}

	public void releaseImages() {
	}
	
	public void deleteImages() {
	}
	
	public boolean isReleased() {
		return true;
	}

	public void release() {
		hideKeyboard();
	}
	
	public void toggleKeyboard() {
		if (Settings.USE_KEYBOARD) {
			// The custom keyboard counts as shown while it has a parent. Soft input is tracked by
			// keyVisible instead.
			if (keyb != null && keyb.getParent() != null) {
				hideKeyboard();
			} else {
				showKeyboard();
			}
		} else if (keyVisible) {
			hideKeyboard();
		} else {
			showKeyboard();
		}
	}
	
	public void hideKeyboard() {
		if (Settings.USE_KEYBOARD) {
			mParent.removeObject(keyb);
		} else if (keyVisible) {
			// toggleSoftInput flips the current state, so it runs only while keyVisible is set.
			mKeyMngr.toggleSoftInput(0, 0);
			keyVisible = false;
		}
	}
	
	public void showKeyboard() {
		Game.mScanUI.setAction(JustScanwords.GameAction.HideSubMenu);
		if (Settings.USE_KEYBOARD) {
			// Created once, then re-added on each show.
			if (keyb == null) {
				keyb = new Keyboard(mGLSurfaceView, mContext);
			}
			mParent.addObject(keyb);
		} else {
			Configuration config = mContext.getResources().getConfiguration();
			// Soft input is forced only when the hardware keyboard is hidden. Otherwise keyVisible
			// stays false.
			if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
				mKeyMngr.showSoftInput(mGLSurfaceView, InputMethodManager.SHOW_FORCED);
				keyVisible = true;
			}
		}
	}

	public void erase() {
	}

	public int percentComplete() {
		int totalW = mScanWords.size();
		int cwords = 0;
		for (ScanItem w: mScanWords) {
			if(w != null && w.mScanLine != null) {
				// Refreshes the entered word, then compares it with the solution after folding Ё
				// to Е and Й to И. For example, 3 of 4 correct gives 75.
				w.mScanLine.word_open = w.getWord();
				if (w.mScanLine.word.equals(w.mScanLine.word_open.replace("Ё", "Е").replace("Й", "И"))) {
					cwords++;
				}
			} else {
				// Any null item or null line abandons the count and returns the previous
				// percentage.
				return mPercentComplete;
			}
		}
		// An empty list yields 0/0, which is NaN, and casting it to int gives 0.
		mPercentComplete  = (int) ((float)cwords / totalW * 100);
		return mPercentComplete;
	}

	public void scanWordDone() {
		// Adds this session to the stored total and uses the accumulated total. Resetting the
		// session start afterwards keeps a later save from counting the same time twice.
		long time = mGrid.start_time += System.currentTimeMillis() - mStartScanwordTime;
		mStartScanwordTime = System.currentTimeMillis();
		if(!Game.mDB.isOnline()) {
			Game.Instance.showDialog(101, Game.r.getString(R.string.info), 
					Game.r.getString(R.string.finish_for) + " " + DBUtil.getTimeString(time), JustScanwords.GameAction.None);
			// Offline, the result is keyed by device id, total time and grid id and passed to
			// postPoneRateResult.
			String sKey = DBUtil.getKey(new Object[]{Game.DeviceID(), time, mGrid.mID});
			Game.mDB.postPoneRateResult(sKey);
		} else {
			hideKeyboard();
			// An unrated grid offers publishing. Otherwise the dialog moves to the next scanword.
			if (mGrid.rate == 0) {
				Game.Instance.showDialog(100, Game.r.getString(R.string.info), 
						Game.r.getString(R.string.finish_for) + " " + DBUtil.getTimeString(time) +
						" " + Game.r.getString(R.string.finish_publish), JustScanwords.GameAction.PublishResult);
			} else {
				Game.Instance.showDialog(100, Game.r.getString(R.string.gratz), 
						Game.r.getString(R.string.finish_for_next), JustScanwords.GameAction.GoNextScanword);
			}
		}
	}

	public void save() {
		if(mGrid != null) {
			mGrid.percent = percentComplete();
			// Totals above 1000000000000 are discarded, and so is any time while less than 1
			// percent is solved. Time accumulates only from 1 percent onward.
			if(mGrid.start_time > 1000000000000L || mGrid.percent < 1) {
				mGrid.start_time = 0;
			}
			if(mGrid.percent >= 1) {
				mGrid.start_time += (System.currentTimeMillis() - mStartScanwordTime); 
				mStartScanwordTime = System.currentTimeMillis();
			}
			// Persists the grid, including percent and start_time.
			Game.mDB.update(mGrid);
		}
	}

	public static BaseScanword createScanword(ScanWordGrid g, AngleSurfaceView view, Context cnt, ScanWordObject parent) throws Exception {
		BaseScanword ret = null;
		// Returns null for an empty mScanData or for a type without a case.
		if(g.mScanData.length != 0) {
			switch(g.type) {
			case American: {
				ret = new CrossAmerican(view, cnt, g, parent);
				break;
			}
			case Classic: {
				ret = new CrossField(view, cnt, g, parent);
				break;
			}
			case Keyword: {
				ret = new CrossKeyword(view, cnt, g, parent);
				break;				
			}
			case Crossword: {
				ret = new CrossClassic(view, cnt, g, parent);
				break;				
			}
			}
		}
		return ret;
	}

	 /**
	  * Each arrow has an id from 1 to 14, atlas coordinates that are multiples of 256, and a
	  * default w of 64.
	  */
	 public enum Arrow {
     	T_R (1, 768, 0),  RT_R(2, 512, 256), RT_B(3, 768, 256), R_R(4, 512, 512),
     	R_B(5, 768, 512), RB_R(6, 512, 768), RB_B(7, 768, 768), B_R(8, 256, 512),	
     	B_B(9, 256, 768), LB_R(10, 0, 768),  LB_B(11, 512, 0),  L_B(12, 0, 512),
     	LT_R(13, 256, 256), LT_B(14, 0, 256);
     	 
     	 public int   id = 0;
     	 public int   x = 0;
     	 public int   y = 0;
     	 public int   w = 64;
     	 
     	 Arrow(int i, int sx, int sy) {
     		 id = i;
     		 x  = sx;
     		 y  = sy;
     	 }
     };

}
