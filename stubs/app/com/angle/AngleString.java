// Stand-in for the com.angle engine (AngleString: text drawn glyph by glyph from an AngleFont), written from the project's callers.
// mPosition.mY is the bottom of the first line; align 1 centres each line on mPosition.mX. The text wraps at
// mDisplayWidth (screen pixels) when that is set. mColors, one entry per character of mString, starts a colour run
// at each non-null entry.
package com.angle;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class AngleString extends AngleObject {
	public AngleFont mFont;
	public String mString = "";
	public AngleVector mPosition = new AngleVector();
	public float mRed = 1, mGreen = 1, mBlue = 1, mAlpha = 1;
	public float mScale = 1;
	public int mDisplayWidth;
	public float[][] mColors;
	private final int mAlign;
	private final int[] mCrop = new int[4];
	/** Line starts and ends in mString, with the string, width and scale they were made for. */
	private int[] mLines = new int[0];
	private String mLinesOf;
	private int mLinesWidth = -1;
	private float mLinesScale;

	public AngleString(AngleFont font, String text, int x, int y, int align) {
		this(font, text, x, y, align, 1, 1, 1, 1);
	}

	public AngleString(AngleFont font, String text, int x, int y, int align, float red, float green, float blue, float alpha) {
		mFont = font;
		mAlign = align;
		mPosition.set(x, y);
		color(red, green, blue, alpha);
		set(text);
	}

	public void set(String text) {
		mString = text == null ? "" : text;
	}

	public void color(float red, float green, float blue, float alpha) {
		mRed = red;
		mGreen = green;
		mBlue = blue;
		mAlpha = alpha;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	private float width(String s, int from, int to) {
		int w = 0;
		for (int i = from; i < to; i++)
			w += mFont.charWidth(s.charAt(i));
		return w * mScale;
	}

	/** Breaks the text at new lines and, when mDisplayWidth is set, at the last space that keeps a line inside it. */
	private synchronized int[] lines() {
		String s = mString;
		if (s == mLinesOf && mDisplayWidth == mLinesWidth && mScale == mLinesScale)
			return mLines;
		ArrayList<Integer> l = new ArrayList<Integer>();
		int start = 0;
		while (start <= s.length()) {
			int nl = s.indexOf('\n', start);
			int end = nl < 0 ? s.length() : nl;
			if (mDisplayWidth > 0 && width(s, start, end) > mDisplayWidth) {
				int e = start + 1;
				while (e < end && width(s, start, e + 1) <= mDisplayWidth)
					e++;
				int space = s.lastIndexOf(' ', e);
				if (space > start && e < end)
					e = space;
				l.add(start);
				l.add(e);
				start = e < s.length() && s.charAt(e) == ' ' ? e + 1 : e;
				continue;
			}
			l.add(start);
			l.add(end);
			start = end + 1;
		}
		int[] lines = new int[l.size()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = l.get(i);
		mLines = lines;
		mLinesOf = s;
		mLinesWidth = mDisplayWidth;
		mLinesScale = mScale;
		return lines;
	}

	/** Width of the whole text as one line. */
	public float getWidth() {
		String s = mString;
		return width(s, 0, s.length());
	}

	public float getWidthMultiLine() {
		String s = mString;
		int[] l = lines();
		float w = 0;
		for (int i = 0; i < l.length; i += 2)
			w = Math.max(w, width(s, l[i], l[i + 1]));
		return w;
	}

	public float getLineHeight() {
		return mFont.mHeight * mScale;
	}

	public int linesCount() {
		return lines().length / 2;
	}

	public float getHeight() {
		return linesCount() * getLineHeight();
	}

	@Override
	public void draw(GL10 gl) {
		String s = mString;
		int[] l = lines();
		float[][] colors = mColors;
		if (mFont.mTexture.mHWTextureID <= 0)
			mFont.mTexture.linkToGL(gl);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mFont.mTexture.mHWTextureID);
		gl.glColor4f(mRed, mGreen, mBlue, mAlpha);
		float h = getLineHeight();
		for (int i = 0; i < l.length; i += 2) {
			float x = mPosition.mX;
			if (mAlign == 1)
				x -= width(s, l[i], l[i + 1]) / 2;
			// glDrawTexfOES takes the bottom left corner, counted from the bottom of the screen
			float y = AngleSurfaceView.roHeight - (mPosition.mY + h * (i / 2));
			for (int c = l[i]; c < l[i + 1]; c++) {
				if (colors != null && c < colors.length && colors[c] != null)
					gl.glColor4f(colors[c][0], colors[c][1], colors[c][2], colors[c][3]);
				char ch = s.charAt(c);
				mFont.charTextureInt(ch, mCrop);
				float w = mCrop[2] * mScale;
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mCrop, 0);
				((GL11Ext) gl).glDrawTexfOES(x, y, 0, w, h);
				x += w;
			}
		}
	}
}
