/*
 * Shows one scanword grid on a GL surface and lets the player pan, pinch-zoom, fling and tap its
 * cells. Touch handling in onTouchEvent sets the shared view state (dx, dy, scale, pivot). step
 * advances inertia, scripted moves and zooms, the long-press hint timer and periodic saves. draw
 * clamps that state with testBorders, copies it into the BaseScanword and renders the grid with a
 * title above it. The grid's screen left is dx - pivot.mX * scale, so dx/dy hold the screen
 * position of the pivot, which is kept in grid pixels. Dragging far past a horizontal edge asks
 * the UI to load the previous or next playable grid from the database.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.R;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Implements IPressButton so the floating keyboard and voice buttons report presses to
 * itemPressed, using the ids 0 and 1 given when they are built.
 */
class ScanWordObject extends ScreenObject implements IPressButton {
    private SButton mKeyboardButton;
    private SButton mVoiceButton;
    private AngleSurfaceView mGLSurfaceView;
    /**
     * True from a finger going down until ACTION_UP; inertia in step only runs while it is false.
     */
    private boolean isScrolling;
    private boolean isScaling;
    /**
     * Set once testBorders has requested another grid, so further overdrag does not queue more
     * reloads; loadScan clears it.
     */
    private boolean loadingNext;
    /**
     * Offset from the touch point to the grid's screen left/top, so a drag keeps the grabbed spot
     * under the finger.
     */
    private float mDiffX;
    private float mDiffY;
    /**
     * Fling velocity in pixels per frame, applied and decayed in step.
     */
    private float mScrollSpeedX;
    private float mScrollSpeedY;
    private BaseScanword mScan;
    /**
     * Scale at the start of a pinch; the pinch sets scale to this times current finger distance
     * over mStartDistance.
     */
    private float mBaseScale;
    private double mStartDistance;
    /**
     * Time of ACTION_DOWN, used on release to decide whether the gesture was a fling.
     */
    private long mSavedTime;

    private Context mContext;

    public ScanWordObject(AngleSurfaceView surface, Context cnt) {
        mGLSurfaceView = surface;
        mContext = cnt;
        width = mGLSurfaceView.getWidth();
        height = mGLSurfaceView.getHeight();

        aName = new AngleString(Game.headerFont30, Game.r.getString(R.string.naming), 0, 0, 0);
        aName.setScale(0.7f);
        aName.doDraw = false;
        aName.color(1f, 1f, 1f, 0.9f);
        mKeyboardButton = new SButton(mGLSurfaceView, mContext, "", 8, 0, this);
        mVoiceButton = new SButton(mGLSurfaceView, mContext, "", 15, 1, this);
    }

    @Override
    public void added() {
        doDraw = true;
        super.added();
    }

    /**
     * draw runs its whole clamp-and-render step under this lock; it is public so other code can
     * take the same lock.
     */
    public final Object sync = new Object();

    /**
     * Saves and releases the current grid, then resets the view. minScale goes back to 0 so
     * testBorders recomputes the fit scale for the next grid's size. Does nothing when no grid is
     * loaded.
     */
    public void cleanField() {
        if (mScan != null) {

            mScan.save();
            mScan.release();

            minScale = 0;
            setScale(1);

            dx = dy = 0;
            pivot.mX = 0;
            pivot.mY = 0;
        }
    }

    /**
     * A null grid is ignored and the current one stays loaded.
     */
    public void reLoadScan(ScanWordGrid scanWord) {
        if (scanWord != null) {
            cleanField();
            loadScan(scanWord);
            doDraw = true;
        }
    }

    /**
     * Returns 0 when no grid or no grid data is loaded.
     */
    public int getScanId() {
        int ret = 0;
        if (mScan != null && mScan.mGrid != null)
            ret = mScan.mGrid.mID;
        return ret;
    }

    public String getScanName() {
        return mScan.mGrid.mName;
    }

    /**
     * Builds the grid object for the data. A null result shows an error dialog and clears the
     * record. An exception instead deletes the record and sends the UI back to the browser. Both
     * paths return before the title is built.
     */
    public void loadScan(ScanWordGrid g) {
        try {
            mScan = BaseScanword.createScanword(g, mGLSurfaceView, mContext, this);
            if (mScan == null) {
                Game.Instance.showDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.err_grid_error), JustScanwords.GameAction.DeleteScanword);
                if (g != null)
                    Game.mDB.clearScanWord(g);
                return;
            }
            // A new grid starts still, with no fling left over from the old one and overdrag
            // loading allowed again.
            mScrollSpeedX = mScrollSpeedY = 0;
            loadingNext = false;
            if (mScan instanceof CrossKeyword) {
                Game.a.showAdLater(3);
                Game.a.hideAdLater(13);
            } else
                Game.a.showAdLater(5);
            Game.mShowFullScreen++;
        } catch (Exception e) {
            Game.Instance.showDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.err_grid_error), JustScanwords.GameAction.None);
            if (g != null)
                Game.mDB.deleteScanWord(g);
            e.printStackTrace();
            Log.e(Game.TAG, e.getMessage(), e);
            Game.mScanUI.setAction(JustScanwords.GameAction.LoadBrowser);
            return;
        }
        // The title holds the name on one line and the completion percent on the next; draw
        // rebuilds it when the percent changes.
        percent = mScan.percentComplete();
        aName.set(g.mName + "\n" + Game.r.getString(R.string.scan_ready_for) + " " + percent + "%.");
    }

    /**
     * Screen position of the pivot point, not of the grid's corner.
     */
    public float dx = 0;
    public float dy = 0;
    private float scale = 1;
    /**
     * Zero means not yet computed; testBorders then sets it to the scale that fits the grid in the
     * view.
     */
    private float minScale = 0;
    private AngleVector pivot = new AngleVector();

    /**
     * -1 means no zoom animation is running.
     */
    private float goToScale = -1;
    private float scaleSpeed = 0;
    private float goToX = -1;
    private float goToY = -1;
    private float speedX = 0;
    private float speedY = 0;
    /**
     * Frames left in a scripted move on each axis; step adds speedX/speedY once per frame while
     * these are above zero.
     */
    private float m_step_x = 0;
    private float m_step_y = 0;

    /**
     * Takes the wanted screen left/top of the grid and stores it as the pivot's screen position.
     * NaN becomes 0. Example: pivot.mX 100, scale 2, x 10 gives dx 210, and getScreenX returns 210
     * - 200 = 10.
     */
    public void setPosition(float x, float y) {
        if (Float.isNaN(x))
            x = 0;
        if (Float.isNaN(y))
            y = 0;
        dx = pivot.mX * scale + x;
        dy = pivot.mY * scale + y;
        doDraw = true;
    }

    /**
     * Values outside 0.1..20, or NaN, are replaced by 1 rather than clamped, so 25 gives 1, not
     * 20.
     */
    public void setScale(float s) {
        if (Float.isNaN(s) || s < 0.1 || s > 20)
            s = 1.0f;
        scale = s;
        doDraw = true;
    }

    /**
     * Putting the pivot at the view centre first makes the zoom keep the centre point still.
     */
    public void setScaleAtViewCenter(float s) {
        setPivot(mGLSurfaceView.getWidth() / 2, mGLSurfaceView.getHeight() / 2);
        setScale(s);
        doDraw = true;
    }

    private boolean isEvent = false;

    @SuppressWarnings("unused")
    public void setGoToPosition(float x, float y, float speed) {
        goToX = pivot.mX * scale + x;
        goToY = pivot.mY * scale + y;
        speedX = (goToX - dx) / speed;
        speedY = (goToY - dy) / speed;
        doDraw = true;
    }

    /**
     * Relative move spread over steps frames. Example: tx 100, steps 10 gives 10 px a frame for 10
     * frames. An axis with zero distance gets no frames. A fractional count runs ceil(steps)
     * frames, since the counter drops by 1 while above 0.
     */
    public void move(float tx, float ty, float steps) {
        goToX = dx + tx;
        goToY = dy + ty;
        speedX = (tx != 0) ? tx / steps : 0;
        speedY = (ty != 0) ? ty / steps : 0;
        m_step_x = (tx != 0) ? steps : 0;
        m_step_y = (ty != 0) ? steps : 0;
        doDraw = true;
    }

    /**
     * Absolute target in dx/dy terms; a zero coordinate leaves that axis alone, and both zero does
     * nothing. Example: dx 50, tx 150, steps 4 gives 25 px a frame.
     */
    public void moveTo(float tx, float ty, float steps) {
        if (tx == 0 && ty == 0)
            return;
        goToX = tx;
        goToY = ty;
        speedX = (tx != 0) ? (goToX - dx) / steps : 0;
        speedY = (ty != 0) ? (goToY - dy) / steps : 0;
        m_step_x = (tx != 0) ? steps : 0;
        m_step_y = (ty != 0) ? steps : 0;
        doDraw = true;
    }

    /**
     * speed is a frame count. Example: scale 1, target 2, speed 10 gives +0.1 a frame. step
     * reverses the sign on overshoot and stops within 0.01.
     */
    public void setGoToScale(float s, float speed) {
        goToScale = s;
        scaleSpeed = (goToScale - scale) / speed;
        doDraw = true;
    }

    /**
     * Screen x to grid pixels. Example: screen left 40, scale 2, ex 140 gives 50.
     */
    public float toGridX(float ex) {
        return (ex - getScreenX()) / scale;
    }

    public float toGridY(float ey) {
        return (ey - getScreenY()) / scale;
    }

    public float getScreenX() {
        return (dx - pivot.mX * scale);
    }

    public float getScreenY() {
        return (dy - pivot.mY * scale);
    }

    /**
     * Reads the grid's own position, pivot and scale, which draw copies in each frame, so it
     * reflects the last drawn frame.
     */
    public float getRealScreenY() {
        return mScan.mPosition.mY - mScan.mPivot.mY * mScan.getScale();
    }

    /**
     * Moves the pivot to the grid point under screen (x, y) without moving the grid. The old
     * screen corner is taken first and restored through setPosition, so later scale changes zoom
     * around that point.
     */
    public void setPivot(float x, float y) {
        float ox = getScreenX();
        float oy = getScreenY();

        pivot.mX = toGridX(x);
        pivot.mY = toGridY(y);
        if (Float.isNaN(pivot.mX))
            pivot.mX = 0;
        if (Float.isNaN(pivot.mY))
            pivot.mY = 0;
        setPosition(ox, oy);
        doDraw = true;
    }

    @Override
    public boolean hasDraw() {
        // Keeps frames coming while a flag is set, a touch gesture is active, the grid wants a
        // redraw, or a child needs drawing.
        return (doDraw || isEvent || mScan.shouldDraw() || super.hasDraw());
    }

    @Override
    public void step(float secondsElapsed) {
        long msec = System.currentTimeMillis();
        // Fling inertia shrinks 6% a frame and stops under 0.2 px. Example: 10 px a frame takes 64
        // frames to fade.
        if (Settings.USE_INERTION_SCROLL && !isScrolling && (Math.abs(mScrollSpeedX) > 0.2f || Math.abs(mScrollSpeedY) > 0.2f)) {
            mScrollSpeedX *= 0.94f;
            mScrollSpeedY *= 0.94f;
            dx += mScrollSpeedX;
            dy += mScrollSpeedY;
            doDraw = true;
        }

        // Long-press hint. mLastLongClick is the press start and is cleared by release, a pinch,
        // or moving more than 50 px. After 2 s a progress bar shows (elapsed - 2000) / 3000 as a
        // percent, so 3.5 s shows 50%. At 5 s the long click fires once at the press point.
        if (Settings.ENABLE_HELP) {
            if (mLastLongClick != 0 && mScan != null) {
                final long delay = 5 * 1000;
                if ((msec - mLastLongClick) > 2 * 1000) {
                    if (!ToolWait.mInstance.isVisible())
                        ToolWait.show();
                    int percent = (int) (((3 * 1000) - (delay - (msec - mLastLongClick))) / (3f * 1000f) * 100f);
                    ToolWait.setPercent(percent, Game.r.getString(R.string.hint));
                }
                if (mLastLongClick != 0 && (msec - mLastLongClick > delay)) {
                    mLastLongClick = 0;
                    float x = (int) ((mClickPosition.mX - getScreenX()) / scale);
                    float y = (int) ((mClickPosition.mY - getScreenY()) / scale);
                    // Bounds are strict, so a press on the grid's first row or column, or outside
                    // the grid, is ignored.
                    if (x > 0 && x < mScan.w && y > 0 && y < mScan.h) {
                        mScan.doLongClick(x, y);
                    }
                }
                doDraw = true;
            } else if (ToolWait.mInstance.isVisible() && ToolWait.mInstance.percent != 0) {
                mLastLongClick = 0;
                ToolWait.hide();
                doDraw = true;
            }
        }

        // Autosave every five minutes; lastSave starts at construction time.
        if (mScan != null && (msec - lastSave) > 5 * 60 * 1000) {
            lastSave = msec;
            mScan.save();
        }

        // Countdown in frames, not milliseconds, set to 1000 by doClick; at zero both floating
        // buttons are removed.
        if (removeOnscreenKey > 0) {
            removeOnscreenKey--;
            if (removeOnscreenKey == 0) {
                removeObject(mKeyboardButton);
                removeObject(mVoiceButton);
            }
        }

        // A zoom animation takes priority over a scripted move, and both pause while a finger is
        // moving the grid.
        if (goToScale != -1 && !isEvent) {
            if ((goToScale < scale && scaleSpeed > 0) || (goToScale > scale && scaleSpeed < 0))
                scaleSpeed = -scaleSpeed;
            setScale(scale + scaleSpeed);
            if (Math.abs(scale - goToScale) <= 0.01f)
                goToScale = -1;
            doDraw = true;
        } else {
            if ((m_step_x > 0 || m_step_y > 0) && !isEvent) {
                if (m_step_x > 0) {
                    dx += speedX;
                    m_step_x -= 1;
                }
                if (m_step_y > 0) {
                    dy += speedY;
                    m_step_y -= 1;
                }
                doDraw = true;
            }
        }

        super.step(secondsElapsed);
    }

    /**
     * Keeps the grid inside the view and triggers loading of a neighbour grid on a large
     * horizontal overdrag.
     */
    private void testBorders() {
        // The fit scale is the smaller of the two view/grid ratios, with a floor of 0.1. Example:
        // view 480x800, grid 600x600 gives 0.8 and 1.33, so 0.8.
        if (minScale == 0) {
            float mScaleH = (float) mGLSurfaceView.getWidth() / mScan.w;
            float mScaleV = (float) mGLSurfaceView.getHeight() / mScan.h;
            if (!(mScaleH < mScaleV)) {
                mScaleH = mScaleV;
            }
            minScale = mScaleH;
            if (minScale < 0.1f)
                minScale = 0.1f;
        }
        if (scale < minScale) {
            setScale(minScale);
        }

        float bgWidth = mScan.w * scale;
        float bgHeight = mScan.h * scale;

        // Vertical limits: the top edge stays at or above the centred place of a grid shorter
        // than the view, and at or above the view's top for a taller one. The bottom limit is
        // looser, so ensureCursorVisible can lift the cursor row above the on-screen keyboard.
        float minY = ((float) mGLSurfaceView.getHeight() / 2f) - (bgHeight / 2f);
        if (minY < 0)
            minY = 0;
        float maxY = ((float) mGLSurfaceView.getHeight() / 2f) - (bgHeight / 2f);
        if (maxY > mGLSurfaceView.getHeight())
            maxY = mGLSurfaceView.getHeight();

        // A grid narrower than the view is pinned centred: both limits resolve to (W - bw) / 2. A
        // wider grid must keep its left edge at or left of 0 and its right edge at or right of W.
        float minX = ((float) mGLSurfaceView.getWidth() / 2f) - (bgWidth / 2f);
        if (minX < 0)
            minX = 0;
        float maxX = ((float) mGLSurfaceView.getWidth() / 2f) + (bgWidth / 2f);
        if (maxX > mGLSurfaceView.getWidth())
            maxX = mGLSurfaceView.getWidth();

        float nY = getScreenY();
        float nX = getScreenX();

        if (nY > minY) {
            nY = minY;
        } else if (nY + bgHeight < maxY) {
            nY = maxY - bgHeight;
        }

        // setPosition places the grid from the finger's absolute position, so this gap is how far
        // the finger went past the edge. Beyond 85% of roWidth the previous id is requested,
        // counting down past fake or blocked records until a playable one or a null lookup. The
        // grid stays clamped while it loads.
        if (nX > minX) {
            if (!loadingNext) {
                if (nX - minX > AngleSurfaceView.roWidth * 0.85f && getParent() != null) {
                    int toLoadId = JustScanwords.mCurrentScanwordId - 1;
                    ScanWordGrid next = Game.mDB.getScanWord(toLoadId);
                    while (next != null && (next.isFake() || next.isBlocked())) {
                        next = Game.mDB.getScanWord(--toLoadId);
                    }
                    if (next != null && !next.isFake() && !next.isBlocked()) {
                        loadingNext = true;
                        Game.mScanUI.showWait = true;
                        JustScanwords.mCurrentScanwordId = toLoadId;
                        Game.mScanUI.setAction(JustScanwords.GameAction.ReLoadScanWord);
                    }
                }
            }
            nX = minX;
        } else if (nX + bgWidth < maxX) {
            if (!loadingNext) {
                if (maxX - bgWidth - nX > AngleSurfaceView.roWidth * 0.85f && getParent() != null) {
                    int toLoadId = JustScanwords.mCurrentScanwordId + 1;
                    ScanWordGrid next = Game.mDB.getScanWord(toLoadId);
                    while (next != null && (next.isFake() || next.isBlocked())) {
                        next = Game.mDB.getScanWord(++toLoadId);
                    }
                    if (next != null && !next.isFake() && !next.isBlocked()) {
                        loadingNext = true;
                        Game.mScanUI.showWait = true;
                        JustScanwords.mCurrentScanwordId = toLoadId;
                        Game.mScanUI.setAction(JustScanwords.GameAction.ReLoadScanWord);
                    }
                }
            }
            nX = maxX - bgWidth;
        }
        // Writes back only when the rounded position changed, converting the corner back to the
        // pivot's screen position.
        if ((int) (0.5f + nX) != (int) (getScreenX() + 0.5f) || (int) (0.5f + nY) != (int) (getScreenY() + 0.5f)) {
            dx = pivot.mX * scale + nX;
            dy = pivot.mY * scale + nY;
        }
    }

    private AngleString aName;

    /**
     * Key names with default values. load and save address them by index, so the order scale,
     * pivot x, pivot y, pos x, pos y must match both.
     */
    public List<Object[]> loadKeys() {
        List<Object[]> ret = new ArrayList<Object[]>();
        ret.add(new Object[]{"scale", 0f});
        ret.add(new Object[]{"pivot_x", 0f});
        ret.add(new Object[]{"pivot_y", 0f});
        ret.add(new Object[]{"pos_x", 0f});
        ret.add(new Object[]{"pos_y", 0f});
        return ret;
    }

    /**
     * Expects Float values in loadKeys order. A stored scale of 0 passes through setScale and
     * becomes 1.
     */
    public void load(List<Object[]> values) {
        setScale((Float) values.get(0)[1]);
        pivot.mX = (Float) values.get(1)[1];
        pivot.mY = (Float) values.get(2)[1];
        dx = (Float) values.get(3)[1];
        dy = (Float) values.get(4)[1];
        doDraw = true;
    }

    /**
     * Returns null when no live grid is loaded; otherwise the grid itself is saved as well.
     */
    public List<Object[]> save() {
        List<Object[]> ret = null;
        if (mScan != null && !mScan.isReleased()) {
            ret = loadKeys();
            ret.get(0)[1] = scale;
            ret.get(1)[1] = pivot.mX;
            ret.get(2)[1] = pivot.mY;
            ret.get(3)[1] = dx;
            ret.get(4)[1] = dy;
            mScan.save();
        }
        return ret;
    }

    @Override
    public void draw(GL10 gl) {
        // Skips the frame when the object is dying or no grid is loaded.
        if (mDie || mScan == null)
            return;
        synchronized (sync) {
            // Clamping must come before the state is copied into the grid, or one frame would draw
            // out of bounds.
            testBorders();
            mScan.mPosition.set(dx, dy);
            mScan.setScale(scale);
            mScan.setPivot(pivot.mX, pivot.mY);

            // With keyboard type 3 the floating keyboard button follows the cursor. The voice
            // button sits to its right with a 2 px gap, or at the cursor when the keyboard button
            // is absent.
            if (Settings.KEYBOARD_TYPE == 3) {
                if (mKeyboardButton.getParent() != null) {
                    mKeyboardButton.x = mScan.getCursorScreenPos().mX;
                    mKeyboardButton.y = mScan.getCursorScreenPos().mY;
                }
            }
            if (Settings.USE_VOICE) {
                if (mVoiceButton.getParent() != null) {
                    mVoiceButton.x = mScan.getCursorScreenPos().mX;
                    mVoiceButton.y = mScan.getCursorScreenPos().mY;
                    if (mKeyboardButton.getParent() != null) {
                        mVoiceButton.x += mKeyboardButton.getWidth() + 2;
                    }
                }
            }
            mScan.draw(gl);
            // The title is drawn only when the grid's top is below the view's top, leaving room
            // above it.
            if (getScreenY() > 0) {

                float sy = 0;
                if (mScan instanceof CrossKeyword) {
                    sy = ((CrossKeyword) mScan).mKeyPanel.getHeight();
                }
                if (mScan instanceof CrossClassic) {
                    sy = 25;
                }

                aName.mPosition.mX = 2;
                // The title sits just above the grid but no lower than about one line (height over
                // line count, minus 4) plus sy from the top. sy is the key panel height for
                // CrossKeyword and 25 for CrossClassic.
                aName.mPosition.mY = getRealScreenY() - aName.getHeight();
                if (aName.mPosition.mY > aName.getHeight() / aName.linesCount() - 4 + sy)
                    aName.mPosition.mY = aName.getHeight() / aName.linesCount() - 4 + sy;

                if (mScan.mPercentComplete != percent) {
                    percent = mScan.mPercentComplete;
                    aName.set(mScan.mGrid.mName + "\n" + Game.r.getString(R.string.scan_ready_for) + " " + percent + "%.");
                }
                aName.draw(gl);
            }
            super.draw(gl);
        }
        // Cleared after each frame, so only new changes request the next one.
        doDraw = false;
    }

    /**
     * Time of the last touch down/up, for the one-second double-tap window.
     */
    private long mLastClick = 0;
    /**
     * Start of the current press, or 0 when no long press is pending.
     */
    private long mLastLongClick = 0;
    private AngleVector mClickPosition = new AngleVector();

    private int mClickCounts = 0;

    /**
     * Converts the event to truncated grid pixels. Returns false outside the grid, including its
     * first row and column, so the caller treats it as an empty tap.
     */
    public boolean doClick(MotionEvent event) {
        boolean ret = true;
        if (mScan != null && !mScan.isReleased()) {
            int x = (int) ((event.getX() - getScreenX()) / scale);
            int y = (int) ((event.getY() - getScreenY()) / scale);
            if (x > 0 && x < mScan.w && y > 0 && y < mScan.h) {

                // A press already used by the long-press hint, or cancelled by moving, is not also
                // taken as a cell tap.
                if (mLastLongClick == 0)
                    return false;
                mScan.doClick(x, y);
                doDraw = true;
                // When the soft keyboard is hidden, the floating keyboard button appears at the
                // cursor and disappears after 1000 frames via step.
                if (Settings.KEYBOARD_TYPE == 3) {
                    if (!keyboardVisible()) {
                        mKeyboardButton.x = mScan.getCursorScreenPos().mX;
                        mKeyboardButton.y = mScan.getCursorScreenPos().mY;
                        if (mKeyboardButton.mParent == null) {
                            addObject(mKeyboardButton);
                            mKeyboardButton.mBaseScale = AngleSurfaceView.rScale;
                        }
                        removeOnscreenKey = 1000;
                    }
                }
                // The voice button is shown only when the voice option is on, the keyboard is
                // hidden, and the hardware keyboard option is off.
                if (Settings.USE_VOICE && !keyboardVisible() && !Settings.USE_KEYBOARD) {
                    mVoiceButton.x = mScan.getCursorScreenPos().mX;
                    mVoiceButton.y = mScan.getCursorScreenPos().mY;
                    if (mKeyboardButton.getParent() != null) {
                        mVoiceButton.x += mKeyboardButton.getWidth() + 2;
                    }
                    if (mVoiceButton.mParent == null) {
                        addObject(mVoiceButton);
                        mVoiceButton.mBaseScale = AngleSurfaceView.rScale;
                    }
                    removeOnscreenKey = 1000;
                }

                return ret;
            }
            ret = false;
        } else
            ret = false;
        return ret;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (mScan != null)
            return mScan.keyPress(event, null);
        return super.keyPressed(event);
    }

    public float getScale() {
        return scale;
    }

    public int getScanWidth() {
        return mScan.w;
    }

    int normIdx;

    float[] mNormBufferX = new float[5];
    float[] mNormBufferY = new float[5];

    private float mscale = 1;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Children, such as the floating buttons, see the event first; the grid handles it only if
        // they did not.
        if (!super.onTouchEvent(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                // Lifting the second finger is handled like a new press, so the remaining finger
                // becomes the drag anchor. isScaling stays set, so that release will not fling.
                case MotionEvent.ACTION_POINTER_2_UP:
                case MotionEvent.ACTION_DOWN:
                    isScrolling = true;
                    mScrollSpeedX = mScrollSpeedY = 0;
                    mLastLongClick = System.currentTimeMillis();
                    for (int i = 0; i < mNormBufferX.length; i++) {
                        mNormBufferX[i] = mNormBufferY[i] = 0;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isScaling = false;
                        mSavedTime = System.currentTimeMillis();
                        mscale = scale;

                        mClickPosition.mX = event.getX();
                        mClickPosition.mY = event.getY();
                    }
                    mDiffX = event.getX() - getScreenX();
                    mDiffY = event.getY() - getScreenY();
                    // A new press more than a second after the last starts a fresh tap count.
                    if (System.currentTimeMillis() - mLastClick > 1000) {
                        mLastClick = System.currentTimeMillis();
                        mClickCounts = 0;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    for (int i = 0; i < mNormBufferX.length; i++) {
                        mNormBufferX[i] = mNormBufferY[i] = 0;
                    }

                    int clickT = (int) (System.currentTimeMillis() - mLastClick);
                    // A tap means the scale did not change and the finger ended within 20 px of
                    // the press point. A second tap within a second that misses the grid toggles
                    // the submenu; any missed tap hides the keyboard.
                    if (mscale == scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                        if (clickT < 1000)
                            mClickCounts++;
                        else
                            mClickCounts = 0;
                        if (!doClick(event)) {
                            if (mClickCounts == 2) {
                                Game.mScanUI.setAction(JustScanwords.GameAction.ToggleSubMenu);
                                mClickCounts = 0;
                            }
                            if (mScan != null)
                                mScan.hideKeyboard();
                        }
                    }
                    mLastClick = System.currentTimeMillis();
                    mLastLongClick = 0;
                    isScrolling = false;
                    // A release within 500 ms of the press flings at 20 times pixels-per-ms.
                    // Example: 100 px in 250 ms gives 8 px a frame.
                    if (!isScaling) {
                        int ml = (int) (System.currentTimeMillis() - mSavedTime);
                        if (ml < 500) {
                            float distx = (event.getX() - mClickPosition.mX);
                            float disty = (event.getY() - mClickPosition.mY);
                            mScrollSpeedX = (distx / (float) ml) * 20.0f;
                            mScrollSpeedY = (disty / (float) ml) * 20.0f;
                        }
                    }
                    isEvent = false;
                    break;
                // First finger lifted: the drag continues with the second finger as the anchor.
                case MotionEvent.ACTION_POINTER_1_UP:
                    for (int i = 0; i < mNormBufferX.length; i++) {
                        mNormBufferX[i] = mNormBufferY[i] = 0;
                    }
                    mDiffX = event.getX(1) - getScreenX();
                    mDiffY = event.getY(1) - getScreenY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Five-sample ring buffer of the first finger, averaged to smooth jitter. Zero
                    // marks an empty slot, because the buffer is zeroed on press and release. If
                    // every slot is zero, nx/ny become NaN, which setPosition turns into 0 and
                    // setScale into 1.
                    mNormBufferX[normIdx] = event.getX(0);
                    mNormBufferY[normIdx] = event.getY(0);

                    normIdx++;
                    if (normIdx == mNormBufferY.length)
                        normIdx = 0;

                    int num = 0;
                    float nx = 0;
                    float ny = 0;
                    for (int i = 0; i < mNormBufferX.length; i++) {
                        if (mNormBufferX[i] != 0) {
                            nx += mNormBufferX[i];
                            ny += mNormBufferY[i];
                            num++;
                        }
                    }

                    nx /= (float) num;
                    ny /= (float) num;

                    try {
                        // Moving more than 50 px from the press point cancels the long-press hint.
                        if (Math.sqrt(Math.pow(mClickPosition.mX - nx, 2) + Math.pow(mClickPosition.mY - ny, 2)) > 50) {
                            mLastLongClick = 0;
                        }
                    } catch (Exception e) {
                        mLastLongClick = 0;
                    }

                    // Pinch: scale follows finger distance relative to the start. Example: fingers
                    // 200 px apart at scale 1, now 300 px, gives 1.5. The pivot set on the second
                    // finger's down keeps the midpoint still.
                    if (event.getPointerCount() == 2) {
                        isScaling = true;
                        isEvent = true;
                        double dst = Math.sqrt(Math.pow(nx - event.getX(1), 2) + Math.pow(ny - event.getY(1), 2));
                        setScale((float) (mBaseScale * (dst / mStartDistance)));
                    } else if (event.getPointerCount() == 1) {
                        isEvent = true;
                        setPosition(nx - mDiffX, ny - mDiffY);
                    }
                    // falls through: three fingers reset the view
                case MotionEvent.ACTION_POINTER_3_DOWN:
                    // Three fingers reset the view: scale 1, pivot at the origin, grid centred
                    // horizontally at the top. Example: view 480, grid 400 puts its left at 40.
                    if (event.getPointerCount() == 3) {
                        setPivot(0, 0);
                        setScale(1f);
                        setPosition(((mGLSurfaceView.getWidth() / 2) - (getScanWidth() / 2)), 0);
                    }
                    break;
                // Second finger down: records the start distance and base scale, and sets the
                // pivot and drag anchor at the truncated midpoint. Fingers at the same point give
                // distance 0, so the pinch ratio is infinite and setScale turns it into 1.
                case MotionEvent.ACTION_POINTER_1_DOWN:
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    isScaling = true;
                    mStartDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
                    mBaseScale = getScale();
                    float mx = (int) ((event.getX(0) + event.getX(1)) / 2);
                    float my = (int) ((event.getY(0) + event.getY(1)) / 2);
                    setPivot(mx, my);
                    mDiffX = mx - getScreenX();
                    mDiffY = my - getScreenY();

                    mLastLongClick = 0;
                    break;
            }
            mPrevAction = event.getAction();
        }
        // Every event is consumed, whether or not it was used.
        return (true);
    }

    int mPrevAction = -1;

    /**
     * Hides the keyboard and frees the grid's images; start reloads them.
     */
    public void stop() {
        if (mScan != null) {
            mScan.hideKeyboard();
            mScan.releaseImages();
        }
    }

    /**
     * The keyboard counts as visible if the grid flags it or its keyboard object is attached to a
     * parent.
     */
    public boolean keyboardVisible() {
        if (mScan == null)
            return false;
        return (mScan.keyVisible || (mScan.keyb != null && mScan.keyb.getParent() != null));
    }

    public void hideKeyboard() {
        if (mScan != null) {
            mScan.hideKeyboard();
        }
    }

    public void toggleKeyboard() {
        if (mScan != null) {
            mScan.toggleKeyboard();
        }
    }

    public void start() {
        if (mScan != null) {
            mScan.reloadImages();
        }
    }

    /**
     * Expects a grid to be loaded; mScan is used without a null check.
     */
    public void destroy() {
        mScan.release();
    }

    public void erase() {
        mScan.erase();
    }

    /**
     * Clears the record and its images, then drops the grid data so getScanId returns 0
     * afterwards.
     */
    public void deleteScanword() {
        if (mScan != null && mScan.mGrid != null) {
            mScan.deleteImages();
            Game.mDB.clearScanWord(mScan.mGrid);
            mScan.mGrid = null;
        }
    }

    private long lastSave = System.currentTimeMillis();
    private int removeOnscreenKey = 0;

    @Override
    public void itemPressed(int id, ScanWordGrid g) {
        // Id 0 is the floating keyboard button and id 1 the voice button; each removes itself
        // after acting.
        switch (id) {
            case 0:
                if (mScan != null) {
                    mScan.toggleKeyboard();
                }
                removeObject(mKeyboardButton);
                break;
            case 1:
                Game.Instance.voiceRequest();
                removeObject(mVoiceButton);
                break;
        }
    }

    public ScanWordGrid getScan() {
        return mScan.mGrid;
    }

    /**
     * Recognised phrases go to the grid as key input with no key event.
     */
    public void voiceEnter(ArrayList<String> text) {
        mScan.keyPress(null, text);
    }

    public void keyEnter(int key) {
        mScan.keyPress(null, null, key);
    }
    /**
     * -1 before any grid is loaded; draw compares it with the grid's percent to rebuild the title
     * only on change.
     */
    int percent = -1;
}
