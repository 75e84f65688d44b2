/*
 * Draws a horizontal strip of up to ten numbered slots for the Catalog's folders and highlights
 * the current folder. Tapping a slot selects that folder, and dragging across the slots selects
 * folders as the finger passes. onTouchEvent records the touch state in hookEvent and mSlide. When
 * a drag goes past either end of the strip, step moves the window mScroll and the current folder
 * by one every 100 ms. draw reads the same state, pulls mScroll back so the current folder stays
 * inside the window, and renders arrows, slots and ids.
 */
package com.obnevo.scanwords;

import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class Slider extends ScreenObject {
    /**
     * Four-number regions passed to G.draw. The fourth value is negative, which is why sizes and
     * the height below negate it.
     */
    int[] slider = new int[] {622, 118, 49, -118};
    int[] btn_gray = new int[] {673, 46, 46, -46};
    int mScroll = 0;
    private long mLastSlideTime;
    /**
     * Size of the visible window. aNumbers holds one label per slot, so it must match this.
     */
    private int display_num = 10;
    private AngleString[] aNumbers = new AngleString[display_num] ;
    public boolean drawLight;
    Catalog mCat;
    private int mSlide;

    public Slider(Catalog cat)
    {
        mCat = cat;
        width = AngleSurfaceView.roWidth;
        // Unscaled height of 118. getHeight multiplies it by rScale, but width is already in
        // screen units.
        height = -slider[3];
        for(int i=0; i<display_num; i++){
            aNumbers[i] = new AngleString(Game.dialogFont30,  "", 0,0,0, 0,0.2f,0, 1f );
            aNumbers[i].setScale(AngleSurfaceView.rScale*0.2f);
        }
    }

    @Override
    public void draw(GL10 gl) {
        if(!isVisible())
            super.draw(gl);
        else
        {
            G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);
            width = AngleSurfaceView.roWidth;
            float s = AngleSurfaceView.rScale;
            int count = mCat.mFolders.size();
            int current = mCat.mFolders.indexOf(mCat.mCurrentFolder);
            // keep the current folder inside the visible window
            if(mScroll>current)
                mScroll = current;
            // Example: current 14, mScroll 0, window of 10 gives mScroll 5, so slots show folders
            // 5 to 14.
            if(current >= mScroll+display_num)
                mScroll = current-display_num+1;


            count=count>display_num?display_num:count;
            if(count>0)
            try
            {
            // The slots share 490 units. With 10 folders the spacing is 0, so the pitch is 49.
            // With 5 it is (490-245)/5=49, so the pitch is 98. With 3 it is 343/3, which truncates
            // to 114.
            int spacing = (490 - count*49)/(count);
            //////////////// Left arrow /////////////////
            if(mScroll > 0)
            {
                gl.glColor4f(1f, 1f, 1f, 0.5f);
                G.draw(gl, btn_gray, x+17*s, y+43*s, (btn_gray[2]-20)*s, (-btn_gray[3]-20)*s);
            }
            //////////////// Right arrow /////////////////
            if(mScroll+count<mCat.mFolders.size())
            {
                gl.glColor4f(1f, 1f, 1f, 0.5f);
                // Placed after the full ten-slot pitch, using display_num rather than count.
                G.draw(gl, btn_gray, x+67*s + (slider[2]+spacing)*display_num*s, y+43*s, (btn_gray[2]-20)*s, (-btn_gray[3]-20)*s);
            }
            /////////////// Sliders ///////////////////////
            for(int i=0; i<count; i++)
            {
                if(mScroll+i==current)
                {
                    // The highlighted slot uses a one-times-source blend. The standard alpha blend
                    // is restored right after, so later draws are unaffected.
                    gl.glBlendFunc(GL10.GL_ONE,  GL10.GL_ONE_MINUS_SRC_ALPHA);
                    gl.glColor4f(1f, 1f, 1f, 1f);
                    G.draw(gl, slider,  x+55*s + (slider[2]+spacing)*i*s, y+0  , slider[2]*s, -slider[3]*s);
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA,  GL10.GL_ONE_MINUS_SRC_ALPHA);
                }
                else
                {
                    gl.glColor4f(1f, 1f, 1f, 0.6f);
                    G.draw(gl, btn_gray, x+56*s + (slider[2]+spacing)*i*s, y+33*s, btn_gray[2]*s, -btn_gray[3]*s);
                }
            }
            /////////////// Numbers ///////////////////////
            for(int i=0; i<count; i++)
            {
                // Overrides the 0.2 scale set in the constructor every frame.
                aNumbers[i].mScale = AngleSurfaceView.rScale*(0.7f);
                aNumbers[i].mAlpha = mScroll+i==current?1f:0.5f;
                aNumbers[i].set("" + mCat.mFolders.get(mScroll+i).f.id);
                // Subtracting half the label width centres the id on the slot's midpoint.
                aNumbers[i].mPosition.mX = x + 77*s  + (slider[2]+spacing)*i*s - aNumbers[i].getWidth()/2;
                aNumbers[i].mPosition.mY = y + 65*s;
                aNumbers[i].draw(gl);
            }
            }catch(Exception e)
            {

            }
            // Clears the redraw request. select and step set doDraw again when the view changes.
            doDraw = false;
            super.draw(gl);
        }
    }
    @Override
    public void added() {
        super.added();
    }

    boolean hookEvent = false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(isVisible())
        switch(event.getAction())
        {
            case MotionEvent.ACTION_UP :
                if(hookEvent)
                {
                    hookEvent=false;
                    mSlide = 0;
                    if(in(event.getX(), event.getY()))
                    {
                    }
                    return true;
                }
                return  false;
            case MotionEvent.ACTION_DOWN :
                // Uses getHeight, so the hit box is scaled while x and width are not.
                if(event.getX()>=x && event.getX()<=x+getWidth() && event.getY()>=y && event.getY()<=y+getHeight())
                {
                    hookEvent=true;
                    mSlide = 0;
                    // Removes the 55-unit left offset so select receives x measured from the first
                    // slot. A tap selects without the fast flag.
                    select(event.getX() - 55*AngleSurfaceView.rScale, event.getY(), false );
                    return true;
                }
                return  false;
            case MotionEvent.ACTION_MOVE :
                if(hookEvent)
                {
                    int count = mCat.mFolders.size();
                    count=count>display_num?display_num:count;
                    // The zero guard avoids dividing by zero when the catalog has no folders.
                    int spacing = count == 0 ? 0 : (490 - count*49)/(count);
                    // Left of the first slot gives mSlide -1, and past ten slot pitches gives +1.
                    // step does the actual scrolling.
                    if(event.getX() < 55*AngleSurfaceView.rScale)
                        mSlide = -1;
                    else if(event.getX() > 55*AngleSurfaceView.rScale+ (slider[2]+spacing)*display_num*AngleSurfaceView.rScale)
                        mSlide = 1;
                    else
                    {
                        mSlide = 0;
                        select(event.getX() - 55*AngleSurfaceView.rScale, event.getY(), true );
                    }
                }
                return  hookEvent;
            default :
                return hookEvent;
        }
        return false;
    }


    private void select(float sx, float sy, boolean fast)
    {
        int count = mCat.mFolders.size();
        count=count>display_num?display_num:count;
        if(count!=0) {
            int spacing = (490 - count * 49) / (count);
            // The int cast truncates toward zero. Example: scale 1, pitch 49, sx 100 gives slot 2,
            // so pos is mScroll+2. Any sx from -48 to 48 maps to slot 0.
            int pos = mScroll+(int) (sx / ((slider[2] + spacing) * AngleSurfaceView.rScale));
            // The range check drops taps beyond the last folder.
            if(pos>-1 && pos<mCat.mFolders.size())
                mCat.setCurrentFolderMove(mCat.mFolders.get(pos), fast);
            doDraw = true;
        }
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height*AngleSurfaceView.rScale;
    }

    @Override
    public void step(float passed) {
        if(!isVisible())
            super.step(passed);
        else
        {
            if(mSlide!=0){
                // Throttles drag-scrolling to one step per 100 ms, whatever the frame rate.
                if(System.currentTimeMillis()-mLastSlideTime>100)
                {
                    int count = mCat.mFolders.size();
                    count=count>display_num?display_num:count;
                    int prevScroll = mScroll;
                    mScroll+=mSlide;
                    mScroll = mScroll<0?0:mScroll;
                    // The upper bound keeps the window full. Example: 15 folders and a count of 10
                    // give a maximum mScroll of 5.
                    mScroll = mScroll>mCat.mFolders.size()-count?mCat.mFolders.size()-count:mScroll;
                    mLastSlideTime = System.currentTimeMillis();
                    // The current folder moves by mSlide only when the window really shifted. At
                    // either end it stays where it is.
                    if(prevScroll != mScroll)
                    {
                        int cIdx = mCat.mFolders.indexOf(mCat.mCurrentFolder);
                        cIdx += mSlide;
                        if(cIdx>-1 && cIdx< mCat.mFolders.size())
                            mCat.setCurrentFolder((mCat.mFolders.get(cIdx)));
                    }
                    doDraw = true;
                }

            }

            super.step(passed);
        }
    }
}
