// Stand-in for the com.angle engine (AngleObject: a node of the scene tree), written from the project's callers.
package com.angle;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class AngleObject {
	/** Children, drawn from index 0 up; replaced by a new array on each change, so it can be iterated while changing. */
	public volatile AngleObject[] mChilds = new AngleObject[0];
	public AngleObject mParent;
	public boolean doDraw;
	public boolean mDie;
	public AngleObject modal;
	/** Children removed since this object's last step or commit(): until then they still name it as their parent. */
	private final ArrayList<AngleObject> mRemoved = new ArrayList<AngleObject>();

	public AngleObject addObject(AngleObject obj) {
		synchronized (this) {
			if (indexOf(obj) < 0) {
				AngleObject[] c = new AngleObject[mChilds.length + 1];
				System.arraycopy(mChilds, 0, c, 0, mChilds.length);
				c[mChilds.length] = obj;
				mChilds = c;
			}
		}
		obj.mParent = this;
		obj.mDie = false;
		obj.added();
		return obj;
	}

	public void removeObject(AngleObject obj) {
		synchronized (this) {
			int i = indexOf(obj);
			if (i < 0)
				return;
			AngleObject[] c = new AngleObject[mChilds.length - 1];
			System.arraycopy(mChilds, 0, c, 0, i);
			System.arraycopy(mChilds, i + 1, c, i, c.length - i);
			mChilds = c;
			mRemoved.add(obj);
		}
		obj.mDie = true;
		obj.onDie();
	}

	private int indexOf(AngleObject obj) {
		AngleObject[] c = mChilds;
		for (int i = 0; i < c.length; i++)
			if (c[i] == obj)
				return i;
		return -1;
	}

	public AngleObject getParent() {
		return mParent;
	}

	public void step(float secondsElapsed) {
		for (AngleObject o : mChilds)
			if (o.mParent == this)
				o.step(secondsElapsed);
		commit();
	}

	public void draw(GL10 gl) {
		for (AngleObject o : mChilds)
			if (o.mParent == this)
				o.draw(gl);
	}

	public boolean hasDraw() {
		if (doDraw)
			return true;
		for (AngleObject o : mChilds)
			if (o.hasDraw())
				return true;
		return false;
	}

	public void added() {
	}

	public void onDie() {
	}

	public void surfaceChanged() {
		for (AngleObject o : mChilds)
			o.surfaceChanged();
	}

	/** Removed children stop being stepped and drawn at once; here they also lose this parent. */
	public void commit() {
		synchronized (this) {
			for (AngleObject o : mRemoved)
				if (o.mParent == this && o.mDie)
					o.mParent = null;
			mRemoved.clear();
		}
	}
}
