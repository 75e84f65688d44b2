// Stand-in for the com.angle engine (AngleFont: a glyph atlas of a typeface), written from the project's callers.
// Glyphs are measured with android.graphics.Paint and laid out in rows; the atlas bitmap is drawn when it is linked.
package com.angle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class AngleFont {
	public AngleTexture mTexture;
	public float mFontSize;
	/** Height of a glyph cell in atlas pixels. */
	public int mHeight;
	public int[] mCharX, mCharTop, mCharLeft, mCharRight;
	private final String mChars;
	private final Paint mPaint = new Paint();
	private final int mAscent;

	/**
	 * @param space pixels between glyphs in the atlas; lineSpace pixels added to each line;
	 *            alpha and red, green, blue the glyph colour; bold draws the glyphs emboldened
	 */
	public AngleFont(AngleSurfaceView view, float size, Typeface typeface, String chars, int space, int lineSpace,
			int alpha, int red, int green, int blue, boolean bold) {
		mFontSize = size;
		mChars = chars;
		mPaint.setTypeface(typeface);
		mPaint.setTextSize(size);
		mPaint.setAntiAlias(true);
		mPaint.setFakeBoldText(bold);
		mPaint.setARGB(alpha, red, green, blue);
		Paint.FontMetricsInt fm = mPaint.getFontMetricsInt();
		mAscent = -fm.top;
		mHeight = Math.max(1, fm.bottom - fm.top + lineSpace);
		int n = chars.length();
		mCharX = new int[n];
		mCharTop = new int[n];
		mCharLeft = new int[n];
		mCharRight = new int[n];
		int atlasWidth = size > 24 ? 1024 : 512, x = space, y = space;
		for (int i = 0; i < n; i++) {
			int w = (int) Math.ceil(mPaint.measureText(chars, i, i + 1));
			if (x + w + space > atlasWidth) {
				x = space;
				y += mHeight + space;
			}
			mCharX[i] = x;
			mCharTop[i] = y;
			mCharRight[i] = w;
			x += w + space;
		}
		final int width = atlasWidth, height = y + mHeight + space;
		mTexture = new AngleTexture(view.getTextureEngine()) {
			@Override
			public Bitmap create() {
				Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b);
				for (int i = 0; i < mChars.length(); i++)
					c.drawText(mChars, i, i + 1, mCharX[i] - mCharLeft[i], mCharTop[i] + mAscent, mPaint);
				return b;
			}
		};
	}

	/** Index of the glyph of ch, or of the first glyph when the font has none. */
	public int c(char ch) {
		int i = mChars.indexOf(ch);
		return i < 0 ? 0 : i;
	}

	/** Width of the glyph of ch in atlas pixels. */
	public int charWidth(char ch) {
		int i = c(ch);
		return mCharRight[i] - mCharLeft[i];
	}

	/** Fills a crop rectangle (x, bottom, width, -height) of the glyph of ch. */
	public void charTextureInt(char ch, int[] crop) {
		int i = c(ch);
		crop[0] = mCharX[i];
		crop[1] = mCharTop[i] + mHeight;
		crop[2] = mCharRight[i] - mCharLeft[i];
		crop[3] = -mHeight;
	}
}
