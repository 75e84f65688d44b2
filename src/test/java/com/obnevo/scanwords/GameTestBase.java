package com.obnevo.scanwords;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings.Secure;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.scanwords.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts Game under Robolectric and drives it as a user would: frames, touches, keys. Offline by
 * default (USE_INTERNET off); a subclass may override serverURL()/online() to use a server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	protected ActivityController<Game> controller;
	protected Game game;

	protected String serverURL() {
		// A loopback address; with online() false no download is expected to reach it.
		return "http://127.0.0.1:9/scanwords.aspx?";
	}

	protected boolean online() {
		return false;
	}

	protected GameServer server;

	/** Starts the game-server stand-in (stubs/server) on 127.0.0.1 and returns its URL. */
	protected String startServer() {
		try {
			// Relative to the working directory the tests run from.
			server = new GameServer(new File("stubs/server/data.txt"));
			return server.start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void stopServer() {
		// Only set when a test called startServer.
		if (server != null)
			server.stop();
	}

	@Before
	public void startGame() {
		// Set before the activity is built, so its first create uses it.
		DBUtil.mDownloadURL = serverURL();
		// commit writes synchronously, before onCreate loads settings.
		settings().edit().putBoolean("USE_INTERNET", online()).commit();
		// the device id the host gives (Robolectric has none of its own)
		Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "a3f1c07e5b92d648");
		// setup runs create, start and resume.
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		frames(10);
	}

	/** The default preferences SettingsActivity writes. */
	protected SharedPreferences settings() {
		Context c = RuntimeEnvironment.getApplication();
		// The package name plus "_preferences" is the file the default preferences use.
		return c.getSharedPreferences(c.getPackageName() + "_preferences", 0);
	}

	/** Runs n frames on the main looper. */
	protected void frames(int n) {
		for (int i = 0; i < n; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AngleSurfaceView.FRAME_MS));
	}

	protected void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		game.mGLSurfaceView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap: down, a frame, up, then frames for the UI to act. */
	protected void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// A frame between down and up lets the press register; a long press needs far more, see
		// GridTest.hold.
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(5);
	}

	protected void tap(ScreenObject o) {
		tap(o.x + o.getWidth() / 2, o.y + o.getHeight() / 2);
	}

	protected void key(int keyCode) {
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		frames(5);
	}

	/** Every object on screen, parents before children. */
	protected List<AngleObject> objects() {
		List<AngleObject> list = new ArrayList<AngleObject>();
		collect(Game.mScanUI, list);
		return list;
	}

	private void collect(AngleObject o, List<AngleObject> list) {
		// A hidden object skips its whole subtree.
		if (o instanceof ScreenObject && !((ScreenObject) o).isVisible())
			return;
		list.add(o);
		for (AngleObject c : o.mChilds)
			collect(c, list);
	}

	/** The first object of this class on screen, or null. */
	@SuppressWarnings("unchecked")
	protected <T> T find(Class<T> c) {
		for (AngleObject o : objects())
			if (c.isInstance(o))
				return (T) o;
		return null;
	}

	/** The visible button with this id among the object's children, or null. */
	protected SButton button(AngleObject parent, int id) {
		for (AngleObject o : parent.mChilds)
			if (o instanceof SButton && ((SButton) o).id == id && ((SButton) o).isVisible())
				return (SButton) o;
		return null;
	}

	/** The open grid (the field's scanword). */
	protected BaseScanword scan() {
		try {
			// mScan is private, so it is read by reflection; the name must match the field.
			Field f = ScanWordObject.class.getDeclaredField("mScan");
			f.setAccessible(true);
			return (BaseScanword) f.get(Game.mScanUI.mField);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** A built-in grid of this type (0 scanword, 1 American, 2 keyword, 3 crossword). */
	protected int gridOfType(int type) {
		// The first match in listScanWordIDs order.
		for (int id : Game.mDB.listScanWordIDs())
			if (Game.mDB.getScanWordNoData(id).type.ordinal() == type)
				return id;
		throw new AssertionError("no grid of type " + type);
	}

	/** Opens a grid the way Continue does: the app's "recent" grid. */
	protected void open(int id) {
		// Continue opens the id kept as "recent" in the activity's own preferences.
		game.getPreferences(0).edit().putInt("recent", id).commit();
		tap(button(find(SplashScreen.class), 0));
		frames(10);
	}

	protected void tapCell(int cx, int cy) {
		ScanWordObject f = Game.mScanUI.mField;
		BaseScanword s = scan();
		float k = f.getScale();
		// Cells are 64 units, +32 for the centre; with mShift 10, cx 2, scale 0.5 and screen x 20
		// the tap is at 20 + (10 + 128 + 32) * 0.5 = 105.
		tap(f.getScreenX() + (s.mShift + cx * 64 + 32) * k, f.getScreenY() + (s.mShift + cy * 64 + 32) * k);
	}

	/** Types a letter on the on-screen keyboard (or as its key would, when it is hidden). */
	protected void type(char c) {
		Keyboard kb = find(Keyboard.class);
		// Falls back to keyEnter when there is no keyboard or no key for c.
		if (kb != null)
			for (AngleObject o : kb.mChilds)
				if (o instanceof KButton && ((KButton) o).id == c) {
					tap((KButton) o);
					return;
				}
		Game.mScanUI.mField.keyEnter(c);
		frames(2);
	}

	/** Fills this cell of the word: tap the cell, type its letter. */
	protected void fill(ScanItem w, int i, char c) {
		// The keyboard is closed first so it cannot cover the cell.
		if (Game.mScanUI.mField.keyboardVisible())
			key(KeyEvent.KEYCODE_BACK);
		// Cell i runs along x for a horizontal word, along y otherwise.
		tapCell(w.mHorizontal ? w.mX + i : w.mX, w.mHorizontal ? w.mY : w.mY + i);
		type(c);
	}

	/** Types every empty cell of every word with its answer letter. */
	protected void solve() {
		for (ScanItem w : scan().mScanWords)
			for (int i = 0; i < w.mLen; i++)
				if (scan().mCharMatrix[w.mHorizontal ? w.mX + i : w.mX][w.mHorizontal ? w.mY : w.mY + i] == 0)
					fill(w, i, w.mScanLine.word.charAt(i));
	}

	/** The GL dialog's message while it is shown, else null. */
	protected String dialog() {
		// Null once the dialog is detached.
		return Game.mScanUI.mDialog.getParent() == null ? null : Game.mScanUI.mDialog.aMessage.mString.toString();
	}

	/** Presses the GL dialog's first button (yes / OK) or second (no). */
	protected void answer(boolean yes) {
		tap(button(Game.mScanUI.mDialog, yes ? 0 : 1));
	}

	/** What the screen holds: one line per object, with the texts it shows. */
	protected String screen() {
		StringBuilder sb = new StringBuilder("screen " + AngleSurfaceView.roWidth + "x" + AngleSurfaceView.roHeight + "\n");
		for (AngleObject o : objects()) {
			sb.append(o.getClass().getSimpleName());
			if (o instanceof SButton)
				sb.append(" #").append(((SButton) o).id);
			// Walks superclasses up to AngleObject so inherited texts are listed too.
			for (Class<?> c = o.getClass(); c != null && c != AngleObject.class; c = c.getSuperclass())
				for (Field f : c.getDeclaredFields()) {
					if (f.getType() != AngleString.class)
						continue;
					try {
						f.setAccessible(true);
						AngleString s = (AngleString) f.get(o);
						// Blank texts are skipped and newlines flattened, so each object stays one
						// line.
						if (s != null && s.mString != null && s.mString.toString().trim().length() > 0)
							sb.append(" | ").append(s.mString.toString().replace('\n', ' '));
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			sb.append('\n');
		}
		return sb.toString();
	}
}
