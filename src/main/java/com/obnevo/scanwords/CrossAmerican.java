/*
 * Runs an American-style crossword on an OpenGL surface using two matrices indexed [column][row].
 * mTileMatrix holds a cell code: 0 is a letter cell, 1 a header, 2 and 3 their highlighted forms,
 * 5 hidden, and 6 the initial gray. mCharMatrix holds the entered letter, where 0 means empty. The
 * constructor builds one ScanItem per container, places the cursor on the first letter cell and
 * highlights its row. Taps, long presses and key or voice input move the cursor, write letters and
 * recheck the words crossing the edited cell, and each of them sets doDraw. doDraw repaints
 * everything from the two matrices, and release nulls them; doDraw and doClick return early once
 * that has happened.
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

import javax.microedition.khronos.opengles.GL10;

public class CrossAmerican extends BaseScanword {
    /**
     * When true, setTileColor paints code-0 cells that have a positive mTileMatrixFixed entry in
     * their own tint instead of the plain empty color.
     */
    boolean mFixLetters = true;
    /**
     * Scratch buffer that charTextureInt fills with the current glyph's texture region just before
     * that letter is drawn; the same array is reused for every letter on every frame.
     */
    protected int mTextureIV[] = new int[4];

    long totalMSec;
    int countMsec;

// Create Scan Array
    public CrossAmerican(AngleSurfaceView sView, Context cnt, ScanWordGrid sgrid, ScanWordObject o) throws Exception {
        super(sView, cnt, sgrid, o);
        // All three matrices are indexed [x][y], column first, and every loop in this class
        // follows that order.
        mTileMatrix = new int[mColls][mRows];
        mCharMatrix = new char[mColls][mRows];
        mTileMatrixFixed = new int[mColls][mRows];
        for (int x = 0; x < mColls; x++) {
            for (int y = 0; y < mRows; y++) {
                // Every cell starts at code 6, which setTileColor paints mid gray, so any cell
                // whose code is never changed afterwards shows as a gray block.
                mTileMatrix[x][y] = 6;
            }
        }
        long startMs = SystemClock.uptimeMillis();
        // Reset to 1 before the ScanItems load, the same reset reloadImages does before reloading
        // their images.
        mImageNum = 1;
        // idx advances only for non-null containers, so the ScanItem indexes stay consecutive even
        // when records are skipped.
        int idx = 0;
        for (ScanWordContainer s : sgrid.mScanData) {
            if (s != null) {
                try {
                    mScanWords.add(new ScanItem(s, this, idx++));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Rethrowing makes a single bad record abort construction of the whole grid.
                    throw e;
                }
            } else {
                Log.e(Game.TAG, "Invalid container record. ");
                // A null container is skipped; the other words still load.
                continue;
            }
        }
        // The first loaded word starts as the selected word; mScanWords needs at least one entry
        // here.
        mSelectedWord = mScanWords.get(0);
        Game.mHeadTextTexture = new HeadTextTexture(mGLSurfaceView.getTextureEngine(), mScanWords, false);
        Log.d(Game.TAG, "Load Time: " + (SystemClock.uptimeMillis() - startMs));
        percentComplete();
        this.recalcFinishedWords();
        // The percentage stored in the grid record and saved through updateGrid is taken after
        // recalcFinishedWords has set each word's fix flag.
        mGrid.percent = percentComplete();
        Game.mDB.updateGrid(mGrid);
        cursorX = -1;
        cursorY = -1;
        // Row-major scan for the first cell with code 0 or 2. The inner break only leaves the x
        // loop, so the check below is what stops the outer loop.
        for (int y = 0; y < mRows; y++) {
            for (int x = 0; x < mColls; x++) {
                if (mTileMatrix[x][y] == 0 || mTileMatrix[x][y] == 2) {
                    cursorX = x;
                    cursorY = y;
                    break;
                }
            }
            if (cursorX != -1 && cursorY != -1) {
                break;
            }
        }
        // selectHorizontal starts true, so the cursor's row is highlighted first.
        doSelect(selectHorizontal);
        doDraw = true;
    }

    @Override
    public void draw(GL10 gl) {
        doDraw(gl);
    }

    public void doDraw(GL10 gl) {
        // release nulls both matrices, so a frame requested after release draws nothing.
        if (mTileMatrix == null || mCharMatrix == null) {
            return;
        }
        int mScreenWidth = mGLSurfaceView.getWidth();
        int mScreenHeight = mGLSurfaceView.getHeight();
        // The c-prefixed values are screen-space sizes; for example, mTileSize 40 with mScale 1.5
        // gives cTileSize 60 and, for 10 rows, cHeight 600.
        cShift = mShift * mScale;
        cTileSize = mTileSize * mScale;
        cHeight = cTileSize * mRows;
        cWidth = cTileSize * mColls;
        float cPivotX = getPivot().mX * mScale;
        float cPivotY = getPivot().mY * mScale;
        // The flag is cleared before drawing, so a change made while this frame draws sets it
        // again and asks for another frame.
        doDraw = false;
        // The shared tile texture is created lazily on the first frame and then reused by every
        // later frame.
        if (Game.mTileTex == null) {
            Game.mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);
        }
        G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
        if (Settings.INVERSE) {
            gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
        } else {
            gl.glColor4f(1, 1, 1, 1);
        }
        // The background is tiled in 500-pixel squares with one extra tile per axis; a roWidth of
        // 1080 gives canvW 3, which covers 1500 pixels.
        int nw = 500;
        int canvW = AngleSurfaceView.roWidth / nw + 1;
        int canvH = AngleSurfaceView.roHeight / nw + 1;
        for (int y = 0; y < canvH; y++) {
            for (int x = 0; x < canvW; x++) {
                G.draw(gl, bgFone, x * nw, y * nw, nw, nw);
            }
        }
        // The author label is drawn only when the grid's scaled bottom edge lies above the bottom
        // of the view, so it sits in the free space below the grid.
        if (mPosition.mY - mPivot.mY * mScale + h * mScale < mGLSurfaceView.getHeight()) {
            aAuthor.mPosition.mX = mGLSurfaceView.getWidth() - aAuthor.getWidth() - 10;
            aAuthor.mPosition.mY = mGLSurfaceView.getHeight() - 5;
            aAuthor.draw(gl);
        }
        gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
        // The grid backing is split into whole pieces whose size is rounded to an integer; w 1000
        // with bgTileWidth 300 gives cw 3 and ftw (int)(333.33 + 0.5) = 333.
        int cw = w / bgTileWidth;
        int ch = h / bgTileWidth;
        float ftw = (int) (w / (float) cw + 0.5f);
        float fth = (int) (h / (float) ch + 0.5f);
        if (Settings.INVERSE) {
            gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
        } else {
            gl.glColor4f(1, 1, 1, 1);
        }
        // Two 10-pixel shadow strips run along the grid's edge at h*mScale below its top and just
        // above its top.
        G.draw(gl, bgShadowTop, mPosition.mX - cPivotX, h * mScale + mPosition.mY - cPivotY, w * mScale, 10);
        G.draw(gl, bgShadowBot, mPosition.mX - cPivotX, mPosition.mY - cPivotY - 10, w * mScale, 10);

        for (int x = 0; x < cw; x++) {
            for (int y = 0; y < ch; y++) {
                G.draw(gl, bgTile, mPosition.mX - cPivotX + x * mScale * ftw, mPosition.mY - cPivotY + y * mScale * fth,
                        ftw * mScale, fth * mScale);
            }
        }
        float nTileSizeX, nTileSizeY;
        float ny, nx;
        // Detailed mode, used at or above DRAW_MIN_TILE_SIZE: textured cells, rounded header
        // panels and a cursor sprite. Smaller tiles switch to flat cells with drawn grid lines.
        if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
            G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 1);
            for (int y = 0; y < mRows; y++) {
                // The (int) casts snap tile positions to whole pixels so neighbouring tiles meet
                // without seams.
                ny = (int) (cShift + y * cTileSize + mPosition.mY - cPivotY);
                for (int x = 0; x < mColls; x++) {
                    nx = (int) (cShift + x * cTileSize + mPosition.mX - cPivotX);
                    // Cells lying completely off screen are skipped.
                    if (nx + cTileSize < 0 || nx > mScreenWidth || ny + cTileSize < 0 || ny > mScreenHeight) {
                        continue;
                    }
                    // setTileColor returns false for code 5, so those cells are not drawn at all.
                    if (!setTileColor(gl, x, y)) {
                        continue;
                    }
                    // Header cells (codes 1 and 3) are left out here because the next loop draws
                    // each header as one panel over its whole area.
                    if (mTileMatrix[x][y] != 1 && mTileMatrix[x][y] != 3) {
                        G.draw(gl, mTile, nx, ny, cTileSize, cTileSize);
                    }
                }
            }
            // A header spanning more than one cell is built from four half-tile corners and one
            // stretched middle. With mHW 3, mHH 1 and cTileSize 40: chalf is 20, the corners sit
            // at nx and nx+100, and the middle strip starts at nx+20 and is 80 by 40.
            for (ScanItem w : mScanWords) {
                setTileColor(gl, w.mHX, w.mHY);
                ny = (int) (cShift + w.mHY * cTileSize + mPosition.mY - cPivotY);
                nx = (int) (cShift + w.mHX * cTileSize + mPosition.mX - cPivotX);
                if (w.mHW > 1 || w.mHH > 1) {
                    float wsize = w.mHW * cTileSize;
                    float hsize = w.mHH * cTileSize;
                    float chalf = cTileSize / 2;
                    G.draw(gl, mTl_t_l, nx, ny, chalf, chalf);
                    G.draw(gl, mTl_t_r, nx + wsize - chalf, ny, chalf, chalf);
                    G.draw(gl, mTl_b_l, nx, ny + hsize - chalf, chalf, chalf);
                    G.draw(gl, mTl_b_r, nx + wsize - chalf, ny + hsize - chalf, chalf, chalf);
                    // Wider-than-tall headers stretch the middle horizontally between the corners;
                    // otherwise the middle stretches vertically.
                    if (w.mHW > w.mHH) {
                        G.draw(gl, mTl_m_w, nx + chalf, ny, wsize - cTileSize, hsize);
                    } else {
                        G.draw(gl, mTl_m_h, nx, ny + chalf, wsize, hsize - cTileSize);
                    }
                } else {
                    // A one-cell header is drawn as a plain tile in its header color.
                    G.draw(gl, mTile, nx, ny, cTileSize, cTileSize);
                }
            }
        } else {
            G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
            for (int y = 0; y < mRows; y++) {
                ny = cShift + y * cTileSize + (mPosition.mY - cPivotY);
                for (int x = 0; x < mColls; x++) {
                    // In flat mode cells are shifted one pixel right and are not snapped to whole
                    // pixels.
                    nx = cShift + x * cTileSize + mPosition.mX - cPivotX + 1;
                    if (nx + cTileSize < 0 || nx > mScreenWidth || ny + cTileSize < 0 || ny > mScreenHeight) {
                        continue;
                    }
                    if (!setTileColor(gl, x, y)) {
                        continue;
                    }
                    // Flat mode has no cursor sprite, so the cursor cell is marked by inverting
                    // the grid's es color instead.
                    if (x == cursorX && y == cursorY) {
                        gl.glColor4f(1f - mGrid.clr_es_r(), 1f - mGrid.clr_es_g(), 1f - mGrid.clr_es_b(), 1);
                    }
                    G.draw(gl, mLowTile, nx, ny, cTileSize, cTileSize);
                }
            }
            gl.glColor4f(1, 1, 1, 1);
            int[] drawLine;
            if (Settings.INVERSE) {
                drawLine = mLightPixel;
                gl.glColor4f(0.6f, 0.6f, 0.6f, 1);
            } else {
                drawLine = mDarkPixel;
            }
            // Using <= draws mRows+1 horizontal lines and mColls+1 vertical lines, each 2 pixels
            // thick, so the last row and column are closed too.
            for (int y = 0; y <= mRows; y++) {
                ny = cShift + y * cTileSize + (mPosition.mY - cPivotY);
                G.draw(gl, drawLine, mPosition.mX + cShift - cPivotX, ny, cWidth + 1, 2);
            }
            for (int x = 0; x <= mColls; x++) {
                nx = cShift + x * cTileSize + mPosition.mX - cPivotX;
                G.draw(gl, drawLine, nx, cShift + (mPosition.mY - cPivotY), 2, cHeight);
            }
            // Multi-cell headers are redrawn as one tile inset by 2 pixels so the grid lines do
            // not cut through them; one-cell headers were already drawn in the cell loop.
            for (ScanItem w : mScanWords) {
                if (w.mHW > 1 || w.mHH > 1) {
                    setTileColor(gl, w.mHX, w.mHY);
                    ny = cShift + w.mHY * cTileSize + mPosition.mY - cPivotY + 2;
                    nx = cShift + w.mHX * cTileSize + mPosition.mX - cPivotX + 2;
                    float wsize = w.mHW * cTileSize - 2;
                    float hsize = w.mHH * cTileSize - 2;
                    G.draw(gl, mLowTile, nx, ny, wsize, hsize);
                }
            }
        }
        // The cursor sprite is drawn only in detailed mode, tinted with the es color divided by
        // 1.5.
        if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
            gl.glColor4f(mGrid.clr_es_r() / 1.5f, mGrid.clr_es_g() / 1.5f, mGrid.clr_es_b() / 1.5f, 1);
            nx = cShift + cursorX * cTileSize + mPosition.mX - cPivotX;
            ny = cShift + cursorY * cTileSize + mPosition.mY - cPivotY;
            G.draw(gl, mCursor, nx, ny, cTileSize, cTileSize);
        }

// Draw header images
        for (ScanItem s : mScanWords) {
            if (s.mBTexture != null) {
                G.bindTexture(s.mBTexture, gl, GL10.GL_LINEAR);
                gl.glColor4f(1, 1, 1, 1);
                // A header image covers iC by iR cells minus a 3*mScale margin; flat mode instead
                // shifts it 2 pixels right and 1 pixel down and trims 2 pixels.
                nTileSizeX = cTileSize * s.mScanLine.iC - 3 * mScale;
                nTileSizeY = cTileSize * s.mScanLine.iR - 3 * mScale;
                ny = cShift + s.mScanLine.iY * cTileSize + mPosition.mY - cPivotY;
                nx = cShift + s.mScanLine.iX * cTileSize + mPosition.mX - cPivotX;
                if (cTileSize < Settings.DRAW_MIN_TILE_SIZE) {
                    nx += 2;
                    ny += 1;
                    nTileSizeX = cTileSize * s.mScanLine.iC - 2;
                    nTileSizeY = cTileSize * s.mScanLine.iR - 2;
                }
                // The image is drawn only if any part of it overlaps the screen.
                if (nx + nTileSizeX >= 0 && nx <= mScreenWidth && ny + nTileSizeY >= 0 && ny <= mScreenHeight) {
                    G.draw(gl, s.getHeadImage(), nx, ny, nTileSizeX, nTileSizeY);
                }
            }
        }

        // Detailed mode draws each word's region of the shared head text texture; flat mode draws
        // a question-mark sprite from the tile sheet at 40% alpha.
        if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
            G.bindTexture(Game.mHeadTextTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 1);
        } else {
            G.bindTexture(Game.mTileTex, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 0.4f);
        }
        for (ScanItem s : mScanWords) {
            ny = cShift + s.mHY * cTileSize + mPosition.mY - cPivotY + 3 * mScale;
            nx = cShift + s.mHX * cTileSize + mPosition.mX - cPivotX + 3 * mScale;
            if (nx + cTileSize < 0 || nx > mScreenWidth || ny + cTileSize < 0 || ny > mScreenHeight) {
                continue;
            }
            float paddX = 0;
            float paddY = 0;
            // This centres a one-tile box inside a multi-cell header; mHW 3 with cTileSize 40
            // gives paddX 60 - 20 = 40, so the box sits in the middle cell.
            if (s.mHW > 1) {
                paddX = s.mHW * cTileSize / 2 - cTileSize / 2;
            }
            if (s.mHH > 1) {
                paddY = s.mHH * cTileSize / 2 - cTileSize / 2;
            }
            if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
                G.draw(gl, s.mHeadText, paddX + nx, paddY + ny, 55 * mScale, 55 * mScale);
            } else {
                G.draw(gl, mQuestion, paddX + nx, paddY + ny, cTileSize, cTileSize);
            }

        }

        AngleFont font = Game.crossFont;
        // The small font is used whenever the scaled tile size is below the detail threshold, the
        // same test that selects flat mode.
        if (mTileSize * mScale < Settings.DRAW_MIN_TILE_SIZE) {
            font = Game.crossFontSmall;
        }
        G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
        if (Settings.INVERSE) {
            gl.glColor4f(1, 1, 1, 1);
        } else {
            gl.glColor4f(0.0f, 0.06f, 0.4f, 1.0f);
        }
        float nWidth;
        for (int y = 0; y < mRows; y++) {
            char letter;
            // Letters are placed 14*mScale below the cell's top edge.
            ny = (int) (cShift + y * cTileSize + mPosition.mY - cPivotY + 14 * mScale);
            for (int x = 0; x < mColls; x++) {
                letter = mCharMatrix[x][y];
                // A zero char means an empty cell and nothing is drawn; this is what Space and
                // Delete write.
                if (letter != 0) {
                    // Glyph width is scaled to the font height and reduced to 60%; charWidth 32,
                    // mHeight 64 and mScale 1 give 32*64/64*0.6 = 19.2, and the glyph is then
                    // centred in the cell.
                    nWidth = (float) (font.charWidth(letter) * 64) / font.mHeight * mScale * 0.6f;
                    nx = (int) (cShift + x * cTileSize + mPosition.mX - cPivotX + cTileSize / 2 - nWidth / 2);
                    if (nx + cTileSize >= 0 && nx <= mScreenWidth && ny + cTileSize >= 0 && ny <= mScreenHeight) {
                        font.charTextureInt(letter, mTextureIV);
                        G.draw(gl, mTextureIV, nx, ny, nWidth, cTileSize * 0.6f);
                    }
                }
            }
        }
    }

    /**
     * Sets the GL color for a cell by its code and returns false only for code 5, which tells
     * callers to skip the cell. A code with no case here, such as 4, keeps whatever color is
     * current and still returns true.
     */
    private boolean setTileColor(GL10 gl, int x, int y) {
        switch (mTileMatrix[x][y]) {
            case 0:
                if (mFixLetters) {
                    if (mTileMatrixFixed[x][y] > 0) {
                        if (Settings.INVERSE) {
                            gl.glColor4f(0.1f, 0.2f, 0.3f, 1);
                        } else {
                            gl.glColor4f(0.85f, 0.85f, 0.95f, 1);
                        }
                    } else {
                        if (Settings.INVERSE) {
                            gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
                        } else {
                            mGrid.setEmptyColor(gl);
                        }
                    }
                } else {
                    if (Settings.INVERSE) {
                        gl.glColor4f(0.2f, 0.2f, 0.2f, 1);
                    } else {
                        mGrid.setEmptyColor(gl);
                    }
                }
                break;
            case 1:
                mGrid.setHeaderColor(gl);
                break;
            case 2:
                mGrid.setEmptySColor(gl);
                break;
            case 3:
                mGrid.setHeaderSColor(gl);
                break;
            case 5:
                return false;
            case 6:
                gl.glColor4f(0.7f, 0.7f, 0.7f, 1);
                break;
        }
        return true;
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches) {
        return keyPress(event, voiceMatches, -1);
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches, int code) {
        int action = KeyEvent.ACTION_UP;
        String characters = null;
        int keyCode = 0, unicode = 0;
        // Only the first voice match is used, and one that fails word_regexp is consumed by
        // returning true without entering anything.
        if (voiceMatches != null) {
            characters = voiceMatches.get(0);
            if (characters != null && !characters.matches(Game.r.getString(R.string.word_regexp))) {
                return true;
            }
        }
        // A non-null event overrides any voice text with its own characters, key code and unicode
        // value.
        if (event != null) {
            action = event.getAction();
            characters = event.getCharacters();
            keyCode = event.getKeyCode();
            unicode = event.getUnicodeChar();
        }
        switch (code) {
            case -1:
                break;
            case 0:
                Game.Instance.voiceRequest();
                return true;
            case 1:
                keyCode = KeyEvent.KEYCODE_DEL;
                break;
            case 2:
                keyCode = KeyEvent.KEYCODE_SPACE;
                unicode = 32;
                break;
            case 3:
                if (Settings.ON_KEYBOARD_ZOOM) {
                    mParent.setScaleAtViewCenter(mParent.getScale() * 0.9f);
                } else {
                    // 100 is past the end of most grids, so correctCursor clamps it to the last
                    // column or row and then settles on a letter cell.
                    pointCursor(100);
                    ensureCursorVisible();
                }
                doDraw = true;
                return true;
            case 4:
                if (Settings.ON_KEYBOARD_ZOOM) {
                    mParent.setScaleAtViewCenter(mParent.getScale() * 1.1f);
                } else {
                    // Position 0 sends the cursor to the first letter cell of the current row or
                    // column.
                    pointCursor(0);
                    ensureCursorVisible();
                }
                doDraw = true;
                return true;
            // The help dialog does not end handling; the code continues with whatever the event
            // supplied.
            case 63:
                Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap),
                        Game.r.getString(R.string.help_american), null);
                break;
            default:
                // Any other code becomes a one-character string that is entered like typed text.
                characters = new String(new char[]{(char) code});
                break;
        }
        // Only key-up edits the grid; calls without an event keep the ACTION_UP default and go
        // through.
        if (action == KeyEvent.ACTION_DOWN) {
            return false;
        }
        // True when there are no characters; Russian key-code correction only runs in that case.
        boolean noCharacters = characters == null;
        // Enter hides the soft keyboard and returns false, leaving the key unconsumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            mKeyMngr.toggleSoftInput(0, 0);
            keyVisible = false;
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Delete clears the current cell, checks the words through it again, and then steps
            // back to the previous letter cell. If there is none, the cursor stays where it is.
            mCharMatrix[cursorX][cursorY] = 0;
            recheckWordsAt(cursorX, cursorY);
            if (selectHorizontal) {
                for (int x = cursorX - 1; x >= 0; x--) {
                    if (mTileMatrix[x][cursorY] == 0 || mTileMatrix[x][cursorY] == 2) {
                        cursorX = x;
                        break;
                    }
                }
            } else {
                for (int y = cursorY - 1; y >= 0; y--) {
                    if (mTileMatrix[cursorX][y] == 0 || mTileMatrix[cursorX][y] == 2) {
                        cursorY = y;
                        break;
                    }
                }
            }
            ensureCursorVisible();
            doDraw = true;
            return true;
        }
        char[] chars = null;
        // Space produces a single zero char, which empties the current cell and then advances like
        // any letter.
        if (keyCode == KeyEvent.KEYCODE_SPACE) {
            chars = new char[1];
        }
        if (noCharacters && Game.isRu()) {
            chars = keyCodeCorrect(keyCode, chars);
        }
        // With neither a string nor corrected chars, the unicode value is used; if that is also 0,
        // the key is not handled.
        if ((characters == null || characters.length() == 0) && chars == null) {
            if (unicode > 0) {
                chars = new char[]{(char) unicode};
            } else {
                return false;
            }
        }
        if (chars == null) {
            chars = characters.toCharArray();
        }
        // Entries are stored uppercase, so the grid always shows capitals.
        chars = new String(chars).toUpperCase().toCharArray();
        int curX = cursorX;
        int curY = cursorY;
        // The state is taken before writing so the vibration below fires only when this keystroke
        // makes the cell fixed.
        boolean wasFixed = isCheckFixed(curX, curY);
        if (selectHorizontal) {
            // Each char is written and the cursor then advances. Several chars, as from voice,
            // fill consecutive cells; at the end of the line the cursor stays put and the
            // remaining chars overwrite the last cell.
            for (int i = 0; i < chars.length; i++) {
                mCharMatrix[cursorX][cursorY] = chars[i];
                if (Settings.SCAN_JUMP_OVER_LETTER) {
                    int prevX = cursorX;
                    int k;
                    // The search starts at the cell just filled, which is no longer empty, so it
                    // finds the next empty letter cell to the right; with x 2 being typed, x 3
                    // already filled and x 4 empty, the cursor lands on x 4.
                    for (k = cursorX; k < mColls; k++) {
                        if (mCharMatrix[k][cursorY] == 0
                                && (mTileMatrix[k][cursorY] == 0 || mTileMatrix[k][cursorY] == 2)) {
                            cursorX = k;
                            break;
                        }
                    }
                    // If no empty letter cell is ahead, the cursor falls back to the next letter
                    // cell whether it is filled or not.
                    if (prevX == cursorX) {
                        for (k = cursorX + 1; k < mColls; k++) {
                            if (mTileMatrix[k][cursorY] == 0 || mTileMatrix[k][cursorY] == 2) {
                                cursorX = k;
                                break;
                            }
                        }
                    }
                } else {
                    for (int k = cursorX + 1; k < mColls; k++) {
                        if (mTileMatrix[k][cursorY] == 0 || mTileMatrix[k][cursorY] == 2) {
                            cursorX = k;
                            break;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < chars.length; i++) {
                mCharMatrix[cursorX][cursorY] = chars[i];
                if (Settings.SCAN_JUMP_OVER_LETTER) {
                    int prevY = cursorY;
                    int k;
                    for (k = cursorY; k < mRows; k++) {
                        if (mCharMatrix[cursorX][k] == 0
                                && (mTileMatrix[cursorX][k] == 0 || mTileMatrix[cursorX][k] == 2)) {
                            cursorY = k;
                            break;
                        }
                    }
                    if (prevY == cursorY) {
                        for (k = cursorY + 1; k < mRows; k++) {
                            if (mTileMatrix[cursorX][k] == 0 || mTileMatrix[cursorX][k] == 2) {
                                cursorY = k;
                                break;
                            }
                        }
                    }
                } else {
                    for (int k = cursorY + 1; k < mRows; k++) {
                        if (mTileMatrix[cursorX][k] == 0 || mTileMatrix[cursorX][k] == 2) {
                            cursorY = k;
                            break;
                        }
                    }
                }
            }
        }
// Check for correctness word considering Cursor move
        recheckWordsAt(curX, curY);
        // Vibration only happens on the change from not fixed to fixed, and only if
        // SCAN_VIBRO_ON_CORRECT is set.
        if (!wasFixed && isCheckFixed(curX, curY) && Settings.SCAN_VIBRO_ON_CORRECT) {
            Game.mVibrator.vibrate(100);
        }
        // Reaching 100 percent completes the puzzle through scanWordDone.
        if (percentComplete() == 100) {
            scanWordDone();
        }
        mKeyMngr.restartInput(mGLSurfaceView);
        ensureCursorVisible();
        doDraw = true;
        return true;
    }

    /**
     * Clamps the cursor into the grid and, if it is not on code 0, moves it along the current
     * direction to the nearest letter cell, looking forward first and then backward. If the line
     * has none, the cursor stays on the clamped cell.
     */
    private void correctCursor() {
        cursorX = cursorX < 0 ? 0 : cursorX;
        cursorY = cursorY < 0 ? 0 : cursorY;
        cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
        cursorY = cursorY >= mRows ? mRows - 1 : cursorY;
        // Code 2 also enters this branch, but the forward search stops at once on the same cell,
        // so such a cursor does not move.
        if (mTileMatrix[cursorX][cursorY] != 0) {
            if (selectHorizontal) {
                boolean changed = false;
                for (int x = cursorX; x < mColls; x++) {
                    if (mTileMatrix[x][cursorY] == 0 || mTileMatrix[x][cursorY] == 2) {
                        cursorX = x;
                        changed = true;
                        break;
                    }
                }
                if (!changed) {
                    for (int x = cursorX; x >= 0; x--) {
                        if (mTileMatrix[x][cursorY] == 0 || mTileMatrix[x][cursorY] == 2) {
                            cursorX = x;
                            break;
                        }
                    }
                }
            } else {
                boolean changed = false;
                for (int y = cursorY; y < mRows; y++) {
                    if (mTileMatrix[cursorX][y] == 0 || mTileMatrix[cursorX][y] == 2) {
                        cursorY = y;
                        changed = true;
                        break;
                    }
                }
                if (!changed) {
                    for (int y = cursorY; y >= 0; y--) {
                        if (mTileMatrix[cursorX][y] == 0 || mTileMatrix[cursorX][y] == 2) {
                            cursorY = y;
                            break;
                        }
                    }
                }
            }
        }
    }

    // Move cursor to given position with current direction;
    private void pointCursor(int position) {
        if (selectHorizontal) {
            cursorX = position;
        } else {
            cursorY = position;
        }
        correctCursor();
    }

    /**
     * The base findWords fills mFindRet with the words crossing the cell, and each non-null one
     * rechecks its finished state. The parameters shadow the cursor fields, and the result is
     * always false and unused by callers.
     */
    private boolean recheckWordsAt(int cursorX, int cursorY) {
        super.findWords(cursorX, cursorY);
        for (ScanItem w : mFindRet) {
            if (w != null) {
                w.checkFinished();
            }
        }
        return false;
    }

    @Override
    public void doLongClick(float x, float y) {
        int left = helpCooldownMinLeft();
        if (left > 0) {
            Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap),
                    String.format(Game.r.getString(R.string.help_cooldown), left), null);
        } else {
            // The divisor is mTileSize rather than cTileSize, so x and y are expected in unscaled
            // grid units; only the upper bounds are clamped.
            int cx = (int) ((x - mShift) / mTileSize);
            int cy = (int) ((y - mShift) / mTileSize);
            if (cx >= mColls) cx = mColls - 1;
            if (cy >= mRows) cy = mRows - 1;
            super.findWords(cx, cy);
            ScanItem toHelpDisplay = null;
            // The word running in the current direction is preferred; otherwise whichever word was
            // found is used.
            if (mFindRet[0] != null || mFindRet[1] != null) {
                ScanItem sH = mFindRet[0];
                ScanItem sV = mFindRet[1];
                if (selectHorizontal && sH != null) {
                    toHelpDisplay = sH;
                } else if (!selectHorizontal && sV != null) {
                    toHelpDisplay = sV;
                } else if (sH != null) {
                    toHelpDisplay = sH;
                } else if (sV != null) {
                    toHelpDisplay = sV;
                }
            }
            if (toHelpDisplay != null) {
                // The whole answer is written in uppercase, and completion is checked only if that
                // makes the word finished.
                toHelpDisplay.setChars(toHelpDisplay.mScanLine.word.toUpperCase().toCharArray());
                if (toHelpDisplay.checkFinished()) {
                    percentComplete();
                    if (mPercentComplete == 100) {
                        scanWordDone();
                    }
                }
                // The cooldown starts only when a word was actually revealed.
                setHelpCooldown();
                doDraw = true;
            }
        }
    }

    @Override
    public void doClick(int x, int y) {
        if (mTileMatrix == null) {
            return;
        }
        // With KEYBOARD_TYPE 0, every tap brings up the soft keyboard.
        if (Settings.KEYBOARD_TYPE == 0) {
            showKeyboard();
        }
        ScanItem prevWord = mSelectedWord;
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        // Same conversion as doLongClick: unscaled grid units, with the result clamped to the
        // grid.
        cursorX = (x - mShift) / mTileSize;
        cursorY = (y - mShift) / mTileSize;
        cursorX = cursorX < 0 ? 0 : cursorX;
        cursorY = cursorY < 0 ? 0 : cursorY;
        cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
        cursorY = cursorY >= mRows ? mRows - 1 : cursorY;
        ScanItem[] words = findWordsAmerican(cursorX, cursorY);
        // findWordsAmerican matches only header areas, so tapping a header selects its word, with
        // horizontal preferred; tapping any other cell clears the selection.
        mSelectedWord = words != null ? words[0] != null ? words[0] : words[1] : null;
        // Tapping the same cell again flips direction. If the chosen line has no letter cells,
        // doSelect returns false and the other direction is used.
        if (!doSelect((prevCursorY == cursorY && prevCursorX == cursorX) ? !selectHorizontal : selectHorizontal)) {
            doSelect(!selectHorizontal);
        }
        // A tapped header in the same row or column as the previous cursor sends the cursor back
        // to where it was; correctCursor then moves any header position onto a letter cell.
        if ((mTileMatrix[cursorX][cursorY] == 1 || mTileMatrix[cursorX][cursorY] == 3)
                && (prevCursorX == cursorX || prevCursorY == cursorY)) {
            cursorX = prevCursorX;
            cursorY = prevCursorY;
        }
        correctCursor();
        // A tooltip with the word's description appears only for a newly selected word, and only
        // when tiles, sized by the last frame, are smaller than TOOLTIP_SHOW_LEVEL.
        if (mSelectedWord != null && mSelectedWord != prevWord) {
            if (cTileSize < Settings.TOOLTIP_SHOW_LEVEL) {
                mParent.addObject(new ToolTip(Settings.TOOLTIP_DELAY, mSelectedWord.getDescrText(),
                        mGLSurfaceView, mContext));
            }
        }
        doDraw = true;
    }

// Returns the words whose header area covers the given cell, or null if there are none
    protected ScanItem[] findWordsAmerican(int x, int y) {
        // The returned array is the shared mFindRet, with the horizontal word in slot 0 and the
        // vertical one in slot 1, so the next findWords or findWordsAmerican call overwrites it.
        mFindRet[0] = null;
        mFindRet[1] = null;
        for (ScanItem w : mScanWords) {
            if ((x >= w.mHX && x < w.mHX + w.mHW) && (y >= w.mHY && y < w.mHY + w.mHH)) {
                mFindRet[w.mHorizontal ? 0 : 1] = w;
            }
        }
        return mFindRet[0] == null && mFindRet[1] == null ? null : mFindRet;
    }

    /**
     * Current entry direction: true means along the cursor's row, false along its column.
     */
    boolean selectHorizontal = true;

    /**
     * Clears the old highlights (2 back to 0, 3 back to 1), marks the selected word's header area
     * 3, and marks every code-0 cell in the cursor's whole row or column 2. Returns false when
     * that line has no code-0 cell, such as a column holding only headers.
     */
    private boolean doSelect(boolean horizontal) {
        selectHorizontal = horizontal;
        for (int x = 0; x < mColls; x++) {
            for (int y = 0; y < mRows; y++) {
                if (mTileMatrix[x][y] == 2) {
                    mTileMatrix[x][y] = 0;
                } else if (mTileMatrix[x][y] == 3) {
                    mTileMatrix[x][y] = 1;
                }
            }
        }
        if (mSelectedWord != null) {
            for (int x = mSelectedWord.mHX; x < mSelectedWord.mHX + mSelectedWord.mHW; x++) {
                for (int y = mSelectedWord.mHY; y < mSelectedWord.mHY + mSelectedWord.mHH; y++) {
                    mTileMatrix[x][y] = 3;
                }
            }
        }
        boolean selected = false;
        if (selectHorizontal) {
            for (int x = 0; x < mColls; x++) {
                if (mTileMatrix[x][cursorY] == 0) {
                    selected = true;
                    mTileMatrix[x][cursorY] = 2;
                }
            }
        } else {
            for (int y = 0; y < mRows; y++) {
                if (mTileMatrix[cursorX][y] == 0) {
                    selected = true;
                    mTileMatrix[cursorX][y] = 2;
                }
            }
        }
        return selected;
    }

    @Override
    public void erase() {

        for (ScanItem w : mScanWords) {
            w.resetChars();
        }
        mGrid.start_time = 0;
        Game.mDB.update(mGrid);
        doDraw = true;
    }

    @Override
    public void reloadImages() {
        mImageNum = 1;
        for (ScanItem w : mScanWords) {
            if (w != null) {
                w.loadImages();
            }
        }
    }

    @Override
    public void releaseImages() {
        for (ScanItem w : mScanWords) {

            mGLSurfaceView.getTextureEngine().deleteTexture(w.mBTexture);
        }
    }

    @Override
    public void deleteImages() {
        for (ScanItem w : mScanWords) {
            try {
                File d = null;
                if (w.mScanLine.iName != null && w.mScanLine.iName.length() > 0) {
                    String outFile = DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/"
                            + mGrid.mID + "/" + w.mScanLine.iName;
                    File f = new File(outFile);
                    if (f.exists()) {
                        d = f.getParentFile();
                        f.delete();
                    }
                }
                if (d != null) {
                    d.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isReleased() {
        return mTileMatrix == null;
    }

    @Override
    public void release() {
        mTileMatrix = null;
        mCharMatrix = null;
        if (Game.mHeadTextTexture != null) {
            mGLSurfaceView.getTextureEngine().deleteTexture(Game.mHeadTextTexture);
        }
        for (AngleObject o : mParent.mChilds) {
            if (o instanceof ToolTip) {
                mParent.removeObject(o);
            }
        }
        for (ScanItem w : mScanWords) {
            mGLSurfaceView.getTextureEngine().deleteTexture(w.mBTexture);
            w.mBTexture = null;
            w.dInfo = null;
            w.mScanLine = null;
        }
        super.release();
    }

    /**
     * Sets each word's fix flag by comparing the answer with the entered text while ignoring case
     * and treating Й as И and Ё as Е, so an answer with Й counts as solved by an entry with И in
     * that place. All flags are set before any updateFixMatrix call, so each update sees every
     * word's final flag.
     */
    private void recalcFinishedWords() {
        for (ScanItem w : mScanWords) {
            w.isFixed = w.mScanLine.word.replace('Й', 'И').replace('Ё', 'Е').equalsIgnoreCase(w.getWord().replace('Й', 'И').replace('Ё', 'Е'));
        }
        for (ScanItem w : mScanWords) {
            w.updateFixMatrix();
        }
    }
}
