// Stand-in for the com.angle engine (AngleTexture: a texture linked to GL on demand), written from the project's callers.
package com.angle;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public class AngleTexture {
	/** GL name, -1 while not linked. */
	public int mHWTextureID = -1;
	public int mWidth, mHeight;

	/** Textures link themselves to GL when first used; the engine keeps nothing of them. */
	public AngleTexture(AngleTextureEngine textureEngine) {
	}

	/** The pixels to upload; subclasses give them. */
	public Bitmap create() {
		return null;
	}

	/** Gets a GL name and uploads what create() gives; does nothing once linked. */
	public void linkToGL(GL10 gl) {
		if (mHWTextureID > 0)
			return;
		int[] id = new int[1];
		gl.glGenTextures(1, id, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);
		Bitmap b = create();
		if (b != null) {
			mWidth = b.getWidth();
			mHeight = b.getHeight();
			// the stand-in GL keeps no pixels, so the size is all that is uploaded
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, mWidth, mHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);
			b.recycle();
		}
		mHWTextureID = id[0];
	}
}
