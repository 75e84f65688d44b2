// Stand-in for the com.angle engine (AngleTextureEngine: keeps the textures of a surface view), written from the project's callers.
package com.angle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public class AngleTextureEngine {
	private final Context mContext;
	private final ArrayList<AngleTexture> mTextures = new ArrayList<AngleTexture>();

	public AngleTextureEngine(Context context) {
		mContext = context;
	}

	public synchronized void registerTexture(AngleTexture texture) {
		if (!mTextures.contains(texture))
			mTextures.add(texture);
	}

	/** A texture of the drawable resId, decoded at its own pixel size when it is linked. */
	public AngleTexture createTextureFromResourceId(final int resId) {
		AngleTexture t = new AngleTexture(this) {
			@Override
			public Bitmap create() {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inScaled = false;
				return BitmapFactory.decodeResource(mContext.getResources(), resId, o);
			}
		};
		registerTexture(t);
		return t;
	}

	/** Forgets the texture; it is linked again when next used. */
	public synchronized void deleteTexture(AngleTexture texture) {
		if (texture == null)
			return;
		mTextures.remove(texture);
		texture.mHWTextureID = -1;
	}
}
