package com.obnevo.scanwords;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleObject;

import javax.microedition.khronos.opengles.GL10;

/**
 * Screen-space node whose touch handling routes a gesture to the topmost visible child hit on
 * ACTION_DOWN and keeps sending it there until ACTION_UP or ACTION_CANCEL.
 */
public class ScreenObject extends AngleObject
{
    protected float width, height;
    public float x, y;
    private boolean isVisible = true;
    @Override
    public boolean hasDraw() {
        // A pending touch receiver keeps this object in the draw pass even if the base class has
        // nothing to draw.
        return isVisible && (eReceiver != null || super.hasDraw());
    }

    @Override
    public void draw(GL10 gl) {
        super.draw(gl);
    }
    ScreenObject eReceiver;

    public boolean onTouchEvent(MotionEvent event)
    {
        // Once a child captured ACTION_DOWN, every later event goes to it regardless of position;
        // the capture is cleared after it handles ACTION_UP or ACTION_CANCEL.
        if(eReceiver != null)
        {
            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                boolean res = eReceiver.onTouchEvent(event);
                eReceiver = null;
                return res;
            }
            else
                return eReceiver.onTouchEvent(event);
        }

        if(event.getAction()== MotionEvent.ACTION_DOWN)
            for(int i=mChilds.length-1; i>=0; i--)
        {
            if(mChilds[i] instanceof ScreenObject)
            {
                ScreenObject s = (ScreenObject) mChilds[i];
                // Edges are inclusive, so a point on a shared border goes to the later child.
                if(s.isVisible() && event.getX()>=s.x && event.getX()<=s.x+s.getWidth() && event.getY()>=s.y && event.getY()<=s.y+s.getHeight())
                {
                    eReceiver = s;
                    return s.onTouchEvent(event);
                }
            }
        }
        return false;
    }

    public boolean in(float mx, float my)
    {
        return mx >= x && mx <= x + getWidth() && my >= y && my <= y + getHeight();
    }

    public boolean keyPressed(KeyEvent event){
        return false;
    }

    public float getWidth() {
        return width;
    }
    public float getHeight() {
        return height;
    }
    public void setVisible(boolean v)
    {
        if(v!=isVisible)
        {
            isVisible = v;
            // Forces a redraw only when visibility actually changes.
            doDraw = true;
        }
    }
    public boolean isVisible()
    {
        return isVisible;
    }
}
