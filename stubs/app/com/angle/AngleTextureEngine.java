// Stand-in for the com.angle engine (AngleTextureEngine: keeps the textures of a surface view), written from the project's callers.
package com.angle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AngleTextureEngine {
	private final Context mContext;

	public AngleTextureEngine(Context context) {
		mContext = context;
	}

	/** Textures link themselves to GL when first used, so the stand-in has nothing to keep. */
	public void registerTexture(AngleTexture texture) {
	}

	/** A texture of the drawable resId, decoded at its own pixel size when it is linked. */
	public AngleTexture createTextureFromResourceId(final int resId) {
		return new AngleTexture(this) {
			@Override
			public Bitmap create() {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inScaled = false;
				return BitmapFactory.decodeResource(mContext.getResources(), resId, o);
			}
		};
	}

	/** Forgets the texture; it is linked again when next used. */
	public void deleteTexture(AngleTexture texture) {
		if (texture != null)
			texture.mHWTextureID = -1;
	}
}
