/*
 * Draws parts of a bound texture with the OES draw-texture extension: a crop rectangle picks the
 * source, and glDrawTexfOES draws it in window space. y is flipped against roHeight because that
 * call measures from the bottom edge.
 */
package com.obnevo.scanwords;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class G {
	private static int[] mTextureIV = new int[4];
	public static void bindTexture(AngleTexture texture, GL10 gl, int mode) {
		// Retries linkToGL until the texture has a positive hardware id.
		while (texture.mHWTextureID<=0) {
			texture.linkToGL(gl);
		} 
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.mHWTextureID);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,mode);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,mode);
	}
	public static void specTexture(int[] tiv, GL10 gl) {
		if (tiv!=null)
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, tiv, 0);
	}
	public static void specTexture(int x, int y, int w, int h, GL10 gl) {
		mTextureIV[0] = x;
		mTextureIV[1] = y;
		mTextureIV[2] = w;
		mTextureIV[3] = h;
		((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	}
	/**
	 * Here y is taken as the bottom edge of the target, whereas the overload below subtracts h so
	 * that y is the top edge.
	 */
	public static void draw(GL10 gl, float x, float y, float w, float h) {
		((GL11Ext)gl).glDrawTexfOES(x, AngleSurfaceView.roHeight-y, 0.0f, w, h);
	}
	public static void draw(GL10 gl, int[] coord, float x, float y, float w, float h) {
		specTexture(coord, gl);
		((GL11Ext)gl).glDrawTexfOES(x, AngleSurfaceView.roHeight-y-h, 0.0f, w, h);
	}
	public static void drawString(GL10 gl, AngleString aString, float x, float y) {
		aString.mPosition.set(x, y);
		aString.draw(gl);
	}
}
