/*
 * Runs one classic crossword grid on an OpenGL surface: it loads the grid's words, draws the board
 * each frame, and turns clicks, keys and voice results into letters in the grid. The constructor
 * sizes column-by-row tile and letter matrices and wraps each grid container in a ScanItem. It
 * selects the first word, marks already solved words, and stores the completion percent. doDraw
 * reads mTileMatrix, mCharMatrix, the cursor and every word's head text to paint the frame.
 * doClick picks the cursor cell and the selected word; keyPress and doLongClick write letters into
 * mCharMatrix and check each word that crosses a changed cell. release nulls the matrices under
 * mSync, which isReleased, doClick and doDraw then treat as the released state.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.angle.AngleBitmapTexture;
import com.angle.AngleFont;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class CrossClassic extends BaseScanword {

    int countMsec;
    private AngleBitmapTexture mBAdvertTexture;
    long totalMSec;
    int mMidSize = 256;
    /**
     * Lock shared by doClick's null check and release, so a click does not start on a board that
     * release is tearing down.
     */
    final Object mSync = new Object();

    /**
     * Reused crop rectangle for GL_TEXTURE_CROP_RECT_OES, ordered x, y, width, height; the
     * negative height flips the cropped region vertically. Each drawing pass overwrites it, so its
     * contents are only valid right after they are set.
     */
    protected int[] mTextureIV = new int[4];
    private CrosswordsPanel mCrossPanel;

    /**
     * Construct new CrossClassic
     *
     * @param sView      reference on AngleSurfaceView
     * @param cnt        reference on Application Context on which construct this object
     * @param sgrid      scanword grid
     * @param wordObject CrossWord object
     */
    public CrossClassic(AngleSurfaceView sView, Context cnt, ScanWordGrid sgrid, ScanWordObject wordObject) throws Exception {
        super(sView, cnt, sgrid, wordObject);

        // All three matrices are indexed [column][row], so a cell is reached as matrix[x][y] with
        // x below mColls and y below mRows.
        mTileMatrix = new int[mColls][mRows];
        mCharMatrix = new char[mColls][mRows];
        mTileMatrixFixed = new int[mColls][mRows];
        for (int x = 0; x < mColls; x++)
            for (int y = 0; y < mRows; y++) {
                // Each cell starts at 6, which doDraw's switch sends to its default branch, so a
                // cell is not drawn until something sets it to 0 or 2.
                mTileMatrix[x][y] = 6;
            }
        long startMillis = SystemClock.uptimeMillis();
        mImageNum = 1;

        // index grows only for non-null containers, so the loaded ScanItems are numbered 0, 1, 2
        // with no gaps even when some records are skipped.
        int index = 0;
        // A null container is skipped; the other words still load.
        for (ScanWordContainer s : sgrid.mScanData) {
            if (s != null) {
                try {
                    mScanWords.add(new ScanItem(s, this, index++));
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception is rethrown after logging, so one bad container makes the
                    // whole constructor fail instead of leaving a partial grid.
                    throw e;
                }
            } else {
                Log.e(Game.TAG, "Invalid container record. ");
                continue;
            }
        }
        // Selects the first loaded word; this needs at least one non-null container, because the
        // list would otherwise be empty.
        mSelectedWord = mScanWords.get(0);
        mSelectedWord.setSelected(true);
        Game.mHeadTextTexture = new HeadTextTexture(mGLSurfaceView.getTextureEngine(),
                mScanWords, true);
        Log.d(Game.TAG, "Load Time: " + (SystemClock.uptimeMillis() - startMillis));
        loadAdvertTexture();

        percentComplete();

        // Marks words already solved from saved letters before the percent is recomputed, so the
        // value written to the database below counts them.
        recalcFinishedWords();
        mGrid.percent = percentComplete();
        Game.mDB.updateGrid(mGrid);

        // Created after the words are loaded, because the panel is given this board and added to
        // the same parent object.
        mCrossPanel = new CrosswordsPanel(mGLSurfaceView, cnt, this);
        mParent.addObject(mCrossPanel);
    }

    private void loadAdvertTexture() {
        // Runs only when the grid reports a positive ax and aw; the texture stays unset when the
        // expected file is absent.
        if (mGrid.ax > 0 && mGrid.aw > 0) {
            // Path is root + base + ".images/<grid id>/<grid id>_ad.jpg", the same folder that
            // deleteImages clears for word images.
            File f = new File(DBUtil.mRootPath + File.separator + DBUtil.mBasePath +
                    ".images/" + mGrid.mID + "/" + mGrid.mID + "_ad.jpg");
            Log.e(Game.TAG, "Load Advert: " + f.exists());
            if (f.exists()) {
                mBAdvertTexture = new AngleBitmapTexture(mGLSurfaceView.getTextureEngine(), f.getAbsolutePath());
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        doDraw(gl);
    }

    public void doDraw(GL10 gl) {
        // The matrices become null after release, so a frame drawn after that paints nothing.
        if (mTileMatrix != null && mCharMatrix != null) {
            int mScreenWidth = mGLSurfaceView.getWidth();
            int mScreenHeight = mGLSurfaceView.getHeight();

            // Scaled sizes for this frame; with mTileSize 64 and mScale 0.5, cTileSize is 32 and a
            // 10-column grid gives cWidth 320.
            cShift = mShift * mScale;
            cTileSize = mScale * mTileSize;
            cHeight = cTileSize * mRows;
            cWidth = cTileSize * mColls;
            float cPivotX = getPivot().mX * mScale;
            float cPivotY = getPivot().mY * mScale;

            // Cleared here; any pass below whose texture has no GPU id yet links it and sets
            // doDraw back to true so another frame is drawn.
            doDraw = false;
            // draw background;
            if (Game.mTileTex == null) {
                Game.mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);
            }

            // An id above -1 means the texture is already uploaded; otherwise it is linked in the
            // else branch and drawn on a later frame.
            if (Game.mTileTex.mHWTextureID > -1) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
                // Nearest filtering keeps tile edges sharp; the letter pass later switches to
                // linear filtering.
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

                if (Settings.INVERSE) {
                    gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
                } else {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                }
                // Background squares are 500 px, and one extra per axis covers the remainder; a
                // 1080-px-wide surface gives 1080 / 500 + 1 = 3 columns covering 1500 px.
                int bgWidth = 500;
                int canvW = AngleSurfaceView.roWidth / bgWidth + 1;
                int canvH = AngleSurfaceView.roHeight / bgWidth + 1;
                // Crops a 500 by 500 region at x 512, y 500 of the tiles texture, with the
                // negative height flipping it vertically.
                mTextureIV[0] = 512;
                mTextureIV[1] = 500;
                mTextureIV[2] = bgWidth;
                mTextureIV[3] = -bgWidth;
                ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
                for (int y = 0; y < canvH; y++) {
                    for (int x = 0; x < canvW; x++) {

                        ((GL11Ext) gl).glDrawTexfOES(x * bgWidth, y * bgWidth, 0, bgWidth, bgWidth);
                    }
                }
                // The author label is drawn only when mPosition.mY - mPivot.mY * mScale + h *
                // mScale is below the surface height. It is then placed 10 px left of the right
                // edge at surface height minus 5.
                if (mPosition.mY - (mPivot.mY * mScale) + h * mScale < mGLSurfaceView.getHeight()) {
                    aAuthor.mPosition.mX = mGLSurfaceView.getWidth() - aAuthor.getWidth() - 10;
                    aAuthor.mPosition.mY = mGLSurfaceView.getHeight() - 5;
                    aAuthor.draw(gl);
                }
            } else {
                Game.mTileTex.linkToGL(gl);
                doDraw = true;
            }
            // done draw background

            if (Game.mTileTex.mHWTextureID > -1) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);

                gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

                // One crop is used for every cell: offset mMipOffset, size mMipLevel. Cells differ
                // only in the colour set before each draw.
                mTextureIV[0] = mMipOffset;
                mTextureIV[1] = mMipLevel;
                mTextureIV[2] = mMipLevel;
                mTextureIV[3] = -mMipLevel;
                ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

                int nx = 0;
                int ny = 0;

                for (int y = 0; y < mRows; y++) {
                    // glDrawTexfOES takes window coordinates with y growing upward, so screen row
                    // y shows matrix row mRows - y - 1. With roHeight 800, cTileSize 32, mRows 10,
                    // cShift 0 and mPosition.mY equal to cPivotY, y = 9 (matrix row 0) gives ny =
                    // 288 + 800 - 32 - 320 = 736.
                    ny = (int) (cShift + (y * cTileSize) +
                            AngleSurfaceView.roHeight - ((mPosition.mY - cPivotY) + cTileSize) - (mRows * cTileSize));

                    for (int x = 0; x < mColls; x++) {
                        nx = (int) (cShift + (x * cTileSize) + mPosition.mX - cPivotX);
                        // Skips cells that lie entirely outside the surface, so large zoomed grids
                        // draw only visible tiles.
                        if (nx + cTileSize < 0 ||
                                nx > mScreenWidth ||
                                ny + cTileSize < 0 ||
                                ny > mScreenHeight) {
                            continue;
                        }
                        // Value 0 is a letter cell, tinted when mTileMatrixFixed marks it and
                        // darkened in INVERSE mode; value 2 uses the grid's second empty colour;
                        // any other value is not drawn.
                        switch (mTileMatrix[x][mRows - y - 1]) {
                            case 0:
                                if (Settings.SCAN_FIX_CORRECT_LETTER) {
                                    if (mTileMatrixFixed[x][mRows - y - 1] > 0) {
                                        if (Settings.INVERSE) {
                                            gl.glColor4f(0.1f, 0.2f, 0.3f, 1.0f);
                                        } else {
                                            gl.glColor4f(0.85f, 0.85f, 0.95f, 1.0f);
                                        }
                                    } else {
                                        if (Settings.INVERSE) {
                                            gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
                                        } else {
                                            mGrid.setEmptyColor(gl);
                                        }
                                    }
                                } else  if (Settings.INVERSE) {
                                    gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
                                } else {
                                    mGrid.setEmptyColor(gl);
                                }
                                break;
                            case 2:
                                mGrid.setEmptySColor(gl);
                                break;
                            default:
                                // This continue applies to the enclosing column loop, so the
                                // glDrawTexfOES call below is skipped for that cell.
                                continue;
                        }
                        ((GL11Ext) gl).glDrawTexfOES(nx, ny, 0, cTileSize, cTileSize);
                    }
                }
            } else {
                Game.mTileTex.linkToGL(gl);
                doDraw = true;
            }

            // The cursor uses the grid's empty-cell colour darkened by dividing each channel by
            // 1.5, so 0.9 becomes 0.6.
            gl.glColor4f(mGrid.clr_es_r() / 1.5f, mGrid.clr_es_g() / 1.5f,
                    mGrid.clr_es_b() / 1.5f, 1.0f);

            // Cursor and head-text positions are computed top-down from mPosition, unlike the
            // flipped rows above, and are passed to G.draw as they are.
            float nx = cShift + (cursorX * cTileSize) + mPosition.mX - cPivotX;
            float ny = cShift + (cursorY * cTileSize) + mPosition.mY - cPivotY;
            G.draw(gl, mCursor, nx, ny, cTileSize, cTileSize);

            G.bindTexture(Game.mHeadTextTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            for (ScanItem s : mScanWords) {
                // Each head text is inset 3 * mScale into its cell and drawn as a 55 * mScale
                // square; labels whose cell is off screen are skipped.
                ny = cShift + (s.mY * cTileSize) + mPosition.mY - cPivotY + (3 * mScale);
                nx = cShift + (s.mX * cTileSize) + mPosition.mX - cPivotX + (3 * mScale);
                if (nx + cTileSize < 0 || nx > mScreenWidth) {
                    continue;
                }
                if (ny + cTileSize < 0 || ny > mScreenHeight) {
                    continue;
                }
                G.draw(gl, s.mHeadText, nx, ny, mScale * 55f, mScale * 55f);
            }

            // draw letter on tiles.
            AngleFont f = mScale * mTileSize < Settings.DRAW_MIN_TILE_SIZE
                    ? Game.crossFontSmall : Game.crossFont;
            // f is crossFontSmall when the scaled tile is below Settings.DRAW_MIN_TILE_SIZE.
            // Linear filtering smooths the glyphs, unlike the nearest-filtered tiles.
            if (f.mTexture.mHWTextureID > -1) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, f.mTexture.mHWTextureID);

                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
                gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
                if (Settings.INVERSE) {
                    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
                } else {
                    gl.glColor4f(0f, 0.06f, 0.4f, 1.0f);
                }
                for (int y = 0; y < mRows; y++) {
                    // Same flipped row position as the tile pass, with cHeight standing for mRows
                    // * cTileSize, raised by 14 * mScale so the glyph sits inside its cell.
                    int ny1 = (int) (cShift + (y * cTileSize) +
                            AngleSurfaceView.roHeight - ((mPosition.mY - cPivotY) + cTileSize) - cHeight + (mScale * 14f));

                    for (int x = 0; x < mColls; x++) {
                        char letter = mCharMatrix[x][mRows - y - 1];
                        // A zero char means the cell is empty; both erase and the space key store
                        // zero.
                        if (letter == 0) {
                            continue;
                        }
                        // Glyph width is scaled to a 64-px font height, then by mScale and 0.6.
                        // charWidth 30, mHeight 64 and mScale 1 give 18; with cTileSize 64 the
                        // glyph starts 32 - 9 = 23 px into the cell.
                        float nWidth = (float) (f.charWidth(letter) * 64) / f.mHeight * mScale * 0.6f;
                        nx = (int) (cShift + (x * cTileSize) + mPosition.mX - cPivotX +
                                (cTileSize / 2f) - (nWidth / 2f));

                        if (nx + cTileSize < 0 ||
                                nx > mScreenWidth ||
                                ny1 + cTileSize < 0 ||
                                ny1 > mScreenHeight) {
                            continue;
                        }
                        // Writes this glyph's crop rectangle into the shared mTextureIV, which the
                        // next line hands to GL before drawing.
                        f.charTextureInt(letter, mTextureIV);
                        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
                        ((GL11Ext) gl).glDrawTexfOES(nx, ny1, 0, nWidth, cTileSize * 0.6f);
                    }
                }
            } else {
                // Both fonts are linked because either one may be picked on the next frame,
                // depending on zoom.
                Game.crossFont.mTexture.linkToGL(gl);
                Game.crossFontSmall.mTexture.linkToGL(gl);
                doDraw = true;
            }
        }

    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches) {
        // -1 marks the absence of an on-screen key, so only the hardware event and the voice
        // results are used.
        return keyPress(event, voiceMatches, -1);
    }

    /**
     * Handle pressed key and set cursor
     *
     * @param event        key event, may be null
     * @param voiceMatches voice recognition results, may be null
     * @param virtualKey   code of the on-screen key, or -1
     * @return true, if it was handled
     */
    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches, int virtualKey) {
        String characters = null;
        // A null event counts as ACTION_UP with zero codes, so voice and on-screen input reach the
        // processing branch, which runs only for events other than ACTION_DOWN.
        int action = (event == null) ? KeyEvent.ACTION_UP : event.getAction();
        int keyCode = (event == null) ? 0 : event.getKeyCode();
        int scanCode = (event == null) ? 0 : event.getScanCode();
        int unicode = (event == null) ? 0 : event.getUnicodeChar();
        int flags = (event == null) ? 0 : event.getFlags();

        // voice check:
        if (voiceMatches != null) {
            // Picks the voice result that equals the selected word's answer ignoring case. Failing
            // that, it takes the first result of the same length, and otherwise the first result.
            if (mSelectedWord != null) {
                for (String s : voiceMatches) {
                    if (s.equalsIgnoreCase(mSelectedWord.mScanLine.word)) {
                        characters = s;
                        break;
                    }
                }
                if (characters == null) {
                    for (String s : voiceMatches) {
                        if (s.length() == mSelectedWord.mScanLine.word.length()) {
                            characters = s;
                            break;
                        }
                    }
                }
            }
            if (characters == null) {
                characters = voiceMatches.get(0);
            }
            // A candidate that fails the word_regexp pattern is reported as handled and nothing is
            // entered.
            if (characters != null && !characters.matches(Game.r.getString(R.string.word_regexp))) {
                return true;
            }
        }

        if (event != null) {
            // This replaces any voice choice with the event's character string; for an ordinary
            // single key press Android returns null here, so the unicode char is used further
            // down.
            characters = event.getCharacters();
        }

        // On-screen codes: 0 asks for voice input, 1 acts as delete, 2 as space, 3 and 4 zoom out
        // or in (or move the cursor with pointCursor), and 63 shows help. Any other code is taken
        // as the character itself, so 65 enters 'A'.
        if (virtualKey != -1) {
            switch (virtualKey) {
                case 0: // voice recognition
                    Game.Instance.voiceRequest();
                    return true;
                case 2:
                    keyCode = KeyEvent.KEYCODE_SPACE;
                    unicode = 32;
                    break;
                case 1:
                    keyCode = KeyEvent.KEYCODE_DEL;
                    break;
                default:
                    characters = new String(new char[]{(char) virtualKey});
                    break;
                case 4:
                    if (Settings.ON_KEYBOARD_ZOOM) {
                        // Zooms by 10% per press around the view centre; when ON_KEYBOARD_ZOOM is
                        // off, the key instead moves the cursor through pointCursor(0) and keeps
                        // it on screen.
                        mParent.setScaleAtViewCenter(mParent.getScale() * 1.1f);
                    } else if ((mSelectedWord != null)) {
                        mSelectedWord.pointCursor(0);
                        ensureCursorVisible();
                        doDraw = true;
                    }
                    return true;
                case 3:
                    if (Settings.ON_KEYBOARD_ZOOM) {
                        mParent.setScaleAtViewCenter(mParent.getScale() * 0.9f);
                    } else if ((mSelectedWord != null)) {
                        mSelectedWord.pointCursor(100);
                        ensureCursorVisible();
                        doDraw = true;
                    }
                    return true;
                case 63:
                    Game.Instance.showDialog(101,
                            Game.r.getString(R.string.help_cap),
                            Game.r.getString(R.string.help_scanwords),
                            null);
                    // After the help dialog, the code goes on to the normal handling below instead
                    // of returning.
                    break;
            }
        }

        // Text is applied on key release; a key-down event is reported as unhandled in the final
        // else.
        if (action != KeyEvent.ACTION_DOWN) {
            if (Settings.DEBUG_SHOW_KEYCHAR && event != null) {
                Toast.makeText(mContext, "Symbol: '" + characters + "' , Code: " + keyCode + " , ScanCode: " + scanCode + " , Flags: " + flags,
                        Toast.LENGTH_SHORT).show();
            }
            // Recorded before any fallback fills in characters, so only a key with no character
            // string goes through keyCodeCorrect below.
            boolean noCharacters = characters == null;
            char[] all = null;

            // Enter only hides or shows the soft keyboard and is reported as unhandled.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                mKeyMngr.toggleSoftInput(0, 0);
                keyVisible = false;
                return false;
            }

            if (mSelectedWord == null) {
                return false;
            }

            boolean handled = false;
            // Cursor offset inside the selected word, measured along its direction; 0 means the
            // cursor is on the word's first cell.
            int wpx = cursorX - mSelectedWord.mX;
            int wpy = cursorY - mSelectedWord.mY;
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                // A locked correct letter is never erased. The cursor moves back to the nearest
                // unlocked cell at or before it within the word, stays put if there is none, and
                // handled stays false.
                if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY)) {
                    if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED) {
                        Game.mVibrator.vibrate(100);
                    }
                    int cx = cursorX;
                    int cy = cursorY;
                    if (mSelectedWord.mHorizontal) {
                        while (cx >= mSelectedWord.mX) {
                            if (!isCheckFixed(cx, cursorY)) {
                                cursorX = cx;
                                break;
                            }
                            cx--;
                        }
                    } else {
                        while (cy >= mSelectedWord.mY) {
                            if (!isCheckFixed(cursorX, cy)) {
                                cursorY = cy;
                                break;
                            }
                            cy--;
                        }
                    }
                } else {
                    mCharMatrix[cursorX][cursorY] = 0;
                    // Every word through the erased cell is checked again, as on entry.
                    recheckWordsAt(cursorX, cursorY);
                    // After erasing, the cursor steps back one cell unless it is already on the
                    // word's first cell.
                    if (mSelectedWord.mHorizontal) {
                        cursorX = wpx > 0 ? cursorX - 1 : cursorX;
                    } else {
                        cursorY = wpy > 0 ? cursorY - 1 : cursorY;
                    }
                    ensureCursorVisible();
                    mSelectedWord.checkFinished();
                    handled = true;
                }
                doDraw = true;
            } else {
                if (keyCode == KeyEvent.KEYCODE_SPACE) {
                    // A one-element char array holds zero, so a space writes an empty cell and
                    // clears the letter.
                    all = new char[1];
                }
                // With no character string and a Russian locale, keyCodeCorrect receives keyCode
                // and the current array, and its result replaces all.
                if (noCharacters && Game.isRu()) {
                    all = keyCodeCorrect(keyCode, all);
                }
                // Falls back to the event's unicode char; with nothing usable the key is reported
                // as unhandled.
                if ((characters == null || characters.length() == 0) && all == null) {
                    if (unicode > 0) {
                        all = new char[]{(char) unicode};
                    } else {
                        return false;
                    }
                }

                boolean wasFinished = false;
                if (all == null) {
                    all = characters.toCharArray();
                }

                all = new String(all).toUpperCase().toCharArray();

                // Taken before any change, so the check further down acts only when this key newly
                // completes the word.
                wasFinished = mSelectedWord.checkFinished();
                // A string that match accepts, such as a voice result, fills all mLen cells from
                // the word's start. all is then emptied, so the per-letter loop below writes
                // nothing.
                if (mSelectedWord.match(all)) {
                    for (int i = 0; i < mSelectedWord.mLen; i++) {
                        if (mSelectedWord.mHorizontal) {
                            mCharMatrix[mSelectedWord.mX + i][mSelectedWord.mY] =
                                    all[i];
                        } else {
                            mCharMatrix[mSelectedWord.mX][mSelectedWord.mY + i] =
                                    all[i];
                        }
                    }
                    mSelectedWord.pointCursor(100);
                    all = new char[0];
                }
                if (mSelectedWord.mHorizontal && (wpx < mSelectedWord.mLen)) {
                    // Limits input to the cells left up to the word's end; a word at mX 2 with
                    // mLen 5 and the cursor at 4 takes at most 3 characters.
                    int max = mSelectedWord.mLen - (cursorX - mSelectedWord.mX);

                    for (int i = 0; (i < max) && (i < all.length); i++) {
                        if (Settings.SCAN_FIX_CORRECT_LETTER) {
                            // A locked cell keeps its letter and triggers the optional vibration;
                            // the cursor moves on only if the typed char equals the locked one,
                            // and the rest of the step is skipped.
                            if (isCheckFixed(cursorX, cursorY)) {
                                if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED) {
                                    Game.mVibrator.vibrate(100);
                                }
                                if (mCharMatrix[cursorX][cursorY] == all[i]) {
                                    cursorX += (cursorX == mSelectedWord.mLen + mSelectedWord.mX) ? 0 : 1;
                                }
                                continue;
                            }
                            mCharMatrix[cursorX][cursorY] = all[i];
                        } else {
                            mCharMatrix[cursorX][cursorY] = all[i];
                        }
                        // Every word through the changed cell is checked, so a crossing word can
                        // complete from this letter as well.
                        recheckWordsAt(cursorX, cursorY);
                        if (!Settings.SCAN_JUMP_OVER_LETTER) {
                            // Steps one cell but stops on the word's last cell; at mX 2 and mLen
                            // 5, cursor 6 gives 6 + 1 == 7 and stays.
                            cursorX += (cursorX + 1 == mSelectedWord.mLen + mSelectedWord.mX) ? 0 : 1;
                        } else {
                            // Jump mode moves to the first empty cell from the cursor to the
                            // word's end, so after a space the cursor stays on the cell it just
                            // cleared. With no empty cell, it skips a run of locked cells ahead or
                            // otherwise steps one.
                            boolean changed = false;
                            for (int k = cursorX; k < mSelectedWord.mX + mSelectedWord.mLen; k++) {
                                if ((mCharMatrix[k][cursorY]) == 0) {
                                    cursorX = k;
                                    changed = true;
                                    break;
                                }
                            }
                            if (!changed) {
                                if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX + 1, cursorY)) {
                                    for (int k = cursorX + 1; k < mSelectedWord.mX + mSelectedWord.mLen; k++) {
                                        if ((mCharMatrix[k][cursorY] == 0) || !isCheckFixed(k, cursorY)) {
                                            cursorX = k;
                                            break;
                                        }
                                    }
                                } else {
                                    cursorX += (cursorX == mSelectedWord.mLen + mSelectedWord.mX) ? 0 : 1;
                                }
                            }


                        }
                        // Keeps the cursor inside the grid after the jump search; the word bounds
                        // are applied after the loop.
                        cursorX = cursorX < 0 ? 0 : cursorX;
                        cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
                    }
                } else if (!mSelectedWord.mHorizontal &&
                        wpy < mSelectedWord.mLen) {
                    // Vertical words follow the horizontal branch with rows in place of columns.
                    int max = mSelectedWord.mLen - (cursorY - mSelectedWord.mY);
                    for (int i = 0; (i < max) && (i < all.length); i++) {
                        if (Settings.SCAN_FIX_CORRECT_LETTER) {
                            if (isCheckFixed(cursorX, cursorY)) {
                                if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED) {
                                    Game.mVibrator.vibrate(100);
                                }
                                if (mCharMatrix[cursorX][cursorY] == all[i]) {
                                    cursorY += (cursorY == mSelectedWord.mLen + mSelectedWord.mY) ? 0 : 1;
                                }
                                continue;
                            }
                            mCharMatrix[cursorX][cursorY] = all[i];
                        } else {
                            mCharMatrix[cursorX][cursorY] = all[i];
                        }
                        recheckWordsAt(cursorX, cursorY);
                        if (!Settings.SCAN_JUMP_OVER_LETTER) {
                            cursorY += (cursorY + 1 == mSelectedWord.mLen + mSelectedWord.mY) ? 0 : 1;
                        } else {
                            boolean changed = false;
                            for (int k = cursorY; k < mSelectedWord.mY + mSelectedWord.mLen; k++) {
                                if ((mCharMatrix[cursorX][k]) == 0) {
                                    cursorY = k;
                                    changed = true;
                                    break;
                                }
                            }
                            if (!changed) {
                                if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY + 1)) {
                                    for (int k = cursorY + 1; k < mSelectedWord.mY + mSelectedWord.mLen; k++) {
                                        if ((mCharMatrix[cursorX][k] == 0) || !isCheckFixed(cursorX, k)) {
                                            cursorY = k;
                                            break;
                                        }
                                    }
                                } else {
                                    cursorY += (cursorY == mSelectedWord.mLen + mSelectedWord.mY) ? 0 : 1;
                                }
                            }
                        }
                        cursorY = cursorY < 0 ? 0 : cursorY;
                        cursorY = cursorY >= mRows ? mRows - 1 : cursorY;
                    }
                }
                // Clamps the cursor to the selected word's span on both axes; at mX 2 and mLen 5,
                // cursorX is limited to 2 through 6.
                cursorX = cursorX < mSelectedWord.mX ? mSelectedWord.mX :
                        (cursorX >= (mSelectedWord.mX + mSelectedWord.mLen) ? mSelectedWord.mX + mSelectedWord.mLen - 1 :
                                cursorX);
                cursorY = cursorY < mSelectedWord.mY ? mSelectedWord.mY :
                        (cursorY >= (mSelectedWord.mY + mSelectedWord.mLen) ? mSelectedWord.mY + mSelectedWord.mLen - 1 :
                                cursorY);
                // When this entry completes the word, the panel string is recoloured, the percent
                // recomputed, and a 100 percent result ends the scanword.
                if (!wasFinished && mSelectedWord.checkFinished()) {
                    mCrossPanel.colorString();

                    doDraw = true;
                    percentComplete();
                    if (Settings.SCAN_VIBRO_ON_CORRECT) {
                        Game.mVibrator.vibrate(100);
                    }
                    if (mPercentComplete == 100) {
                        scanWordDone();
                    }
                }
                // Input is restarted on the surface view after every handled entry.
                mKeyMngr.restartInput(mGLSurfaceView);
                ensureCursorVisible();
                doDraw = true;
                handled = true;
            }
            return handled;
        } else {
            return false;
        }
    }

    /**
     * findWords fills mFindRet with the words through the cell, and each non-null one gets
     * checkFinished. The result is always false and callers ignore it.
     */
    private boolean recheckWordsAt(int cursorX, int cursorY) {
        findWords(cursorX, cursorY);
        for (ScanItem w : mFindRet) {
            if (w != null) {
                w.checkFinished();
            }
        }
        return false;
    }

    /**
     * Fill in the word under the long click as help
     *
     * @param x x coordinate of click
     * @param y y coordinate of click
     */
    @Override
    public void doLongClick(float x, float y) {
        // ensure help cooldown done:
        int left = helpCooldownMinLeft();
        // helpCooldownMinLeft gives the waiting time left; while it is positive only the cooldown
        // dialog is shown.
        if (left > 0) {
            Game.Instance.showDialog(101,
                    Game.r.getString(R.string.help_cap),
                    String.format(Game.r.getString(R.string.help_cooldown), left),
                    null);
        } else {
            // Converts the touch to a cell with mShift and the unscaled mTileSize, then clamps the
            // upper bound to the last column and row.
            int cx = (int) ((x - mShift) / mTileSize);
            int cy = (int) ((y - mShift) / mTileSize);
            cx = cx >= mColls ? mColls - 1 : cx;
            cy = cy >= mRows ? mRows - 1 : cy;
            ScanItem sH, sV, toHelpDisplay = null;
            findWords(cx, cy);
            if ((mFindRet[0] != null) || (mFindRet[1] != null)) {
                sH = mFindRet[0];
                sV = mFindRet[1];
                // The selected word wins if it crosses the cell; otherwise the horizontal word
                // (mFindRet[0]) comes before the vertical one.
                if (mSelectedWord != null &&
                        (sH == mSelectedWord || sV == mSelectedWord)) {
                    toHelpDisplay = mSelectedWord;
                } else {
                    if (sH != null) {
                        toHelpDisplay = sH;
                    } else if (sV != null) {
                        toHelpDisplay = sV;
                    }
                }
            }
            if (toHelpDisplay != null) {
                // Fills the whole word with its upper-cased answer, replacing what the player
                // typed.
                toHelpDisplay.setChars(toHelpDisplay.mScanLine.word.toUpperCase().toCharArray());
                if (toHelpDisplay.checkFinished()) {
                    percentComplete();
                    if (Settings.SCAN_VIBRO_ON_CORRECT) {
                        Game.mVibrator.vibrate(100);
                    }
                    if (mPercentComplete == 100) {
                        scanWordDone();
                    }
                }
                // The cooldown restarts whenever a word was filled, whether or not checkFinished
                // then reports it finished.
                setHelpCooldown();
                doDraw = true;
            }
        }
    }

    /**
     * Move cursor to the clicked cell and select a word there
     *
     * @param x x coordinate of click
     * @param y y coordinate of click
     */
    @Override
    public void doClick(int x, int y) {
        // Only the null check is locked; the rest of the click runs outside mSync.
        synchronized (mSync) {
            if (mTileMatrix == null) {
                return;
            }
        }
        if (Settings.KEYBOARD_TYPE == 0) {
            showKeyboard();
        }

        ScanItem sH, sV, prevWord = mSelectedWord;
        boolean hor = false;
        boolean ver = false;
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        // Integer division maps the touch to a cell, and the four clamps keep it between 0 and the
        // last column or row.
        cursorX = (x - mShift) / mTileSize;
        cursorY = (y - mShift) / mTileSize;
        cursorX = cursorX < 0 ? 0 : cursorX;
        cursorY = cursorY < 0 ? 0 : cursorY;
        cursorX = cursorX >= mColls ? mColls - 1 : cursorX;
        cursorY = cursorY >= mRows ? mRows - 1 : cursorY;

        findWords(cursorX, cursorY);
        sH = mFindRet[0];
        sV = mFindRet[1];

        if (mSelectedWord != null) {
            mSelectedWord.setSelected(false);
        }
        // A second click on the same cell switches between the horizontal and vertical word there,
        // when the other one exists.
        if (mSelectedWord != null &&
                prevCursorY == cursorY &&
                prevCursorX == cursorX) {
            if (mSelectedWord.mHorizontal && (sV != null)) {
                mSelectedWord = sV;
            } else if (!mSelectedWord.mHorizontal && (sH != null)) {
                mSelectedWord = sH;
            }
            mSelectedWord.setSelected(true);
        } else if (mSelectedWord != null && (mSelectedWord == sH || mSelectedWord == sV)) {
            mSelectedWord.setSelected(true);
        } else {
            // hor and ver are both false here, so the last branch runs and the horizontal word is
            // chosen when both exist.
            if ((sH != null) && (sV != null)) {
                if (hor && !ver) {
                    if (sH != null) {
                        mSelectedWord = sH;
                    }
                } else if (!hor && ver) {
                    if (sV != null) {
                        mSelectedWord = sV;
                    }
                } else {
                    mSelectedWord = mFindRet[0] != null ? mFindRet[0] : mFindRet[1];
                }
            } else {
                sH = sH != null ? sH : sV;
                mSelectedWord = sH;
            }

            if (mSelectedWord == null) {
                // Select the word whose picture area contains the cursor.
                for (ScanItem w : mScanWords) {
                    // Cells outside any word pick a word whose picture area covers them, with both
                    // bounds inclusive (iX 3 and iC 2 cover columns 3 to 5). There is no break, so
                    // the last matching word wins and the cursor moves to its start.
                    if (w.mScanLine.iC > 0 && (cursorX >= w.mScanLine.iX &&
                            cursorX <= (w.mScanLine.iX + w.mScanLine.iC)) &&
                            cursorY >= w.mScanLine.iY &&
                            cursorY <= (w.mScanLine.iY + w.mScanLine.iR)) {
                        mSelectedWord = w;
                        cursorX = w.mX;
                        cursorY = w.mY;
                    }
                }
            }
            if (mSelectedWord == null) {
                return;
            }
            mSelectedWord.setSelected(true);
        }

        // A click on the word's mHX, mHY cell moves the cursor to the word's first cell at mX, mY.
        if (mSelectedWord != null && cursorX == mSelectedWord.mHX &&
                cursorY == mSelectedWord.mHY) {
            cursorX = mSelectedWord.mX;
            cursorY = mSelectedWord.mY;
        }

        // The description tooltip appears only when the selection moved to another word.
        if (mSelectedWord != prevWord) {
            mParent.addObject(
                    new ToolTip(
                            Settings.TOOLTIP_DELAY,
                            mSelectedWord.getDescrText(),
                            mGLSurfaceView, mContext));
        }
        doDraw = true;
    }

    /**
     * Erase current Crosswords information.
     */
    @Override
    public void erase() {
        // Clears every word's letters and resets the grid's start_time before saving the grid.
        for (ScanItem w : mScanWords) {
            w.resetChars();
        }
        mGrid.start_time = 0;
        Game.mDB.update(mGrid);
        doDraw = true;
    }

    @Override
    public void reloadImages() {
        // Set back to 1 as in the constructor before each word reloads its images.
        mImageNum = 1;
        for (ScanItem w : mScanWords) {
            w.loadImages();
        }
        loadAdvertTexture();
    }

    @Override
    public void releaseImages() {
        // Frees GPU textures but keeps the references, unlike release, which also nulls each
        // word's texture.
        mGLSurfaceView.getTextureEngine().deleteTexture(mBAdvertTexture);
        for (ScanItem w : mScanWords) {
            mGLSurfaceView.getTextureEngine().deleteTexture(w.mBTexture);
        }
    }

    /**
     * Delete all images for this grid from file system.
     */
    @Override
    public void deleteImages() {
        for (ScanItem w : mScanWords) {
            File folder = null;
            try {
                // Only words with a non-empty image name have a file; folder is set only when that
                // file existed.
                if (w.mScanLine.iName != null && w.mScanLine.iName.length() > 0) {
                    String outFile =
                            DBUtil.mRootPath + File.separator + DBUtil.mBasePath +
                                    ".images/" + mGrid.mID + "/" + w.mScanLine.iName;
                    File file = new File(outFile);
                    if (file.exists()) {
                        folder = file.getParentFile();
                        file.delete();
                    }
                }
                if (folder != null) {
                    // The folder delete succeeds only once it is empty, so the shared image folder
                    // goes away after its last file is removed.
                    folder.delete();
                }
            } catch (Exception e) {
                // A failure is logged and the loop goes on with the next word.
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isReleased() {
        // release nulls mTileMatrix, so this flag becomes true once release has run.
        return mTileMatrix == null;
    }

    @Override
    public void release() {
        synchronized (mSync) {
            // Nulling the matrices first stops doDraw and doClick from using the board while its
            // resources are freed.
            mTileMatrix = null;
            mCharMatrix = null;
            if (mParent != null) {
                mParent.removeObject(mCrossPanel);
            }
            mGLSurfaceView.getTextureEngine().deleteTexture(mBAdvertTexture);
            if (Game.mHeadTextTexture != null) {
                mGLSurfaceView.getTextureEngine().deleteTexture(Game.mHeadTextTexture);
            }
            // Removes every tooltip that doClick added to the parent.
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
                w.mArrow = null;
            }
        }
        // Runs outside the lock, after this class's textures and word references are cleared.
        super.release();
    }

    private void recalcFinishedWords() {
        Iterator<ScanItem> iter = mScanWords.iterator();
        ScanItem w;
        while (iter.hasNext()) {
            w = iter.next();
            // A word counts as solved when its typed letters equal the answer ignoring case, with
            // 'Й' read as 'И' and 'Ё' as 'Е', so "ЁЖ" matches "ЕЖ".
            w.isFixed = w.mScanLine.word.replace('Й', 'И').replace('Ё', 'Е').
                    equalsIgnoreCase(w.getWord().replace('Й', 'И').replace('Ё', 'Е'));
        }
        // A second pass runs so that every isFixed flag is set before any word calls
        // updateFixMatrix.
        iter = mScanWords.iterator();
        while (iter.hasNext()) {
            w = iter.next();
            w.updateFixMatrix();
        }
    }
}
