/*
 * Starts the game: it fills the shared statics in a fixed order (resources, language, version
 * code, vibrator, device ids, database), then builds the GL surface view, its fonts and textures,
 * loads the settings and the ad module, and only then creates the JustScanwords UI and hands it to
 * the view. The lifecycle methods keep that UI in step with the activity: resume reloads settings
 * and starts the field, pause saves state and stops it, and destroy closes the database. The
 * dialog methods and the voice result all end in the UI, through setAction or the field's
 * voiceEnter.
 */
package com.obnevo.scanwords;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings.Secure;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.angle.AngleActivity;
import com.angle.AngleFont;
import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.obnevo.R;
import com.obnevo.scanwords.JustScanwords.GameAction;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Launcher activity: opens the database, builds the fonts and textures, and hands the
 * JustScanwords UI to the surface view. Everything the screens share lives in its statics.
 */
public class Game extends AngleActivity {
	/**
	 * Set first in onCreate; DeviceID reads preferences through it, so it must not be called
	 * before onCreate has run.
	 */
	public static Game Instance;
	public static Resources r;
	public static String TAG = "Scanwords";
	public static DBUtil mDB;
	public static JustScanwords mScanUI;
	public static Vibrator mVibrator;

	public static AngleFont dialogFont9, dialogFont12, dialogFont16, dialogFont30, dialogFontCustom;
	public static AngleFont headerFont30, headerFontDigits, crossFont, crossFontSmall;
	/** Every character the fonts draw. */
	public static String All = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
			+ "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя©«»—–…№";

	public static AngleTexture mButtonsTexture, mSplashTexture, mTileTex, mArrowsTexture, mCatalogTexture, mHeadTextTexture;

	/** IV of the AES/CBC clue and key encryption (DBUtil.encrypt/decrypt). */
	public static final byte[] IV = new byte[] { 0x21, 0x43, 0x65, (byte) 0x87, 0x09, (byte) 0xBA, (byte) 0xDC, (byte) 0xFE, 0x13, 0x57,
			(byte) 0x9B, (byte) 0xDF, 0x02, 0x46, (byte) 0x8A, (byte) 0xCE };
	/** The device's ANDROID_ID: the key of the clues and flags kept for this device. */
	public static String OLD_ANDROID_ID;
	/**
	 * Stays 1 until onCreate reads the package's versionCode, and keeps its last value if that
	 * lookup throws.
	 */
	public static int Version = 1;
	/**
	 * Replaced in onCreate by the default locale's language code, such as "ru" or "en", which isRu
	 * compares against.
	 */
	public static String lang = "ru";
	public static AdModule a, adModule;
	public static boolean should_exit = false;
	/**
	 * Written only by the OK button of showInputDialog, trimmed, just before that dialog's action
	 * is passed on.
	 */
	public static String mInputData;
	public static boolean mSettingsRun = false;
	public static int mShowFullScreen = 0;

	/**
	 * Request code that onActivityResult matches to pick out the speech result.
	 */
	static final int VOICE_REQUEST = 1234;
	/**
	 * Cache for DeviceID; onCreate clears it because statics outlive a recreated activity in the
	 * same process.
	 */
	private static String mDeviceID;

	/** A random id made once per install and kept in the app's preferences. */
	public static synchronized String DeviceID() {
		// Synchronized and lazy, so two threads asking at once cannot each make and store a
		// different id.
		if (mDeviceID == null) {
			SharedPreferences p = Instance.getSharedPreferences("device", 0);
			mDeviceID = p.getString("id", null);
			if (mDeviceID == null) {
				// A random UUID without its four hyphens: 36 characters become 32 hex digits.
				mDeviceID = UUID.randomUUID().toString().replace("-", "");
				// commit writes synchronously, so the id is stored before the first caller gets
				// it.
				p.edit().putString("id", mDeviceID).commit();
			}
		}
		return mDeviceID;
	}

	public static boolean isRu() {
		return "ru".equals(lang);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
		r = getResources();
		lang = Locale.getDefault().getLanguage();
		try {
			Version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Log.e(TAG, "no version", e);
		}
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		OLD_ANDROID_ID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		// Statics survive a recreated activity, so these are reset on each create rather than
		// relying on their initial values.
		mDeviceID = null;
		should_exit = false;

		// the database and the downloaded grids live in the app's own storage
		DBUtil.mRootPath = getFilesDir().getAbsolutePath();
		mDB = new DBUtil(this);
		mDB.loadBinData();

		mGLSurfaceView = new AngleSurfaceView(this);
		setContentView(R.layout.main);
		((ViewGroup) findViewById(R.id.AngleArea)).addView(mGLSurfaceView);

		// Each font rasterises the same All character set; only size and typeface differ, apart
		// from headerFontDigits, which holds just the ten digits and '*'.
		dialogFont9 = new AngleFont(mGLSurfaceView, 9, Typeface.DEFAULT, All, 1, 0, 250, 255, 255, 255, false);
		dialogFont12 = new AngleFont(mGLSurfaceView, 12, Typeface.DEFAULT, All, 1, 0, 250, 255, 255, 255, false);
		dialogFont16 = new AngleFont(mGLSurfaceView, 16, Typeface.DEFAULT, All, 1, 0, 250, 255, 255, 255, false);
		dialogFont30 = new AngleFont(mGLSurfaceView, 30, Typeface.DEFAULT, All, 1, 0, 250, 255, 255, 255, false);
		dialogFontCustom = new AngleFont(mGLSurfaceView, 24, Typeface.MONOSPACE, All, 1, 0, 250, 255, 255, 255, false);
		headerFont30 = new AngleFont(mGLSurfaceView, 30, Typeface.DEFAULT_BOLD, All, 1, 0, 250, 255, 255, 255, false);
		headerFontDigits = new AngleFont(mGLSurfaceView, 40, Typeface.DEFAULT_BOLD, "0123456789*", 1, 0, 250, 255, 255, 255, false);
		crossFont = new AngleFont(mGLSurfaceView, 48, Typeface.DEFAULT_BOLD, All, 1, 0, 250, 255, 255, 255, false);
		crossFontSmall = new AngleFont(mGLSurfaceView, 24, Typeface.DEFAULT_BOLD, All, 1, 0, 250, 255, 255, 255, false);

		mButtonsTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.sbuttons);
		mSplashTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.splash);
		mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);
		mArrowsTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.big_tilecross);

		// Loaded before the UI is built and again on every onResume.
		Settings.loadSettings(this);
		// Both names refer to the same AdModule instance.
		a = adModule = new AdModule();

		// The UI is created last, once every static set above is in place, and becomes the surface
		// view's UI.
		mScanUI = new JustScanwords(mGLSurfaceView, this);
		mGLSurfaceView.setUI(mScanUI);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// settings may have been changed in SettingsActivity
		Settings.loadSettings(this);
		mSettingsRun = false;
		// Called on every resume, while onPause stops the field only when it is attached.
		mScanUI.mField.start();
	}

	@Override
	protected void onPause() {
		// Saves and stops only while the field is on screen (it has a parent).
		if (mScanUI.mField.getParent() != null) {
			mScanUI.saveState();
			mScanUI.mField.stop();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Destroys the UI only when a grid is loaded (non-zero id); the database is closed either
		// way.
		if (mScanUI.mField.getScanId() != 0)
			mScanUI.destroy();
		mDB.close();
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The UI gets the key first; the null check covers keys arriving before onCreate has set
		// mScanUI.
		if (mScanUI != null && mScanUI.dispatchKeyEvent(event))
			return true;
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 100 asks yes/no, 101 is a notice with one button; the chosen action goes to the UI. Both use
	 * the GL dialog, so this may be called from any thread.
	 */
	public void showDialog(int id, String title, String message, final GameAction action) {
		// The same listener serves as the positive button; a null action makes it do nothing.
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (action != null)
					mScanUI.setAction(action);
			}
		};
		// Holds the UI's sync lock while the GL dialog is set up, so it cannot interleave with the
		// UI's own work under that lock.
		synchronized (mScanUI.sync) {
			// Any id other than 100 gives the one-button notice with the "agree" label.
			if (id == 100)
				mScanUI.showDialog(true, title, message, r.getString(R.string.yes), r.getString(R.string.no), ok, null);
			else
				mScanUI.showDialog(true, title, message, r.getString(R.string.agree), null, ok, null);
		}
	}

	/** A native yes/no question; 108: yes deletes every grid of the open catalog folder. */
	public void showOldDialog(final int id, final String title, final String message, final GameAction action) {
		// AlertDialog must be built on the main thread, so callers on other threads are posted
		// there.
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(Game.this).setTitle(title).setMessage(message)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// For 108 the passed action is ignored and the catalog deletion
								// runs instead.
								if (id == 108)
									mScanUI.mBrowser.doDeleteAllCurrent();
								else if (action != null)
									mScanUI.setAction(action);
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
	}

	/** Asks for a line of text; it is left in mInputData and the action goes to the UI. */
	public void showInputDialog(final String message, final String caption, final GameAction action) {
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText input = new EditText(Game.this);
				new AlertDialog.Builder(Game.this).setTitle(caption).setMessage(message).setView(input)
						.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Stored before setAction so the action finds the entered text
								// already in place.
								mInputData = input.getText().toString().trim();
								mScanUI.setAction(action);
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
	}

	public boolean isVoiceAvailable() {
		// True when at least one installed activity handles the speech recognition intent.
		return getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() > 0;
	}

	public void voiceRequest() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, r.getString(R.string.speech));
		// The result comes back through onActivityResult under VOICE_REQUEST.
		startActivityForResult(intent, VOICE_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Other requests, cancelled recognition and a missing result intent are ignored.
		if (requestCode == VOICE_REQUEST && resultCode == RESULT_OK && data != null) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// An empty or absent list of matches is ignored; otherwise all candidates go to the
			// field.
			if (matches != null && matches.size() > 0)
				mScanUI.mField.voiceEnter(matches);
		}
	}
}
