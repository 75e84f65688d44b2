// Stand-in for the ad library's missing com.mad.ad.Dimension: a width and height in pixels
// (getHeigth is spelt as its callers spell it).
package com.mad.ad;

public class Dimension {
	private final int width;
	private final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeigth() {
		return height;
	}
}
