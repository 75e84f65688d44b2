// Stand-in for the com.angle engine (AngleSurfaceView: the OpenGL view that runs the UI), written from the project's callers.
// A plain View: frames (step, then draw through a GL object that draws nothing) run as messages on the main looper.
package com.angle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

public class AngleSurfaceView extends View {
	public static int roWidth, roHeight;
	public static float rScale, roAspect;
	public static boolean portrait = true;
	public static Context mContext;
	/** Time between frames, in milliseconds. */
	public static final int FRAME_MS = 33;

	private final AngleTextureEngine mTextureEngine;
	private final GL10 mGL = AngleGL.create();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mFrame = new Runnable() {
		public void run() {
			frame();
		}
	};
	private AngleUI mUI;
	private boolean mPaused;
	private long mLastFrame;

	public AngleSurfaceView(Context context) {
		super(context);
		mContext = context;
		mTextureEngine = new AngleTextureEngine(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		setScreen(dm.widthPixels, dm.heightPixels);
	}

	private static void setScreen(int w, int h) {
		roWidth = w;
		roHeight = h;
		portrait = h >= w;
		// layout scale against the 600 x 1024 portrait reference, taken on the short side
		rScale = Math.min(w, h) / 600f;
		roAspect = Math.max(w, h) / (float) Math.max(1, Math.min(w, h));
	}

	/** Makes ui the scene this view steps, draws and hands touches to, and starts the frames. */
	public void setUI(AngleUI ui) {
		mUI = ui;
		if (ui != null && roWidth > 0)
			ui.surfaceChanged();
		schedule();
	}

	public AngleTextureEngine getTextureEngine() {
		return mTextureEngine;
	}

	/** Keeps the screen on while awake is true. */
	public void setAwake(boolean awake) {
		setKeepScreenOn(awake);
	}

	public void onPause() {
		mPaused = true;
		mHandler.removeCallbacks(mFrame);
	}

	public void onResume() {
		mPaused = false;
		schedule();
	}

	private void schedule() {
		mHandler.removeCallbacks(mFrame);
		mLastFrame = SystemClock.uptimeMillis();
		if (!mPaused && mUI != null)
			mHandler.postDelayed(mFrame, FRAME_MS);
	}

	private void frame() {
		long now = SystemClock.uptimeMillis();
		AngleUI ui = mUI;
		if (ui != null && roWidth > 0) {
			ui.step((now - mLastFrame) / 1000f);
			if (ui.hasDraw())
				ui.draw(mGL);
		}
		mLastFrame = now;
		if (!mPaused && mUI != null)
			mHandler.postDelayed(mFrame, FRAME_MS);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0)
			return;
		setScreen(w, h);
		if (mUI != null) {
			mUI.surfaceChanged();
			mUI.doDraw = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		AngleUI ui = mUI;
		if (ui == null)
			return super.onTouchEvent(event);
		ui.onTouchEvent(event);
		return true;
	}
}
