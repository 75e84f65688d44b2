/*
 * Runs a keyword-style crossword on an OpenGL surface: each cell carries a numeric key code, and
 * every cell with the same code shares one letter. The constructor builds the grid matrices, reads
 * each word's codes into mKeyMatrix, selects the first word and attaches a key panel. Input from
 * keyPress, doLongClick and erase goes through the code-to-letter table mKeyLinks, which
 * updateKeyCode, updateCharMatrix and updateKeyPanel keep in step with mCharMatrix and the panel.
 * doDraw paints the grid in layers each frame, and release nulls the matrices so drawing and taps
 * stop.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.angle.AngleFont;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class CrossKeyword extends BaseScanword  {
	/**
	 * Scratch texture rectangle shared by every arrow and glyph draw; its four values are
	 * overwritten before each G.draw call.
	 */
	protected int[] mTextureIV = new int[4];
	/**
	 * Letter assigned to each key code, indexed by the code itself; 0 means the code has no letter
	 * yet. Codes must stay below the array length, which is 34 for Russian grids and 27 otherwise.
	 */
	char[] mKeyLinks = new char[34];
	/**
	 * Key code of each cell, indexed [column][row]; 0 means the cell carries no code.
	 */
	int[][] mKeyMatrix;

	/**
	 * Panel listing the code-to-letter pairs; it is refreshed after every change to mKeyLinks.
	 */
	CrossKeywordPanel mKeyPanel;

	public CrossKeyword(AngleSurfaceView sView, Context cnt, ScanWordGrid sgrid, ScanWordObject o) throws Exception {
		super(sView, cnt, sgrid, o);


		// All matrices are indexed [column][row], so x runs over mColls and y over mRows
		// throughout.
		mTileMatrix = new int[mColls][mRows];
		mCharMatrix = new char[mColls][mRows];
		mArrowsMatrix = new ArrayList[mColls][mRows];
		mTileMatrixFixed = new int[mColls][mRows];
		mKeyMatrix = new int[mColls][mRows];
		if (!Game.isRu())
			mKeyLinks = new char[27];

		for (int x = 0; x < mColls;x++) {
			for (int y = 0; y < mRows;y++) {
				mArrowsMatrix[x][y] = new ArrayList<BaseScanword.Arrow>();
				// Every cell starts as type 6, which setTileColor paints with the header colour.
				mTileMatrix[x][y] = 6;
			}
		}

		long startTime = SystemClock.uptimeMillis();

		mImageNum = 1;
		int index = 0;
		for (ScanWordContainer s : sgrid.mScanData) {
			try {
				if (s != null) {
					mScanWords.add(new ScanItem(s, this, index++));
				} else {
					Log.e(Game.TAG, "Invalid container record. ");
					// A null container is skipped; the other words still load.
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		// The first dInfo entry holds the word's codes as a comma-separated list, one per letter,
		// written along the word from its start cell. For example "3, 12, 5" on a horizontal word
		// starting at (2,4) stores 3 at [2][4], 12 at [3][4] and 5 at [4][4]. Entries are trimmed;
		// a non-numeric entry throws NumberFormatException out of the constructor.
		for (ScanItem item : mScanWords) {
			String desc = null;
			if (item.dInfo != null && item.dInfo.length > 0)
				desc = item.dInfo[0];
			if (desc != null) {
				String[] digits = desc.split(",");
				int mx = item.mX;
				int my = item.mY;
				for(String code: digits) {
					mKeyMatrix[mx][my] = Integer.parseInt(code.trim());
					if (item.mHorizontal)
						mx++;
					else
						my++;
				}
			}
		}
		// Needs at least one loaded word; the cursor starts on the first word's start cell.
		mSelectedWord = mScanWords.get(0);
		mSelectedWord.setSelected(true);
		cursorX = mSelectedWord.mX;
		cursorY = mSelectedWord.mY;
		Log.d(Game.TAG, "Load Time: " + (SystemClock.uptimeMillis() - startTime));
		percentComplete();
		// Marks words already solved by the letters loaded with the grid.
		recalcFinishedWords();

		// The completion percentage is stored on the grid record and written to the database on
		// every load.
		mGrid.percent = percentComplete();
		Game.mDB.updateGrid(mGrid);
		mKeyPanel = new CrossKeywordPanel(mGLSurfaceView, cnt, this);
		mParent.addObject(mKeyPanel);
		// Seeds mKeyLinks from letters already in the grid so the panel shows saved progress.
		updateKeyPanel();


		doDraw = true;
	}

	/**
	 * Rebuilds mKeyLinks from filled cells, scanning rows top to bottom and columns left to right;
	 * if two cells with the same code hold different letters, the one scanned last wins. Codes
	 * with no filled cell keep their previous letter.
	 */
	private void updateKeyPanel() {
		for (int y = 0; y < mRows ; y++) {
			for (int x = 0; x < mColls; x++) {
				if (mKeyMatrix[x][y] != 0 && mCharMatrix[x][y] != 0) // cell has a key code and a letter
					mKeyLinks[mKeyMatrix[x][y]] = mCharMatrix[x][y];
			}
		}
		mKeyPanel.updateKeyLetters();

	}

	/**
	 * Assigns c to the key code of cell (cx, cy) and rewrites every filled cell with that code, so
	 * one typed letter appears in all matching cells. Empty cells stay empty. With c == 0 every
	 * filled cell sharing the code is cleared too.
	 */
	private void updateKeyCode(char c, int cx, int cy) {
		int code = mKeyMatrix[cx][cy];
		mKeyLinks[code] = c;
		// update filled cells that share this code
		for (int y = 0; y < mRows ; y++) {
			for (int x = 0; x < mColls; x++) {
				if (mKeyMatrix[x][y] == code && mCharMatrix[x][y] != 0) {
					mCharMatrix[x][y] = c;
				}
			}
		}
		mKeyPanel.updateKeyLetters();
	}


	/**
	 * Re-derives each filled cell's letter from mKeyLinks after a mapping changed through the
	 * panel; empty cells stay empty, so a new mapping never fills untouched cells.
	 */
	private void updateCharMatrix() {
		for (int y = 0; y < mRows ; y++) {
			for (int x = 0; x < mColls; x++) {
				if (mCharMatrix[x][y]!=0) // if not empty text
					mCharMatrix[x][y] = mKeyLinks[mKeyMatrix[x][y]];

			}
		}
	}

	@Override
	public void draw(GL10 gl) {
		doDraw(gl);
	}

	/**
	 * Layers are painted in order, each over the earlier ones: page background, author label, grid
	 * shadows and backing, cell tiles (or low-detail tiles plus grid lines when tiles are small),
	 * cursor, word images, arrows, key numbers, letters. Cell (x, y) sits at cShift + x*cTileSize
	 * + mPosition.mX minus the scaled pivot, and each per-cell layer skips cells lying wholly off
	 * screen.
	 */
	public void doDraw(GL10 gl) {
		if (mTileMatrix == null || mCharMatrix == null)
			return;

		// Clears the redraw request; input handlers set doDraw again after changes.
		doDraw = false;

		int mScreenWidth = mGLSurfaceView.getWidth();
		int mScreenHeight = mGLSurfaceView.getHeight();
		cShift = mShift * mScale;
		cTileSize = mScale * mTileSize;
		cHeight = cTileSize * mRows;
		cWidth =  cTileSize * mColls;
		float cPivotX = getPivot().mX * mScale;
		float cPivotY = getPivot().mY * mScale;

		// The tile texture is shared through Game and created on first draw only.
		if (Game.mTileTex == null) {
			Game.mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);
		}

		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);

		if (Settings.INVERSE) {
			gl.glColor4f(0.2f, 0.2f, 0.2f, 1f);
		} else {
			gl.glColor4f(1f, 1f, 1f, 1f);
		}


		// draw background
		int nw = 500;
		int canvW = AngleSurfaceView.roWidth / nw + 1;
		int canvH = AngleSurfaceView.roHeight / nw + 1;
		for (int y = 0; y < canvH; y++) {
			for (int x = 0; x < canvW; x++) {
				G.draw(gl, bgFone, x * nw, y * nw, nw, nw);
			}
		}

		// The author label is drawn only when mPosition.mY minus the scaled pivot plus the scaled
		// height h is below the surface height, i.e. the grid ends before the screen does.
		if(mPosition.mY - (mPivot.mY * mScale) + h * mScale < mGLSurfaceView.getHeight()) {
			aAuthor.mPosition.mX = mGLSurfaceView.getWidth() - aAuthor.getWidth() - 10;
			aAuthor.mPosition.mY = mGLSurfaceView.getHeight() - 5;
			aAuthor.draw(gl);
		}

		gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);

		// Backing tiles are sized to divide the grid evenly: w = 500 with bgTileWidth = 128 gives
		// cw = 3 and ftw = (int)(166.67 + 0.5) = 167.
		int cw = this.w / bgTileWidth;
		int ch = this.h / bgTileWidth;
		float ftw = (int)( (float)w/cw + 0.5f);
		float fth = (int)( (float)h/ch + 0.5f);

		if (Settings.INVERSE) {
			gl.glColor4f(0.2f, 0.2f, 0.2f, 1f);
		} else {
			gl.glColor4f(1f, 1f, 1f, 1f);
		}

		G.draw(gl, bgShadowTop, mPosition.mX - cPivotX, mPosition.mY - cPivotY + h * mScale, w * mScale, 10);
		G.draw(gl, bgShadowBot, mPosition.mX - cPivotX, mPosition.mY - cPivotY - 10, w * mScale, 10);
		for (int x = 0; x < cw; x++) {
			for (int y = 0; y < ch; y++) {
				G.draw(gl, bgTile, mPosition.mX - cPivotX + x * mScale * ftw, mPosition.mY - cPivotY + y * mScale * fth, ftw * mScale, fth * mScale);
			}
		}

		// Detailed tiles are drawn only when the on-screen tile is at least DRAW_MIN_TILE_SIZE;
		// below it the else branch uses plain tiles with separate grid lines.
		if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {


			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
			gl.glColor4f(1f, 1f, 1f, 1f);
			// draw  tiles
			for (int y = 0; y < mRows; y++) {
				float ny = cShift + y * cTileSize + mPosition.mY  - cPivotY;
				for (int x = 0; x < mColls; x++) {
					float nx = cShift + x * cTileSize + mPosition.mX  - cPivotX;
					if (cTileSize + nx < 0)
						continue;
					if (nx > mScreenWidth)
						continue;
					if (cTileSize + ny < 0)
						continue;
					if (ny > mScreenHeight)
						continue;
					// setTileColor returns false for cells that must not be painted.
					if (setTileColor(gl, x, y)) {
						G.draw(gl, mTile, nx, ny, cTileSize, cTileSize);
					}
				}
			}

		} else {


			G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
			// possible color
			for (int y = 0; y < mRows; y++) {
				float ny = cShift + y * cTileSize + (mPosition.mY - cPivotY);
				for (int x = 0; x < mColls; x++) {
					float nx = cShift + x * cTileSize + mPosition.mX - cPivotX + 1;
					if (cTileSize + nx < 0)
						continue;
					if (nx > mScreenWidth)
						continue;
					if (cTileSize + ny < 0)
						continue;
					if (ny > mScreenHeight)
						continue;

					if (setTileColor(gl, x, y)) {
						// Low-detail mode draws no cursor sprite, so the cursor cell is marked by
						// tinting its tile with the empty-cell colour divided by 1.2.
						if (x == cursorX && y == cursorY)
							gl.glColor4f(mGrid.clr_es_r()/1.2f, mGrid.clr_es_g()/1.2f, mGrid.clr_es_b()/1.2f, 1f);
						G.draw(gl, mLowTile, nx, ny, cTileSize, cTileSize);
					}
				}
			}
			gl.glColor4f(1f, 1f, 1f, 1f);
			int[] drawLine;
			if (Settings.INVERSE) {
				drawLine = mLightPixel;
				gl.glColor4f(0.6f, 0.6f,  0.6f, 1f);
			} else {
				drawLine = mDarkPixel;
			}

			// mRows + 1 horizontal and mColls + 1 vertical lines, 2 pixels thick, outline every
			// cell including the outer border.
			for (int y = 0; y <= mRows; y++) {
				float ny = cShift + y * cTileSize + (mPosition.mY - cPivotY);
				G.draw(gl, drawLine, mPosition.mX + cShift - cPivotX, ny, cWidth + 1, 2);
			}
			for (int x = 0; x <= mColls; x++) {
				float nx = cShift + x * cTileSize + mPosition.mX - cPivotX;
				G.draw(gl, drawLine, nx, cShift + (mPosition.mY - cPivotY), 2, cHeight);
			}

		}



		// draw cursor
		if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE && cursorX > -1 && cursorY > -1) {
			// The cursor sprite is drawn only in detailed mode and only when a cell is selected,
			// both coordinates non-negative.
			gl.glColor4f(mGrid.clr_es_r()/1.2f, mGrid.clr_es_g()/1.2f, mGrid.clr_es_b()/1.2f, 1f);
			float nx = cShift + cursorX * cTileSize + mPosition.mX  - cPivotX;
			float ny = cShift + cursorY * cTileSize + mPosition.mY  - cPivotY;
			G.draw(gl, mCursor, nx, ny, cTileSize, cTileSize);
		}

		// Each word with a loaded image covers a block of iC columns by iR rows starting at cell
		// (iX, iY), inset by 3 scaled units; in low-detail mode it is shifted by (2, 1) pixels and
		// inset by 2 pixels instead.
		for (ScanItem s: mScanWords) {
			if (s.mBTexture != null) {
				G.bindTexture(s.mBTexture, gl, GL10.GL_LINEAR);
				gl.glColor4f(1f,1f,1f,1f);
				float nTileSizeX = cTileSize * s.mScanLine.iC - 3.0f * mScale;
				float nTileSizeY = cTileSize * s.mScanLine.iR - 3.0f * mScale;
				float ny = cShift + s.mScanLine.iY * cTileSize + mPosition.mY  - cPivotY;
				float nx = cShift + s.mScanLine.iX * cTileSize + mPosition.mX  - cPivotX;
				if (cTileSize < Settings.DRAW_MIN_TILE_SIZE) {
					nx += 2;
					ny += 1;
					nTileSizeX =  cTileSize * s.mScanLine.iC - 2;
					nTileSizeY =  cTileSize * s.mScanLine.iR - 2;
				}
				if (nx + nTileSizeX < 0)
					continue;
				if (nx > mScreenWidth)
					continue;
				if (ny + nTileSizeY < 0)
					continue;
				if (ny > mScreenHeight)
					continue;
				G.draw(gl, s.getHeadImage(), nx, ny, nTileSizeX, nTileSizeY);
			}
		}
		// The arrow texture is shared through Game and created on first use.
		if (Game.mArrowsTexture == null) {
			Game.mArrowsTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.big_tilecross);
		}
		G.bindTexture(Game.mArrowsTexture, gl, GL10.GL_LINEAR);
		// Arrows are white on the inverse theme and black otherwise.
		if (Settings.INVERSE)
			gl.glColor4f(1,1,1,1);
		else
			gl.glColor4f(0f, 0f, 0f, 1f);
		// arrows drawed
		for (int y = 0; y < mRows; y++) {
			int ny = (int)(cShift + y * cTileSize + mPosition.mY  - cPivotY);
			for (int x = 0; x < mColls; x++){
				if (mArrowsMatrix[x][y] == null)
					continue;
				int nx = (int)(cShift + x * cTileSize + mPosition.mX  - cPivotX);
				if (nx + cTileSize < 0)
					continue;
				if (nx > mScreenWidth)
					continue;
				if (ny + cTileSize < 0)
					continue;
				if (ny > mScreenHeight)
					continue;
				// A cell may hold several arrows; each draws a 256-unit region of the arrow
				// texture at (a.x, a.y + 256) with height given as -256.
				for (Arrow a: mArrowsMatrix[x][y]) {
					mTextureIV[0] = a.x;
					mTextureIV[1] = a.y + 256;
					mTextureIV[2] = 256;
					mTextureIV[3] = -256;
					G.draw(gl, mTextureIV, nx, ny, cTileSize, cTileSize);
				}
			}
		}



		AngleFont font = Game.headerFont30;
		G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);

		if (Settings.INVERSE)
			gl.glColor4f(0.7f, 0.7f, 0.7f, 1f);
		else
			gl.glColor4f(0.3f, 0.3f, 0.3f, 1f);

		// key codes
		for (int y = 0; y < mRows; y++) {
			float ny = cShift + y * cTileSize + mPosition.mY  - cPivotY + 1*mScale;
			for (int x = 0; x < mColls; x++){
				// Cells with code 0 or below show no number.
				if (mKeyMatrix[x][y] <= 0)
					continue;
				// Key numbers sit in the cell's top-left corner, 5 scaled units in and 1 down, 20
				// scaled units high; nscale maps the font height onto that height, so each glyph
				// is charWidth / nscale wide. Code 7 draws only '7', since secondDigit stays 0,
				// while 23 draws '2' then '3' one scaled unit to its right.
				String code = "" + mKeyMatrix[x][y];
				char firstDigit = code.charAt(0);
				char secondDigit = (code.length() == 2) ? code.charAt(1) : 0;
				float nscale = font.mHeight / (20 * mScale);
				float nWidth = (float) (font.charWidth(firstDigit)) / nscale;
				float nx = ((int)(cShift + x * cTileSize + mPosition.mX  - cPivotX + 5*mScale) );
				if (cTileSize + nx < 0)
					continue;
				if (nx > mScreenWidth)
					continue;
				if (cTileSize + ny < 0)
					continue;
				if (ny > mScreenHeight)
					continue;
				font.charTextureInt(firstDigit, mTextureIV);
				G.draw(gl, mTextureIV, nx, ny, nWidth, 20 * mScale);

				if (secondDigit > 0) {
					font.charTextureInt(secondDigit, mTextureIV);
					G.draw(gl, mTextureIV, nx + nWidth  + 1 * mScale, ny, (float) (font.charWidth(secondDigit)) / nscale, 20 * mScale);
				}
			}
		}

		// letters draw
		if (mTileSize * mScale < Settings.DRAW_MIN_TILE_SIZE) {
			// The small font is chosen at the same threshold as low-detail tiles, since mTileSize
			// * mScale equals cTileSize.
			font = Game.crossFontSmall;
			// draw small letters
		} else {
			font = Game.crossFont;
		}

		G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);

		if (Settings.INVERSE)
			gl.glColor4f(1f,1f,1f,1f);
		else
			gl.glColor4f(0f, 0.06f, 0.4f, 1f);

		for (int y = 0; y < mRows; y++) {
			// Letters sit 14 scaled units below the cell top, are 0.6 of the tile high and are
			// centred horizontally using the glyph width scaled to that height.
			float ny = cShift + y * cTileSize + mPosition.mY  - cPivotY + 14*mScale;
			for (int x = 0; x < mColls; x++) {
				char letter = mCharMatrix[x][y];
				if (letter != 0) {
					float nWidth =  (float)(font.charWidth(letter) * 64) / font.mHeight * mScale * 0.6f;
					float nx = (cShift + x * cTileSize + mPosition.mX  - cPivotX +  cTileSize / 2.0f - nWidth/2.0f);
					if (cTileSize + nx < 0)
						continue;
					if (nx > mScreenWidth)
						continue;
					if (cTileSize + ny < 0)
						continue;
					if (ny > mScreenHeight)
						continue;
					font.charTextureInt(letter, mTextureIV);
					G.draw(gl, mTextureIV, nx, ny, nWidth, cTileSize * 0.6f);
				}
			}
		}

	}

	/**
	 * Sets the GL colour for a cell by its tile type and returns whether to draw it: type 5 is
	 * skipped, 0 uses the empty colour (dark grey on the inverse theme), 2 the alternate empty
	 * colour, and 1, 3 and 6 the header colour. Any other type keeps the current colour and is
	 * drawn.
	 */
	private boolean setTileColor(GL10 gl, int x, int y) {
		switch (mTileMatrix[x][y])
		{
		case 0:
			if (Settings.INVERSE)
				gl.glColor4f(0.2f, 0.2f, 0.2f, 1f);
			else
				mGrid.setEmptyColor(gl);
			break;
		case 2:
			mGrid.setEmptySColor(gl);
			break;
		case 1:
		case 3:
		case 6:
			mGrid.setHeaderColor(gl);
			break;

		case 5:
			return false;
		}
		return true;
	}

	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches) {
		return keyPress(event, voiceMatches, -1);
	}
	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches,  int code) {
		String characters = null;
		int action = KeyEvent.ACTION_UP;
		int keyCode = 0;
		int unicode = 0;
		if (voiceMatches != null) {
			if (mSelectedWord != null) {
				// Voice candidates: an exact case-insensitive match with the selected word's
				// answer wins, then the first candidate of the same length, then the first
				// candidate overall.
				for(String s: voiceMatches) {
					if (s.equalsIgnoreCase(mSelectedWord.mScanLine.word)) {
						characters = s;
						break;
					}
				}
				if (characters == null) {
					for(String s: voiceMatches) {
						if (s.length() == mSelectedWord.mScanLine.word.length()) {
							characters = s;
							break;
						}
					}
				}
			}
			if (characters == null)
				characters = voiceMatches.get(0);
			// Text not matching the word pattern is swallowed: the method returns true without
			// changing anything.
			if (characters != null && !characters.matches(Game.r.getString(R.string.word_regexp))) {
				return true;
			}
		}
		if (event != null) {
			action = event.getAction();
			characters = event.getCharacters();
			keyCode = event.getKeyCode();
			unicode = event.getUnicodeChar();
		}

		// Panel codes 0 to 4 and 63 are control buttons; any other value is taken as the letter's
		// character code.
		if (code != -1)
			switch (code) {
			case 2: // space
				keyCode = KeyEvent.KEYCODE_SPACE;
				unicode = ' ';
				break;
			case 1: // backspace
				keyCode = KeyEvent.KEYCODE_DEL;
				break;
			case 0: // voice input
				Game.Instance.voiceRequest();
				return true;
			case 3: // zoom out
				// With keyboard zoom on, buttons 3 and 4 scale the view by 0.9 or 1.1; otherwise
				// they move the cursor with pointCursor(100), the word's end, or pointCursor(0).
				if (Settings.ON_KEYBOARD_ZOOM)
					mParent.setScaleAtViewCenter(mParent.getScale() * 0.9f);
				else if (mSelectedWord != null) {
					mSelectedWord.pointCursor(100);
					ensureCursorVisible();
					doDraw = true;
				}
	
				return true;
	
			case 4: // zoom in
				if (Settings.ON_KEYBOARD_ZOOM)
					mParent.setScaleAtViewCenter(mParent.getScale() * 1.1f);
				else if (mSelectedWord != null) {
					mSelectedWord.pointCursor(0);
					ensureCursorVisible();
					doDraw = true;
				}
				return true;
	
			// Help shows its dialog but does not return, so processing continues with whatever
			// event or voice text was already read.
			case 63: // help
				Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), Game.r.getString(R.string.help_keywords), null);				
				break;
			default:
				characters = new String(new char[] { (char)code });
				break;
			}
		if (action == KeyEvent.ACTION_DOWN) {
		} else {
			boolean noCharacters = false;
			if (characters == null)
				noCharacters = true;
	
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				// Enter hides the soft keyboard and reports the key as unhandled.
				mKeyMngr.toggleSoftInput(0, 0);
				keyVisible = false;
				return false;
			}
	
			char[] chars = null;
			// Space becomes a single zero character, which clears the cell it is written into.
			if (keyCode == KeyEvent.KEYCODE_SPACE)
				chars = new char[1];
	
			// On Russian grids a key event without characters is mapped from its key code by
			// keyCodeCorrect.
			if (noCharacters && Game.isRu()) {
				chars = keyCodeCorrect(keyCode, chars);
			}
			// With no word selected, the letter goes to the key panel instead of a cell: setChar
			// returns the chosen code or -1, that code's letter is replaced (space clears it), and
			// every filled cell is rewritten through updateCharMatrix.
			if (mSelectedWord == null) {
				char c = 0;
				if (chars == null && characters != null && characters.length() > 0)
					c = characters.toCharArray()[0];
				else if (unicode > 0)
					c = (char)unicode;
				c = new String(new char[] { c }).toUpperCase().toCharArray()[0];
				if (c > 0) {
					if (c == ' ')
						c = 0;

					int kcode = mKeyPanel.setChar(c);
					if (kcode != -1) {
						mKeyLinks[kcode] = c;
						updateCharMatrix();
						percentComplete();
						if (mPercentComplete == 100) {
							scanWordDone();
						}
					}
				}
				return true;
			}
			// Cursor offset inside the selected word, taken before any writes; a horizontal word
			// at x = 2 with the cursor at x = 4 gives wpx = 2.
			int wpx = cursorX - mSelectedWord.mX;
			int wpy = cursorY - mSelectedWord.mY;
	
			// remove symbol
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				// Clearing the cell and then setting its code's letter to 0 also clears every
				// other filled cell sharing that code. The cursor then steps back one cell unless
				// already at the word's start.
				mCharMatrix[cursorX][cursorY] = 0;
				updateKeyCode(mCharMatrix[cursorX][cursorY], cursorX, cursorY);
				if (mSelectedWord.mHorizontal)
					cursorX = wpx > 0 ? cursorX - 1 : cursorX;
				else
					cursorY = wpy > 0 ? cursorY - 1 : cursorY;
				ensureCursorVisible();
				mSelectedWord.checkFinished();

				doDraw = true;
				return true;
			} else {
				// Without characters or a prepared char array the event's unicode character is
				// used; input with neither is left unhandled.
				if ((characters == null || characters.length() == 0) && chars == null) {
					if (unicode > 0)
						chars = new char[] {(char)unicode};
					else
						return false;
				}
				if (chars == null)
					chars = characters.toCharArray();
				chars = new String(chars).toUpperCase().toCharArray();
				// Finished state before this input, compared afterwards so vibration fires only
				// when this input completes the word.
				boolean wasFinished = mSelectedWord.checkFinished();
	
				// A whole-word match fills the entire word at once. chars is then emptied so the
				// per-letter loops below write nothing.
				if (mSelectedWord.match(chars)) {
					for (int i=0; i < mSelectedWord.mLen ; i++) {
						if (mSelectedWord.mHorizontal) {
							mCharMatrix[mSelectedWord.mX + i][mSelectedWord.mY] = chars[i];
						} else {
							mCharMatrix[mSelectedWord.mX][mSelectedWord.mY + i] = chars[i];
						}
					}
					mSelectedWord.pointCursor(100); //end of scanword
					chars = new char[0];
				}
	
				if (mSelectedWord.mHorizontal && wpx < mSelectedWord.mLen) {
					// Letters are written from the cursor to the word's end, so extra characters
					// are dropped: a cursor at offset 3 of a 5-letter word takes at most 2.
					int max = mSelectedWord.mLen - (cursorX - mSelectedWord.mX);
					for (int i = 0; i< max && i < chars.length; i++) {
						mCharMatrix[cursorX][cursorY] = chars[i];
						// Each written letter spreads to all cells sharing its code, and the words
						// crossing the cell are rechecked.
						updateKeyCode(mCharMatrix[cursorX][cursorY], cursorX, cursorY);
						recheckWordsAt(cursorX, cursorY);
						// With jump-over, the cursor searches forward from the cell just written
						// for the first empty cell of the word; when none is found it moves one
						// step forward.
						if (Settings.SCAN_JUMP_OVER_LETTER) {
							boolean changed = false;
							for(int k2 = cursorX; k2 < mSelectedWord.mX + mSelectedWord.mLen; k2++) {
								if (mCharMatrix[k2][cursorY] == 0) {
									cursorX = k2;
									changed = true;
									break;
								}
							}
							if (!changed)
								cursorX = cursorX == (mSelectedWord.mLen + mSelectedWord.mX) ? cursorX :  cursorX + 1;
	
						} else {
							// Otherwise the cursor advances one cell but stays on the last letter:
							// for a word at x = 2 with length 5, the cursor at x = 6 stays at 6.
							cursorX = cursorX + 1 == (mSelectedWord.mLen + mSelectedWord.mX) ? cursorX :  cursorX + 1;
						}
						// Keeps the cursor inside the grid before the next write.
						cursorX = cursorX < 0 ? 0 : cursorX;
						cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
	
					}
				} else if (!mSelectedWord.mHorizontal && wpy < mSelectedWord.mLen) {
					int max = mSelectedWord.mLen - (cursorY - mSelectedWord.mY);
					for (int i = 0; i< max && i < chars.length; i++) {
						mCharMatrix[cursorX][cursorY] = chars[i];
						updateKeyCode(mCharMatrix[cursorX][cursorY], cursorX, cursorY);
						recheckWordsAt(cursorX, cursorY);
	
						if (Settings.SCAN_JUMP_OVER_LETTER) {
							boolean changed = false;
							for(int k2 = cursorY; k2 < mSelectedWord.mY + mSelectedWord.mLen; k2++) {
								if (mCharMatrix[cursorX][k2] == 0) {
									cursorY = k2;
									changed = true;
									break;
								}
							}
							if (!changed)
								cursorY = cursorY == (mSelectedWord.mLen + mSelectedWord.mY) ? cursorY :  cursorY + 1;
						} else {
							cursorY = cursorY + 1 == (mSelectedWord.mLen + mSelectedWord.mY) ? cursorY :  cursorY + 1;
						}
	
						cursorY = cursorY < 0 ? 0 : cursorY;
						cursorY = cursorY >= mRows ? mRows - 1 : cursorY;
					}
				}
	
				// Final clamp keeps the cursor within the selected word's span on both axes: x = 7
				// for a word covering x 2..6 becomes 6.
				cursorX = cursorX < mSelectedWord.mX ? mSelectedWord.mX :
					cursorX >= mSelectedWord.mX + mSelectedWord.mLen ? mSelectedWord.mX + mSelectedWord.mLen - 1 :
						cursorX;
				cursorY = cursorY < mSelectedWord.mY ? mSelectedWord.mY :
					cursorY >= mSelectedWord.mY + mSelectedWord.mLen ? mSelectedWord.mY + mSelectedWord.mLen -  1:
						cursorY;
	
	
				if (!wasFinished && mSelectedWord.checkFinished() && Settings.SCAN_VIBRO_ON_CORRECT) {
					Game.mVibrator.vibrate(100);
				}
				percentComplete();
				if (mPercentComplete == 100) {
					scanWordDone();
				}
				// Restarts the soft keyboard's input on the surface view, then highlights the
				// panel entry for the code under the cursor.
				mKeyMngr.restartInput(mGLSurfaceView);
				ensureCursorVisible();
				if (cursorX > -1 && cursorY > -1) {
					mKeyPanel.selectItemByCode(mKeyMatrix[cursorX][cursorY]);
				}
				doDraw = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Rechecks the finished state of the words findWords stores in mFindRet for the cell; the
	 * return value is always false.
	 */
	private boolean recheckWordsAt(int cursorX, int cursorY) {
		findWords(cursorX, cursorY); 
		for (ScanItem w: mFindRet) {
			if (w != null)
				w.checkFinished();
		}
		return false;
	}

	@Override
	public void doLongClick(float x, float y){
		// A long press reveals a word's answer, limited by a help cooldown; while minutes remain,
		// only a dialog with the wait time is shown.
		int left = helpCooldownMinLeft();

		if ( left > 0) {

			Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), String.format(Game.r.getString(R.string.help_cooldown), left), null);

		} else {

			// Converts the press point to a cell using unscaled tile metrics; only the upper bound
			// is clamped.
			int cx = (int) ((x - mShift ) / mTileSize);
			int cy = (int) ((y - mShift ) / mTileSize);
			if (cx >= mColls)
				cx = mColls - 1;
			if (cy >= mRows)
				cy = mRows - 1;

			findWords(cx, cy);

			ScanItem toHelpDisplay = null;
			if (mFindRet[0] != null || mFindRet[1] != null) {
				ScanItem sH = mFindRet[0];
				ScanItem sV = mFindRet[1];
				// The selected word is preferred when it passes through the cell, then the word in
				// mFindRet[0], then mFindRet[1].
				if (mSelectedWord != null && (sH == mSelectedWord || sV == mSelectedWord)) {
					toHelpDisplay = mSelectedWord;
				} else {
					if (sH != null)
						toHelpDisplay = sH;
					else if (sV != null)
						toHelpDisplay = sV;
				}
			}

			if (toHelpDisplay != null) {
				// The answer is written into the word's cells and mKeyLinks is rebuilt from the
				// grid, so the panel gains those codes' letters. The cooldown starts only when a
				// word was revealed.
				toHelpDisplay.setChars(toHelpDisplay.mScanLine.word.toUpperCase().toCharArray());
				updateKeyPanel();
				if (toHelpDisplay.checkFinished()) {
					percentComplete();
					if (Settings.SCAN_VIBRO_ON_CORRECT) {
						Game.mVibrator.vibrate(100);
					}
					if (mPercentComplete == 100) {
						scanWordDone();
					}
				}
				setHelpCooldown();
				doDraw = true;
			}
		}
	}

	@Override
	public void doClick(int x, int y){
		if (mTileMatrix == null)
			return;

		if (Settings.KEYBOARD_TYPE == 0) {
			showKeyboard();
		}
		ScanItem selectWord = mSelectedWord;
		prevCursorX = cursorX;
		prevCursorY = cursorY;

		// Tap coordinates become a cell index using unscaled tile metrics, clamped into the grid.
		cursorX = (x - mShift ) / mTileSize;
		cursorY = (y - mShift ) / mTileSize;
		cursorX = cursorX < 0 ? 0 : cursorX;
		cursorY = cursorY < 0 ? 0 : cursorY;
		cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
		cursorY = cursorY >= mRows ? mRows - 1 : cursorY;

		boolean hor = false;
		boolean ver = false;
		// Arrow ids 1, 2, 4, 6, 8, 10 and 14 count as horizontal and every other id as vertical;
		// these flags break the tie when both a horizontal and a vertical word cross the cell.
		for (Arrow a: mArrowsMatrix[cursorX][cursorY]) {
			switch (a.id) {
			case 1:
			case 2:
			case 4:
			case 6:
			case 8:
			case 10:
			case 14:
				hor = true;
				break;
			default:
				ver = true;
				break;
			}
		}

		findWords(cursorX, cursorY);
		ScanItem sH = mFindRet[0];
		ScanItem sV = mFindRet[1];

		if (mSelectedWord != null)
			mSelectedWord.setSelected(false);
		ScanItem s;
		if (sH != null) {
			s = sH;
		} else {
			s = sV;
		}
		// A tap inside the image block of the found word discards both found words, leaving
		// selection to the repeat-tap rule or the image search below.
		if (s != null && s.mScanLine.iC > 0)
			if (cursorX >= s.mScanLine.iX && cursorX < s.mScanLine.iX + s.mScanLine.iC &&
					cursorY >= s.mScanLine.iY && cursorY < s.mScanLine.iY + s.mScanLine.iR ) {
					sH = null;
					sV = null;
			}


		// A repeated tap on the cursor cell switches a horizontal selection to the vertical word
		// and vice versa; with no crossing word the selection stays. sV holds the result either
		// way.
		if (mSelectedWord != null && prevCursorY == cursorY && prevCursorX == cursorX) {
			if (mSelectedWord.mHorizontal && sV != null)
				sV = sV;
			else if ( !mSelectedWord.mHorizontal && sH != null )
				sV = sH;
			else
				sV = mSelectedWord;

			mSelectedWord = sV;
			mSelectedWord.setSelected(true);

		} else if (mSelectedWord != null && (mSelectedWord == sH || mSelectedWord == sV)) {
			// The tapped cell lies in the already selected word, so the selection is kept.
			mSelectedWord.setSelected(true);
		} else {

			if (sH != null && sV != null) {
				if (hor && !ver && sH != null)
					mSelectedWord = sH;
				else if (!hor && ver && sV != null )
					mSelectedWord = sV;
				else
					mSelectedWord =  mFindRet[0] != null ? mFindRet[0] : mFindRet[1];
			} else {
				mSelectedWord =  sH != null ? sH : sV;
			}
			// Falls back to a word whose image block contains the tapped cell, moving the cursor
			// to that word's start cell.
			if (mSelectedWord == null) {
				for (ScanItem w: mScanWords) {
					if (w.mScanLine.iC > 0)
						if (cursorX >= w.mScanLine.iX && cursorX < w.mScanLine.iX + w.mScanLine.iC &&
								cursorY >= w.mScanLine.iY && cursorY < w.mScanLine.iY + w.mScanLine.iR ) {
								mSelectedWord = w;
								cursorX = w.mX;
								cursorY = w.mY;
								break;
						}
				}
			}
			if ( mSelectedWord == null) {
				cursorX = prevCursorX;
				cursorY = prevCursorY;
				doDraw = true;
				return;
			} else {
				mSelectedWord.setSelected(true);
			}
		}

		// Tapping a word's header cell (mHX, mHY) puts the cursor on its first letter.
		if (mSelectedWord != null )
		if ( cursorX == mSelectedWord.mHX && cursorY == mSelectedWord.mHY) {
				cursorX = mSelectedWord.mX;
				cursorY = mSelectedWord.mY;
		}
		// Highlights the panel entry for the code under the new cursor.
		mKeyPanel.selectItemByCode(mKeyMatrix[cursorX][cursorY]);

		doDraw = true;
	};

	@Override
	public void erase() {
		// Clears every word's letters and every code's letter, resets the start time and saves the
		// grid.
		for (ScanItem w: mScanWords) {
			w.resetChars();
		}
		for(int i=0; i < mKeyLinks.length;i++)
			mKeyLinks[i] = 0;
		mKeyPanel.updateKeyLetters();
		mGrid.start_time = 0;
		Game.mDB.update(mGrid);

		doDraw = true;
	}
	@Override
	public void reloadImages() {
		// Image numbering restarts at 1, as in the constructor, before each word loads its images
		// again.
		mImageNum = 1;
		for (ScanItem w: mScanWords) {
			if (w != null)
				w.loadImages();
		}
	}
	@Override
	public void releaseImages() {
		for (ScanItem w: mScanWords) {
			// Textures are deleted but the mBTexture references are kept, unlike in release.
			mGLSurfaceView.getTextureEngine().deleteTexture(w.mBTexture);
		}
	}
	@Override
	public void deleteImages() {
		for (ScanItem w: mScanWords) {
			File folder = null;
			try {
				// Images are stored as root/base.images/grid id/image name. File.delete removes a
				// directory only when it is empty, so the folder goes once its last image is gone;
				// exceptions are printed and the loop moves to the next word.
				if (w.mScanLine.iName != null && w.mScanLine.iName.length() > 0) {
					String outFile = DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/" + mGrid.mID + "/" + w.mScanLine.iName;
					File file = new File(outFile);
					if (file.exists()) {
						folder = file.getParentFile();
						file.delete();
					}
				}
				folder.delete(); //delete empty directory
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	@Override
	public boolean isReleased() {
		// mTileMatrix becomes null only in release.
		return mTileMatrix == null;
	}

	@Override
	public void release() {

		// With the matrices nulled, doDraw and doClick return early from now on.
		mTileMatrix = null;
		mCharMatrix = null;
		if (mParent != null) {
			mParent.removeObject(mKeyPanel);
		}

		if (Game.mHeadTextTexture != null)
			mGLSurfaceView.getTextureEngine().deleteTexture(Game.mHeadTextTexture);

		// Tooltips attached to the parent are removed along with the grid.
		for (AngleObject o : mParent.mChilds) {
			if (o instanceof ToolTip)
				mParent.removeObject(o);
		}
		// Each word's texture is deleted and its references dropped before the base class releases
		// the rest.
		for (ScanItem w: mScanWords) {
			mGLSurfaceView.getTextureEngine().deleteTexture(w.mBTexture);
			w.mBTexture = null;
			w.dInfo = null;
			w.mScanLine = null;
		}


		super.release();
	}

	/**
	 * Two passes: the first marks each word fixed when its entered letters equal the answer
	 * ignoring case, folding Й to И and Ё to Е on both sides; the second updates each word's fix
	 * matrix only after every flag is set.
	 */
	private void recalcFinishedWords() {
		Iterator<ScanItem> it = mScanWords.iterator();
		while (it.hasNext()) {
			ScanItem w = it.next();
			w.isFixed = w.mScanLine.word.replace('Й', 'И').replace('Ё', 'Е').equalsIgnoreCase(w.getWord().replace('Й', 'И').replace('Ё', 'Е'));
		}

		it = mScanWords.iterator();
		while (it.hasNext()) {
			ScanItem w = it.next();
			w.updateFixMatrix();
		}
	}

}
