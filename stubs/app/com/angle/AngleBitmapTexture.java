// Stand-in for the com.angle engine (AngleBitmapTexture: a texture from an image file), written from the project's callers.
package com.angle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AngleBitmapTexture extends AngleTexture {
	private final String mPath;

	public AngleBitmapTexture(AngleTextureEngine textureEngine, String path) {
		super(textureEngine);
		mPath = path;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, o);
		mWidth = Math.max(o.outWidth, 0);
		mHeight = Math.max(o.outHeight, 0);
	}

	@Override
	public Bitmap create() {
		return BitmapFactory.decodeFile(mPath);
	}
}
