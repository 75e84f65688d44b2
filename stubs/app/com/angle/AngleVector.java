// Stand-in for the com.angle engine (AngleVector: a 2D point), written from the project's callers.
package com.angle;

public class AngleVector {
	public float mX, mY;

	public void set(float x, float y) {
		mX = x;
		mY = y;
	}

	public float distance(float x, float y) {
		return (float) Math.hypot(x - mX, y - mY);
	}
}
