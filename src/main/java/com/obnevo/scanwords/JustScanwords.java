/*
 * Runs the game's top-level screen controller on an Angle OpenGL UI, holding the splash screen,
 * catalog browser, puzzle field, submenu and dialog as children and attaching or detaching them to
 * switch screens. Key, touch and button handlers mostly record a single GameAction through
 * setAction instead of changing screens themselves. step() then performs that action on the game
 * loop under the sync lock and resets it to None. The showWait flag holds the action back by one
 * step so the wait indicator appears first. Puzzle progress and the "recent" scanword id are kept
 * in SharedPreferences by saveState and loadState.
 */
package com.obnevo.scanwords;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleActivity;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.angle.AngleUI;
import com.obnevo.R;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class JustScanwords extends AngleUI implements IPressButton {
	/**
	 * The puzzle view; whether it currently has a parent is how key handling and item presses tell
	 * that the puzzle screen is active.
	 */
	ScanWordObject mField = null;
	AngleSurfaceView mGLSurfaceView;
	Catalog mBrowser = null;
	private SplashScreen mSplash;
	/**
	 * Screen to return to when a puzzle is closed or deleted: 0 means the splash screen (the
	 * default), 1 means the browser; LoadBrowser sets 1 and UnLoadBrowser sets 0.
	 */
	private int mPrevScreen;
	/**
	 * When true, the next step only shows the wait indicator and clears this flag, so the pending
	 * action runs one step later.
	 */
	public boolean showWait;
	Dialog mDialog = null;
	/**
	 * Static and filled lazily from the database on first need; GoNextScanword and loadState use
	 * its order to pick the next or fallback puzzle.
	 */
	public static int[] mAvailableScans;
	public static int mCurrentScanwordId;
	private SButton sWeb;
	SubMenu mSubMenu;
	/**
	 * Holds one pending action only: a second setAction before step runs replaces the first.
	 */
	private GameAction mSingleAction = GameAction.None;
	/**
	 * Lock shared by setAction and step so an action is not swapped while step is dispatching it.
	 */
	public final Object sync = new Object();
	int[] addText = new int[] { 0x201, 0xAA, 0xFF, 0xFFFFFFD8 };
	private float mRedrawCountdown = 10;
	boolean fontsLoaded = false;

	/**
	 * Builds every screen object up front but attaches only the splash screen, and locks the
	 * orientation to portrait until a puzzle or the browser is opened.
	 */
	public JustScanwords(final AngleSurfaceView glSurfaceView, AngleActivity activity) {
		super(activity);
		mGLSurfaceView = glSurfaceView;
		// ToolWait must be initialised here because hasDraw and draw dereference
		// ToolWait.mInstance on every frame.
		ToolWait.init(mGLSurfaceView, activity, this);
		doDraw = false;
		mField = new ScanWordObject(mGLSurfaceView, mActivity);
		mSplash = new SplashScreen(mGLSurfaceView, mActivity);
		mSubMenu = new SubMenu(mGLSurfaceView, mActivity, this);
		mDialog = new Dialog(mGLSurfaceView, mActivity, this);
		mBrowser = new Catalog(mGLSurfaceView, mActivity, this, this);
		Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		addObject(mSplash);
		// The internet icon is created detached; showInetIcon attaches it, and pressing it shows
		// an info dialog with the traffic figure.
		sWeb = new SButton(glSurfaceView, activity, "", 11, 0, new IPressButton() {
			public void itemPressed(int id, ScanWordGrid grid) {
				Game.Instance.showDialog(101, Game.r.getString(R.string.info),
						Game.r.getString(R.string.info_inet_connect) + " " + DBUtil.traffic(), null);
			}
		});
		sWeb.setBlink(true);
	}

	/**
	 * Routes keys by which screen is attached: puzzle field first, then the splash screen with or
	 * without its about dialog, then the browser, and finally the first ScreenObject child.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mField.getParent() != null) {
			// Volume keys are checked before the action type, so every event zooms, both down and
			// up: one short press at scale 1.0 gives 1.1 then 1.21.
			if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
				mField.setScaleAtViewCenter(mField.getScale() * 1.1f);
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
				mField.setScaleAtViewCenter(mField.getScale() * 0.9f);
				return true;
			}
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
					mField.hideKeyboard();
					setAction(GameAction.ToggleSubMenu);
				} else if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && Settings.KEYBOARD_TYPE == 1) {
					mField.toggleKeyboard();
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (AdModule.useAdNetwork == 17) {
					Game.a.hideAd();
					if (Game.should_exit) {
						Game.Instance.finish();
						return true;
					}
				}
				if (mField.keyboardVisible()) {
					mField.hideKeyboard();
				} else if (mSubMenu.getParent() != null) {
					mSubMenu.hide();
				} else {
					showWait = true;
					// The check keeps an already pending action, such as a delete, from being
					// replaced by the unload.
					if (mSingleAction == GameAction.None) {
						setAction(GameAction.UnLoadScanWord);
					}
				}
				return true;
			}
		} else if (mSplash.getParent() != null && mSplash.mAboutDialog.getParent() == null) {
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				mActivity.finish();
			}
		} else if (mSplash.getParent() != null && mSplash.mAboutDialog.getParent() != null) {
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				mSplash.hideAbout();
				return true;
			}
		} else if (mBrowser.getParent() != null) {
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				mBrowser.back();
			}
			return true;
		}
		// Only the first ScreenObject in child order is asked, and its answer is returned even
		// when false.
		for (AngleObject object : mChilds) {
			if (object instanceof ScreenObject) {
				return ((ScreenObject) object).keyPressed(event);
			}
		}
		return false;
	}

	public boolean hasDraw() {
		return doDraw || ToolWait.mInstance.hasDraw() || super.hasDraw();
	}

	/**
	 * On the first frame each font texture is linked to GL, retrying until it has a hardware id;
	 * this blocks the render thread until every font is bound.
	 */
	public void draw(GL10 gl) {
		if (!fontsLoaded) {
			long now = SystemClock.uptimeMillis();
			while (Game.dialogFont9.mTexture.mHWTextureID < 0) {
				Game.dialogFont9.mTexture.linkToGL(gl);
			}
			while (Game.dialogFont12.mTexture.mHWTextureID < 0) {
				Game.dialogFont12.mTexture.linkToGL(gl);
			}
			while (Game.dialogFont16.mTexture.mHWTextureID < 0) {
				Game.dialogFont16.mTexture.linkToGL(gl);
			}
			while (Game.dialogFont30.mTexture.mHWTextureID < 0) {
				Game.dialogFont30.mTexture.linkToGL(gl);
			}
			while (Game.crossFont.mTexture.mHWTextureID < 0) {
				Game.crossFont.mTexture.linkToGL(gl);
			}
			while (Game.crossFontSmall.mTexture.mHWTextureID < 0) {
				Game.crossFontSmall.mTexture.linkToGL(gl);
			}

			while (Game.headerFontDigits.mTexture.mHWTextureID < 0) {
				Game.headerFontDigits.mTexture.linkToGL(gl);
			}
			while (Game.headerFont30.mTexture.mHWTextureID < 0) {
				Game.headerFont30.mTexture.linkToGL(gl);
			}
			Log.d(Game.TAG, "Load Fonts : " + (SystemClock.uptimeMillis() - now));
			fontsLoaded = true;
		}
		// Children are drawn before the wait indicator so the indicator stays on top; doDraw is
		// cleared only after both.
		super.draw(gl);
		ToolWait.mInstance.draw(gl);
		doDraw = false;
	}

	/**
	 * Marks each newly attached object for drawing so the new screen appears without waiting for a
	 * redraw.
	 */
	public AngleObject addObject(AngleObject obj) {
		obj.doDraw = true;
		return super.addObject(obj);
	}

	/**
	 * A modal child gets the touch first; if it does not consume it, children are tried from last
	 * added (topmost) to first until one consumes it.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (modal == null || !((ScreenObject) modal).onTouchEvent(event)) {
			for (int i = mChilds.length - 1; i >= 0; i--) {
				AngleObject child = mChilds[i];
				if (child instanceof ScreenObject) {
					boolean consumed = ((ScreenObject) child).onTouchEvent(event);
					if (consumed) {
						return consumed;
					}
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Actions queued for step(); each id equals the constant's position in the declaration.
	 */
	public enum GameAction {
		None(0), LoadScanWord(1), UnLoadScanWord(2), ReLoadScanWord(3), ShowSubMenu(4), ToggleSubMenu(5), HideSubMenu(6), EraseScanword(7), DeleteScanword(8), LoadBrowser(9), UnLoadBrowser(10), ShowDialog(11), HideDialog(
				12), ReadMessage(13), PublishResult(14), GoNextScanword(15), InputDone(16), ShowNameInput(17), ShowSMSInput(18), ShowSMSInputDone(
				19), WipeData(20);
		public int id = 0;

		GameAction(int id) {
			this.id = id;
		}
	}

	public GameAction getAction() {
		return mSingleAction;
	}

	public void setAction(GameAction action) {
		synchronized (sync) {
			mSingleAction = action;
		}
	}
	
	public void showInetIcon(boolean show) {
		if (show) {
			addObject(sWeb);
		} else {
			removeObject(sWeb);
		}
	}
	/**
	 * The lock is held for the whole dispatch, including network calls, so setAction from another
	 * thread waits until the step finishes.
	 */
	@Override
	public void step(float timeDelta) {
		synchronized (sync) {
			if (sWeb.isVisible()) {
				sWeb.mBaseScale = AngleSurfaceView.rScale * 0.8f;
				sWeb.x = 10*AngleSurfaceView.rScale;
				sWeb.y = 10*AngleSurfaceView.rScale;
			}
			// mRedrawCountdown counts down from 10. Once it passes -30, about 40 seconds of step time
			// later, it resets and forces a redraw.
			this.mRedrawCountdown -= timeDelta;
			if (mRedrawCountdown < -30) {
				mRedrawCountdown = 10;
				doDraw = true;
			}
			// Guards against setAction(null); the reset takes a whole step, with no action run.
			if (mSingleAction == null){
				mSingleAction = GameAction.None;
			}else if (showWait) {
				showWait = false;
				ToolWait.show();
			} else {
				switch (mSingleAction) {
				// Finds the open grid's index in the id list and moves to the next, wrapping at
				// the end: with ids [3,7,12], 7 leads to 12 and 12 leads to 3; an id not in the
				// list counts as index 0, so it leads to 7.
				case GoNextScanword:
					if (mAvailableScans == null) {
						mAvailableScans = Game.mDB.listScanWordIDs();
					}
					if (mAvailableScans != null) {
						int index = 0;
						ScanWordGrid g = this.mField.getScan();
						for (int i = 0; i < mAvailableScans.length; i++) {
							if (mAvailableScans[i] == g.mID) {
								index = i;
								break;
							}
						}
						if (index < mAvailableScans.length - 1) {
							mCurrentScanwordId = mAvailableScans[index + 1];
						} else {
							mCurrentScanwordId = mAvailableScans[0];
						}
						ToolWait.show();
						// Returns early instead of breaking so ReLoadScanWord stays pending for
						// the next step; this also skips super.step for this frame.
						mSingleAction = GameAction.ReLoadScanWord;
						return;
					}
					break;
				// Stores the id as "recent" before loading, so a restart reopens this puzzle.
				case ReLoadScanWord: {
					SharedPreferences settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("recent", mCurrentScanwordId);
					editor.commit();
					mField.reLoadScan(Game.mDB.getScanWord(mCurrentScanwordId));
					ToolWait.hide();
				}
					break;
				// Needs a non-null id list; loadState picks and loads the grid, then splash and
				// browser are released and the field attached with free orientation. On an
				// exception the wait indicator is hidden and the current screen stays.
				case LoadScanWord: {
					try {
						if (mAvailableScans == null) {
							mAvailableScans = Game.mDB.listScanWordIDs();
							if (mAvailableScans == null) {
								ToolWait.hide();
								mSingleAction = GameAction.None;
								return;
							}
						}
						loadState();
						ToolWait.hide();
						this.removeObject(mSplash);
						mSplash.release();
						mBrowser.release(true);
						this.removeObject(mBrowser);
						addObject(mField);
						Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(Game.TAG, e.getMessage(), e);
						ToolWait.hide();
					}
				}
					break;
				case UnLoadScanWord: {
					// Saving must come before cleanField, which would otherwise discard the
					// progress being saved.
					saveState();
					mField.cleanField();
					ToolWait.hide();
					this.removeObject(mField);
					mSubMenu.hide();
					// Returns to the splash screen or the browser according to mPrevScreen.
					switch (mPrevScreen) {
					case 0:
						mBrowser.release(true);
						this.removeObject(mBrowser);
						mSplash.reinit();
						addObject(mSplash);
						mPrevScreen = 0;
						Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						break;
					case 1:
						mPrevScreen = 1;
						this.removeObject(mSplash);
						mSplash.release();
						mBrowser.reinit();
						addObject(mBrowser);
						break;

					}
					doDraw = true;
				}
					break;
				case ShowSubMenu: {
					addObject(mSubMenu);
				}
					break;
				case HideSubMenu:
					mSubMenu.hide();
					break;
				// Looks for an attached SubMenu among the children to decide between showing and
				// hiding it.
				case ToggleSubMenu:
					SubMenu submenu = null;
					for (AngleObject obj : mChilds) {
						if (obj instanceof SubMenu) {
							submenu = (SubMenu) obj;
							break;
						}
					}
					if (submenu == null) {
						if (mField != null) {
							mField.hideKeyboard();
						}
						addObject(mSubMenu);
					} else {
						submenu.hide();
					}
					break;
				case EraseScanword:
					mField.erase();
					break;
				// Same return path as UnLoadScanWord but without saveState, since the puzzle
				// itself is being deleted.
				case DeleteScanword:
					mField.cleanField();
					ToolWait.hide();
					mField.deleteScanword();
					mSubMenu.hide();
					removeObject(mField);
					switch (mPrevScreen) {
					case 0:
						mBrowser.release(true);
						this.removeObject(mBrowser);
						mSplash.reinit();
						addObject(mSplash);
						mPrevScreen = 0;
						Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						break;
					case 1:
						mPrevScreen = 1;
						this.removeObject(mSplash);
						mSplash.release();
						mBrowser.reinit();
						addObject(mBrowser);
						break;

					}
					break;
				// If a puzzle is open its progress is saved before it is removed; the browser then
				// becomes the return target.
				case LoadBrowser:
					if (mField.getParent() != null) {
						saveState();
						mField.cleanField();
					}
					removeObject(mSplash);
					mSplash.release();
					removeObject(mField);
					mBrowser.reinit();
					addObject(mBrowser);
					mPrevScreen = 1;
					ToolWait.hide();
					Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					break;
				case UnLoadBrowser:
					ToolWait.hide();
					mBrowser.release(true);
					this.removeObject(mBrowser);
					Game.Instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					mPrevScreen = 0;
					mSplash.reinit();
					addObject(mSplash);
					break;
				case ReadMessage:
					if (mSplash.mViewMessage != null) {
						Game.mDB.readMessage(mSplash.mViewMessage.id);
						mSplash.checkMessages();
					}
					break;
				// Builds a key from device id, the grid's start time and its id, and posts it; a
				// null, empty or "-1" reply stores the key in the database with postPoneRateResult
				// and skips the dialog.
				case PublishResult:
					try {
						ScanWordGrid g = mField.getScan();
						long time = g.start_time;
						String key = DBUtil.getKey(new Object[] { Game.DeviceID(), time, g.mID });
						String ret = DBUtil.postLocation(new String[] { "r", "k" }, new String[] { "f", key });
						if (ret == null || ret.equals("-1") || ret.length() <= 0) {
							Game.mDB.postPoneRateResult(key);
							break;
						}
						// The reply is expected to be comma-separated: rate, points, position,
						// total rank, total points. A malformed number or too few fields are
						// caught below.
						String[] info = ret.split(",");
						// For example, the reply "4.5,120,3,17,980" sets rate 4.5, points 120,
						// position 3, total rank 17 and total points 980; the rate is saved into
						// the grid before the rank dialog opens.
						g.rate = Float.parseFloat(info[0]);
						int points = Integer.parseInt(info[1]);
						int cross_pos = Integer.parseInt(info[2]);
						int tot_rank = Integer.parseInt(info[3]);
						int tot_points = Integer.parseInt(info[4]);
						Game.mDB.updateGrid(g);
						RankDialog rankDialog = new RankDialog(mGLSurfaceView, Game.Instance, g, points, cross_pos, (int) time,
								tot_points, tot_rank);
						this.addObject(rankDialog);
					} catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
						nfe.printStackTrace();
					}

					break;
				// Empty input is ignored. A name shorter than 4 characters or failing the
				// word_regexp_all pattern shows the too-short error; a "-1" reply shows the
				// name-used error, and any other reply stores the name.
				case InputDone:
					if (Game.mInputData != null && Game.mInputData.length() > 0) {
						if (Game.mInputData.length() >= 4 && Game.mInputData.matches(Game.r.getString(R.string.word_regexp_all))) {
							String info = DBUtil.encrypt(Game.DeviceID() + "," + Game.mInputData);
							String ret = DBUtil.postLocation(new String[] { "b", "k" }, new String[] { "streg", info });
							if ("-1".equals(ret)) {
								Game.Instance.showDialog(101, Game.r.getString(R.string.error),
										Game.r.getString(R.string.name_used), null);
								break;
							}
							Game.mDB.setParameter("username", Game.mInputData);
							this.mSplash.requestStatistic();
						} else {
							Game.Instance.showDialog(101, Game.r.getString(R.string.error),
									Game.r.getString(R.string.name_too_short), null);
						}
					}
					break;
				// When the folder has no key, the text before the first "|" of its icon is used
				// instead, e.g. icon "a|b" gives key "a"; only an "ok" reply completes the
				// purchase.
				case ShowSMSInputDone:
					if (Game.mInputData != null && Game.mInputData.length() > 0) {
						String key = mBrowser.mCurrentFolder.f.key;
						String icon = mBrowser.mCurrentFolder.f.icon;
						if ((key == null || key.length() == 0)) {
							if (icon != null && icon.length() > 0) {
								key = icon.split("\\|")[0];
							}
						}
						String skey = DBUtil.encrypt(Game.DeviceID() + "," + Game.mInputData + "," + key + "," + mBrowser.mCurrentFolder.f.id);
						String res = DBUtil.postLocation(new String[] { "b", "k" }, new String[] { "sms", skey });
						if ("ok".equals(res)) {
							mBrowser.smsBuyDone();
						} else {
							Game.Instance.showDialog(101, Game.r.getString(R.string.error),
									Game.r.getString(R.string.err_sms_wrong_key), null);
						}
					}
					break;
				}
				// Reached after every case that breaks, including the early breaks, so each action
				// runs once.
				mSingleAction = GameAction.None;
			}
		}
		// Children step after the lock is released.
		super.step(timeDelta);
	}

	/**
	 * Removing the dialog before re-adding it keeps it from being attached twice and places it
	 * last among the children.
	 */
	public void showDialog(boolean show, String label, String header, String btn1, String btn2, DialogInterface.OnClickListener l1,
			DialogInterface.OnClickListener l2) {
		if (show) {
			removeObject(mDialog);
			mDialog.setData(label, header, btn1, btn2, l1, l2);
			addObject(mDialog);
		} else {
			removeObject(mDialog);
		}
	}

	/**
	 * Negative ids are commands (-3 browser, -4 settings, -2 delete, -1 erase), 0 does nothing and
	 * any other value is a scanword id to open.
	 */
	@Override
	public void itemPressed(int id, ScanWordGrid grid) {
		switch (id) {
		case -3:
			setAction(GameAction.LoadBrowser);
			break;
		case -4:
			Intent startIntent = new Intent(Game.Instance, SettingsActivity.class);
			Game.Instance.startActivity(startIntent);
			break;
		case -2:
			// Scanwords with ids below 10 cannot be deleted; otherwise DeleteScanword goes to a
			// confirmation dialog instead of running directly.
			if (this.mField.getScanId() < 10) {
				Game.Instance.showDialog(101, Game.r.getString(R.string.warning),
						Game.r.getString(R.string.can_not_delete_embeded), null);
				break;
			}
			Game.Instance.showDialog(100, Game.r.getString(R.string.delete) + ": " + this.mField.getScanName(),
					Game.r.getString(R.string.delete_warning), GameAction.DeleteScanword);
			break;
		case -1: {
			Game.Instance.showDialog(100, Game.r.getString(R.string.erase) + ": " + this.mField.getScanName(),
					Game.r.getString(R.string.sure_erase), GameAction.EraseScanword);
		}
			break;
		case 0:
			break;
		default:
			// On the puzzle screen a different id reloads in place and the same id is ignored;
			// elsewhere the id is stored as "recent" for loadState to pick up.
			if (mField.getParent() != null) {
				if (mCurrentScanwordId != id) {
					showWait = true;
					mCurrentScanwordId = id;
					setAction(GameAction.ReLoadScanWord);
				}
			} else {
				showWait = true;
				SharedPreferences settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("recent", id);
				editor.commit();
				setAction(GameAction.LoadScanWord);
			}
			break;
		}
	}

	public void destroy() {
		this.mField.destroy();
	}

	/**
	 * The field supplies name and placeholder pairs; the placeholder's type chooses the getter,
	 * with 0 as default and NaN floats turned into 0. The puzzle is then the "recent" id, or the
	 * first listed id when that is 0, missing or has no data.
	 */
	public void loadState() {
		long now = SystemClock.uptimeMillis();
		SharedPreferences settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
		List<Object[]> keys = this.mField.loadKeys();
		for (Object[] el : keys) {
			if (el[1] instanceof Float) {
				float value = settings.getFloat((String) el[0], 0);
				if (Float.isNaN(value)) {
					value = 0;
				}
				el[1] = value;
			} else if (el[1] instanceof Integer) {
				el[1] = settings.getInt((String) el[0], 0);
			} 
		}
		this.mField.load(keys);
		
		mCurrentScanwordId = settings.getInt("recent", 0);
		if (mAvailableScans==null){
			mAvailableScans = Game.mDB.listScanWordIDs();
		}
		if (mCurrentScanwordId == 0 && mAvailableScans!=null) {
			mCurrentScanwordId = mAvailableScans[0];
		}

		ScanWordGrid g = Game.mDB.getScanWord(mCurrentScanwordId);
		// With no grid and no id list, only the error dialog is shown and the field keeps the
		// loaded keys but no puzzle.
		if (g == null && mAvailableScans == null) {
			Game.Instance
					.showDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.err_no_scans), null);
			Log.d(Game.TAG, "Load State : " + (SystemClock.uptimeMillis() - now));
			return;
		}
		if (g == null) {
			mCurrentScanwordId = mAvailableScans[0];
			g = Game.mDB.getScanWord(mCurrentScanwordId);
		}

		if (g.mScanData == null || g.mScanData.length == 0) {
			mCurrentScanwordId = mAvailableScans[0];
			g = Game.mDB.getScanWord(mCurrentScanwordId);
		}

		mField.loadScan(g);
		Log.d(Game.TAG, "Load State : " + (SystemClock.uptimeMillis() - now));
	}

	/**
	 * Mirrors loadState: only Float and Integer values are written, other types are skipped, and
	 * "recent" is saved in the same commit.
	 */
	public void saveState() {
		SharedPreferences settings = mActivity.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		List<Object[]> save = this.mField.save();
		if (save != null) {
			for (Object[] el : save) {
				if (el[1] instanceof Float) {
					editor.putFloat((String) el[0], (Float) el[1]);
				} else if (el[1] instanceof Integer) {
					editor.putInt((String) el[0], (Integer) el[1]);
				} 
			}
		}
		editor.putInt("recent", mCurrentScanwordId);
		editor.commit();
	}

}
