/*
 * Shows a scrollable, OpenGL-drawn list of scanword folders and grids, refreshes it from a server
 * on a background thread, and starts grid downloads, folder downloads and purchases. fillFileTree
 * builds the rows in mMenus from the local database and then hands the same folder id to the
 * worker thread through loadInetId. On the worker, run calls fillInetTreeProcess, which merges the
 * server listing into the database and htFoldersIds and rebuilds or patches mMenus. Touch handling
 * on the UI thread and the billing handler only fill request fields (mGridToLoad, mFolderToLoad,
 * mFolderToPurchase, mFolderToGetPurchased), and the worker polls and clears them. mMenus is
 * locked on its own monitor wherever it is drawn, hit-tested or rebuilt, and testBorders keeps
 * mScrollTotal between -mMaxPos and mMinPos.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.R;
import com.obnevo.scanwords.billing.BillingHelper;
import com.obnevo.scanwords.billing.BillingSecurity;
import com.obnevo.scanwords.billing.BillingService;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * The worker thread runs run() on this same instance, so the request fields, mCurrentFolder and
 * mMenus are shared between the UI thread and that worker.
 */
public class ScanBrowser extends ScreenObject implements Runnable {

	/* Browser for choosing scanwords from the internet or local storage.
	 * Tapping the top strip toggles local mode.
	 */
	private boolean interrupted;
	/**
	 * True from ACTION_DOWN to ACTION_UP; step applies fling inertia only while it is false.
	 */
	private boolean isScrolling;
	/**
	 * Together with mSavedTime, mSavedX and mSavedY, this is a snapshot taken at ACTION_DOWN:
	 * moves add the finger offset to it, and ACTION_UP derives the fling speed from it.
	 */
	private float mSavedScroll;
	private long mSavedTime;
	private float mSavedX;
	private float mSavedY;
	/**
	 * Pixels added to mScrollTotal per step; step multiplies it by 0.94 each time and stops once
	 * its magnitude is 0.2 or less.
	 */
	private float mScrollSpeed;
	long start_time;

	float mShowSteps = 5.0f;
	/**
	 * Top offset of the list in pixels; a tap above it is handled as a tap on the top strip, not
	 * on a row.
	 */
	float mBrowserPos = 20f;
	/**
	 * One crop-rectangle buffer that draw reuses for every crop-rect texture draw and passes to
	 * each ScanItem.draw.
	 */
	private int[] mTextureIV = new int[4];

	/**
	 * Current scroll offset: 0 at the top and negative as the list moves up, because testBorders
	 * caps it at mMinPos (0).
	 */
	float mScrollTotal = 0;

	/**
	 * Time of the last touch event of any kind, stored at the end of onTouchEvent; ACTION_UP
	 * compares against it to tell a tap from a drag.
	 */
	private long mLastClick = 0;
	private AngleVector mClickPosition = new AngleVector();

	private int mMinPos = 0;
	/**
	 * Only a starting value; step recomputes it on every frame from the row count.
	 */
	private int mMaxPos = (int) (1024 + mBrowserPos);

	/**
	 * Supplies the random number appended to the device id before it is encrypted into the folder
	 * request.
	 */
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * Row height in pixels; added() rescales it by rScale, and mtPadding is the gap between rows.
	 */
	int mtHeight = 100;
	int mtPadding = 10;

	/**
	 * Row under the finger since ACTION_DOWN, highlighted by ScanItem.draw and cleared on
	 * ACTION_UP.
	 */
	ScanItem mSelected = null;
	AngleString sUpdating = new AngleString(Game.dialogFont16,
			Game.r.getString(R.string.waiting), 5, 20, 0);
	public boolean isLocalMode = false;

	/**
	 * Folder whose contents are listed, or null at the root; both fillFileTree and the worker's
	 * fillInetTreeProcess write it.
	 */
	ScanFolder mCurrentFolder;

	Hashtable<Integer, ScanFolder> htFoldersIds = new Hashtable<Integer,ScanFolder>(); // the worker fills it, the UI thread reads it
	/**
	 * Time of the last applied server refresh per folder id; fillInetTreeProcess skips a folder
	 * refreshed less than 6 s ago.
	 */
	HashMap<Integer, Long> htFoldersLastUpdate = new HashMap<Integer,Long>();
	/**
	 * Folder id waiting for a server refresh; Integer.MIN_VALUE means no request is pending.
	 */
	int loadInetId = Integer.MIN_VALUE;
	/**
	 * This field and the three below are job slots: the UI thread or the billing handler sets one,
	 * and run handles it on its next pass and sets it back to null.
	 */
	ScanWordGrid mGridToLoad = null;
	ScanFolder mFolderToLoad = null; 
	ScanFolder mFolderToPurchase = null; 
	ScanFolder mFolderToGetPurchased = null; 
	/**
	 * Runs when billing reports a completed transaction; if the latest purchase succeeded and a
	 * folder is open, it queues that folder for the paid download and shows the wait indicator.
	 */
	public Handler mTransactionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (BillingHelper.latestPurchase.isPurchased()) {
				if (mCurrentFolder != null) {
					mFolderToPurchase = mCurrentFolder;
					ToolWait.show();	
				}
			}
		}
	};
	
	Thread mInetThread = null;
	
	/**
	 * Set by run while a server refresh is in progress, so draw blinks the waiting label.
	 */
	boolean updating = false;
	/**
	 * Brightness of the blinking label; draw moves it by updateColorStep each frame and reverses
	 * direction at the ends.
	 */
	float updateColor = 0;
	float updateColorStep = 0.1f;
	
	Context mContext;
	AngleSurfaceView mGLSurfaceView;
	IPressButton selector;
	ArrayList<ScanItem> mMenus;
	/**
	 * Starts the billing service and registers mTransactionHandler, so purchase results come back
	 * to this browser.
	 */
	public ScanBrowser(AngleSurfaceView view, Context cnt, IPressButton selector) {
		mContext = cnt;
		mGLSurfaceView = view;
		this.selector = selector;
		mMenus = new ArrayList<ScanItem>();
		mContext.startService(new Intent(mContext, BillingService.class));
    	BillingHelper.setCompletedHandler(mTransactionHandler);
	}
	
	/**
	 * Clears doDraw first; any part that still needs another frame sets it back to true. Draws the
	 * background with crop-rect texture draws, then the rows, then the waiting label.
	 */
	@Override
	public void draw(GL10 gl) {
		doDraw = false;
		if (Game.mTileTex.mHWTextureID > -1) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mSplashTexture.mHWTextureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); // Full Brightness.
			// The crop rectangle holds left, bottom, width and height in texels; this 16-texel
			// strip is drawn 16 pixels wide at the left edge.
			mTextureIV[0] = 600;
			mTextureIV[1] = 396;
			mTextureIV[2] = 16;
			mTextureIV[3] = 0xffffffff;

			((GL11) gl).glTexParameteriv(GL11.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			((GL11Ext) gl).glDrawTexfOES(0, 0, 0.0f, 16, AngleSurfaceView.roHeight);
			
			// A crop one texel wide, stretched over the rest of the screen width, fills the
			// background to the right of the strip.
			mTextureIV[0] = 615;
			mTextureIV[1] = 396;
			mTextureIV[2] = 1;
			mTextureIV[3] = 0xffffffff;
			((GL11) gl).glTexParameteriv(GL11.GL_TEXTURE_2D,
					GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			((GL11Ext) gl).glDrawTexfOES(16, 0, 0.0f, AngleSurfaceView.roWidth - 16, AngleSurfaceView.roHeight);
			
			// The full-screen overlay is drawn only outside local mode.
			if (!isLocalMode) {
				mTextureIV[0] = 600;
				mTextureIV[1] = 769;
				mTextureIV[2] = 200;
				mTextureIV[3] = -200;
	
				((GL11) gl).glTexParameteriv(GL11.GL_TEXTURE_2D,
						GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
				((GL11Ext) gl).glDrawTexfOES(0, 0, 0.0f, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
			}
		} else {
			// The texture has no GL id yet, so it is linked now and another frame is requested.
			Game.mSplashTexture.linkToGL(gl);
			doDraw = true;
		}
		
		// Locked because the worker can clear and refill mMenus while a frame is drawn.
		if (mMenus != null) {
			synchronized (mMenus) {
				for (ScanItem t : mMenus) {
					if (t != null)
						t.draw(gl ,mTextureIV);
				}
			}
		}
		// With a step of 0.1 the value goes up to about 1, the step flips to -0.1, it falls to
		// about 0, and the step flips again, so the label pulses while doDraw keeps frames coming.
		if (updating) {
			updateColor += updateColorStep;
			if (updateColor <= 0 || updateColor >= 1) {
				updateColorStep = -updateColorStep;
			}
			this.sUpdating.color(updateColor,updateColor,updateColor,1);
			// Right-aligns the label, leaving twice the padding at the right edge.
			sUpdating.mPosition.mX = AngleSurfaceView.roWidth - sUpdating.getWidth() - mtPadding * 2 ;
			doDraw = true;
			this.sUpdating.draw(gl);
		}
		

		super.draw(gl);
	}

	/**
	 * Runs when the browser is shown: resets the scroll, scales the row height and label, and
	 * reloads the current folder, or the root (-1) if none is open.
	 */
	@Override
	public void added() {
		mScrollTotal = 0;
		mtHeight = (int) (100 * AngleSurfaceView.rScale);
		sUpdating.mScale = 0.8f * AngleSurfaceView.rScale; 
		start_time = SystemClock.uptimeMillis();
		fillFileTree(mCurrentFolder != null ? mCurrentFolder.id : -1);
		
	}

	/**
	 * Builds the rows for folder parent from the database, where -1 means the root. The row order
	 * is: root and up (not at the root), subfolders, a buy row if the folder has a key, at most
	 * one get-all row, then the grids. For example, folder 7 with two subfolders, a key, and three
	 * grids of which one is fake gives positions 0 root, 1 up, 2–3 folders, 4 buy, 5 get all, 6–8
	 * grids.
	 */
	private void fillFileTree(int parent) {
		// Uses the server-updated copy from htFoldersIds when there is one, so the key and
		// purchased fields from the last refresh are kept.
		mCurrentFolder = htFoldersIds.get(parent);
		if (mCurrentFolder == null)
			mCurrentFolder = Game.mDB.getFolder(parent);
		synchronized (mMenus) {
			ArrayList<ScanFolder> listFolders = Game.mDB.getScanFolders(parent);

			// At the root, grids are read from folder 0 instead of -1.
			ArrayList<ScanWordGrid> list = Game.mDB.getScanWords(
					10000, parent > -1 ? parent : 0, "id", "asc");
			
			mMenus.clear();
			int pos = 0;

			// Negative ids mark action rows: -2 root, -1 up, -3 get all, -4 buy; other rows carry
			// the folder or grid id.
			if (parent > -1) {
				mMenus.add(new ScanItem(this, 0, Game.r.getString(R.string.root),
						true, null,null, -2));
				mMenus.add(new ScanItem(this, 1, Game.r.getString(R.string.up),
						true, null,null, -1));
				pos += 2;
			}

			for (ScanFolder f : listFolders) {
				mMenus.add(new ScanItem(this, pos, f.name, true, null , f, f.id));
				pos++;
			}
			
			if (mCurrentFolder != null && mCurrentFolder.key != null) {
				mMenus.add(new ScanItem(this, pos,
						Game.r.getString(R.string.buy), false, null, null, -4));
				pos++;
			}
			
			// The loop stops at the first fake grid, so one get-all row is added however many
			// grids are fake; a selling folder gets the free wording.
			for (ScanWordGrid g : list) {
				if (g.isFake()) {
					if (mCurrentFolder != null && mCurrentFolder.isSelling()) {
						mMenus.add(new ScanItem(this, pos, Game.r.getString(R.string.get_all_free), false, null, null, -3));
					} else {
						mMenus.add(new ScanItem(this, pos, Game.r.getString(R.string.get_all), false, null, null, -3));
					}
					pos++;
					break;
				}
			}
			for (ScanWordGrid g : list) {
				// Grids that are not fake are already downloaded and get the downloaded suffix.
				mMenus.add(new ScanItem(this, pos, g.isFake() ? g.mName
						: g.mName + Game.r.getString(R.string.downloaded), false, g,null ,g.mID));
				pos++;
			}
		}
		
		// The local list is shown at once, and the worker may replace it when the server reply
		// arrives.
		fillInetTree(parent);
		
		// Clamps the old scroll offset against the mMaxPos computed in the last step.
		testBorders();
		doDraw = true;
	}
	
	/**
	 * Records which folder to fetch and makes sure a worker thread is running. Repeat calls while
	 * a thread is alive only overwrite loadInetId, so only the latest request is served.
	 */
	private void fillInetTree(int pId) {
		// With internet off, only the local list built by fillFileTree is shown.
		if (!Settings.USE_INTERNET)
			return;
		loadInetId = pId;
		if (mInetThread == null || !mInetThread.isAlive()) {
			// Cleared because the last worker exits by setting it, and step sets it once the
			// browser dies.
			interrupted = false;
			mInetThread = new Thread(this);
			mInetThread.start();	
		}
	}
	/**
	 * Runs on the worker thread. It returns early when offline or when this folder was refreshed
	 * less than 6 s ago. For example, a refresh at T followed by a call at T+5000 ms is skipped,
	 * since 5000 < 6000. A folder never refreshed has lastUpdate 0 and always passes.
	 */
	private void fillInetTreeProcess(int pId) {
		
		if (!isOnline())
			return; 
			
		long lastUpdate = 0;
		if (htFoldersLastUpdate.containsKey(pId))
			 lastUpdate = htFoldersLastUpdate.get(pId); 
		if ((new Date().getTime() - lastUpdate) < 1000 * 6)
			return;

		
		mCurrentFolder = htFoldersIds.get(pId);
		if (mCurrentFolder == null)
			mCurrentFolder = Game.mDB.getFolder(pId);

		boolean refresh = false;
		ArrayList<ScanFolder> listFolders = new ArrayList<ScanFolder>();
		ArrayList<ScanWordGrid> list = new ArrayList<ScanWordGrid>();
		// Asks the server for the subfolders of the current folder (an empty id at the root),
		// sending the encrypted device id plus a random number.
		try {
			String folders = DBUtil
					.postLocation(
							new String[] { "b", "l", "k" },
							new String[] {
									"lm",
									(mCurrentFolder != null ? ""
											+ mCurrentFolder.id : ""),
								DBUtil.encrypt(Game.DeviceID() + "," + sRandom.nextDouble()),
							});
			if (folders != null) {
				// Records are separated by ';' and fields by '^': parent id, id, name, version, an
				// optional description, and an optional encrypted field that splits on '|' into
				// the key (index 0) and the purchased flag (index 2). Any parse error throws to
				// the catch, so nothing is applied and no refresh time is stored.
				String[] nfldrs = folders.split(";");
				for (String f : nfldrs) {
					if (f != null && f.length() != 0) {
						String[] fldrs = f.split("\\^");
						int parent_id = Integer.parseInt(fldrs[0]);
						int id = Integer.parseInt(fldrs[1]);
						String name = fldrs[2];
						int version = Integer.parseInt(fldrs[3]);
						String desc = "";
						if (fldrs.length >= 5) 
							desc = fldrs[4];
						String key = null;
						String purchased = null;
						
						if (fldrs.length >= 6) {
							String[] keys = DBUtil.decrypt(fldrs[5]).split("\\|"); 
							key = keys[0];
							purchased = keys[2];
						}
						

						// An unknown folder is inserted into the database. A known one is updated
						// in memory when the server version is newer or it has no grids stored
						// locally. Either case marks it changed and forces a rebuild.
						ScanFolder sf = Game.mDB.getFolder(id);
						ArrayList<ScanWordGrid> mscans = Game.mDB.getScanWords( 1, id, "id","asc");
						if (sf == null) {
							sf = new ScanFolder(id, pId, name, version, desc, "", 0);
							sf.changed = true;
							Game.mDB.insertFolder(id, parent_id, name, desc, version);
							refresh = true;
						} else if (sf.version < version || mscans.size() == 0) {
							sf.version = version;
							sf.name = name;
							sf.description = desc;
							sf.parent_id = parent_id;
							sf.changed = true;
							refresh = true;
						}
						// A description-only change also marks the folder changed.
						if (!sf.changed && !desc.equalsIgnoreCase(sf.description)) {
							sf.description = desc;
							sf.changed = true;
							refresh = true;
						}
						// Overwritten on every refresh, and set to null when the record has no
						// encrypted field.
						sf.key = key;
						sf.purchased = purchased;
						listFolders.add(sf);
						if (htFoldersIds.containsKey(id))
							htFoldersIds.remove(id);
						htFoldersIds.put(id, sf);
						
					}
				}
			}
			// Grids are fetched only when the cached entry for the requested folder is marked
			// changed.
			ScanFolder sfolder = htFoldersIds.get(pId); 
			boolean readInetData = sfolder != null ? sfolder.changed : false;
			if (mCurrentFolder != null) {
				if (readInetData) {
					String scans = DBUtil.postLocation(
							new String[] { "b", "g" },
							new String[] { "gm", "" + mCurrentFolder.id });
					if (scans != null && scans.length() > 0) {
						// Grid lines are separated by CRLF and fields by commas: field 0 is the
						// id, field 1 the name, fields 2 and 3 the columns and rows, and field 5
						// equal to "0" marks the grid blocked.
						String[] scanArr = scans.split("\r\n");
						for (String scan : scanArr) {
							if (scan != null && scan.length() != 0) {
								String[] sInfo = scan.split(",");
								boolean blocked = ("0".equals(sInfo[5]));
								ScanWordGrid g = new ScanWordGrid(
										Integer.parseInt(sInfo[0]),
										Integer.parseInt(sInfo[2]), Integer
												.parseInt(sInfo[3]), sInfo[1],
										mCurrentFolder.name, blocked ,0);
								ScanWordGrid gReal = Game.mDB
										.getScanWord(g.mID);
								// A grid already stored under another folder is moved to this one.
								if (gReal != null && gReal.mFolderId != mCurrentFolder.id)
									Game.mDB.updateGridFolder(gReal, mCurrentFolder.id);
								// Unknown grids are stored as ghost records, with -1 for blocked
								// and 0 otherwise. Ghost or fake grids force a rebuild, while
								// downloaded grids keep their stored record and get the downloaded
								// suffix.
								if (gReal == null || gReal.isFake()) {
									if (gReal == null) {
										Game.mDB.insertGhostScanWord(g.mID,
												g.mCols, g.mRows, g.mName, "",
												pId, (blocked ? -1 : 0), 0);
									}
									refresh = true;
								} else {
									gReal.mName = gReal.mName
											+ Game.r.getString(R.string.downloaded);
									g = gReal;
								}
								list.add(g);
							}
						}
					}
					// Clearing changed and saving the folder stops the next refresh from fetching
					// grids again unless the server reports a newer version.
					if (sfolder != null) {
						sfolder.changed = false;
						Game.mDB.updateFolder(sfolder.id, sfolder.parent_id, sfolder.name, sfolder.version, sfolder.description);
					}
				}
			}
		} catch (Exception e) {
			// server or parse errors leave the current list untouched
			return;
		}
		// If the user opened another folder during the request, loadInetId is set again and these
		// results are thrown away, so an old listing never overwrites the new folder.
		if (loadInetId == Integer.MIN_VALUE) {
			// A full rebuild in the same row order as fillFileTree, built from the server data.
			// Grid names need no suffix here, because downloaded grids already got it above.
			if (refresh) {
				synchronized (mMenus) {
					mMenus.clear();
					int pos = 0;

					if (pId > -1) {
						mMenus.add(new ScanItem(this, 0, Game.r
								.getString(R.string.root), true, null,null, -2));
						mMenus.add(new ScanItem(this, 1, Game.r
								.getString(R.string.up), true, null, null,-1));
						pos += 2;
					}
					for (ScanFolder f : listFolders) {
						mMenus.add(new ScanItem(this, pos, f.name,
								true, null ,f, f.id));
						pos++;
					}
					if (mCurrentFolder != null && mCurrentFolder.key != null) {
						mMenus.add(new ScanItem(this, pos,
								Game.r.getString(R.string.buy), false, null, null, -4));
						pos++;
					} 
					
					for (ScanWordGrid g : list) {
						if (g.isFake()) {
							if (mCurrentFolder != null && mCurrentFolder.isSelling()) {
								mMenus.add(new ScanItem(this, pos, Game.r.getString(R.string.get_all_free), false, null, null, -3));
							} else {
								mMenus.add(new ScanItem(this, pos, Game.r.getString(R.string.get_all), false, null, null, -3));
							}
							pos++;
							break;
						}
					}
					
					for (ScanWordGrid g : list) {
						mMenus.add(new ScanItem(this, pos, g.mName,
								false, g,null ,g.mID));
						pos++;
					}
					testBorders();
					doDraw = true;
				}
			} else {
				// Nothing structural changed, so the existing folder rows are patched in place
				// with the new description, key and purchased flag.
				synchronized (mMenus) {
					for(ScanItem t : mMenus) {
						if (t.folder != null) {
							ScanFolder f = htFoldersIds.get(t.folder.id);
							if (f != null) {
								if (f.description != null && !f.description.equals(t.folder.description)) {
									t.folder.description = f.description;
									t.desc.set(f.description);
								}
								t.folder.key = f.key;
								t.folder.purchased = f.purchased;
							}
						}
					}
				}
			}
			// The refresh time is stored only when the results were applied, so a dropped refresh
			// can run again at once.
			if (htFoldersLastUpdate.containsKey(pId))
				htFoldersLastUpdate.remove(pId);
			htFoldersLastUpdate.put(pId, new Date().getTime());
		}
	}
	
	/**
	 * True only when an active network exists and is connected.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return netInfo != null && netInfo.isConnected();
	}

	/**
	 * ACTION_DOWN saves the start point, ACTION_MOVE scrolls by the finger offset, and ACTION_UP
	 * sets the fling speed and checks for a tap. Every event is consumed and requests a redraw.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isScrolling = true;
			mSavedX = event.getX();
			mSavedY = event.getY();
			mSavedScroll = mScrollTotal;
			mSavedTime = SystemClock.uptimeMillis();
			mClickPosition.mX = event.getX();
			mClickPosition.mY = event.getY();
			mSelected = getSelected(event.getY());
			break;

		case MotionEvent.ACTION_MOVE:
			int dragOffset = ((int) (event.getY() - mSavedY));
			mScrollTotal = mSavedScroll + dragOffset;
			testBorders();
			break;

		case MotionEvent.ACTION_UP:
			isScrolling = false;
			int timediff = (int) (SystemClock.uptimeMillis() - mSavedTime);
			float dist = (event.getY() - mSavedY);
			// Speed is distance over time, times 20. For example, 150 px in 100 ms gives 30, so
			// the first inertia step in step moves 30 × 0.94 = 28.2 px.
			mScrollSpeed = dist / timediff * 20;

			// A tap means less than 1 s since the previous touch event and less than 20 px between
			// the down and up points.
			if ((int) (new Date().getTime() - mLastClick) < 1000
					&& mClickPosition.distance(event.getX(), event.getY()) < 20) {
				// Tapping the top strip flips local mode and reloads the root.
				if (event.getY() < mBrowserPos ) {
					this.isLocalMode = ! this.isLocalMode;
					fillFileTree(-1);
					if (Settings.SCAN_VIBRO_ON_MENU)
						Game.mVibrator.vibrate(100);
				} else {
					ScanItem item = getSelected(event.getY());
					
					if (item != null) {
						if (item.isFolder) {
							// Dispatch on row id: -2 goes to the root, -1 goes to the parent
							// folder, and a folder row opens that folder.
							if (item.id == -2) {
								fillFileTree(-1);
							} else if (item.id == -1 && mCurrentFolder != null) {
								fillFileTree(mCurrentFolder.parent_id);
							} else if (item.folder != null) {
								fillFileTree(item.folder.id);
							}
						} else if (item.id == -3){
							if (mCurrentFolder != null) {
								mFolderToLoad = mCurrentFolder;
								ToolWait.show();
							}
						} else if (item.id == -4) {
							// If not yet purchased, the server is asked with a key built from the
							// device and folder key. A "no" reply starts the billing request, and
							// an "exist" reply queues a re-download. A folder marked "ok" is
							// queued for re-download directly.
							if (mCurrentFolder != null && "no".equals(mCurrentFolder.purchased)) {
							if (BillingHelper.isBillingSupported()) {
									String sKey = DBUtil.getKey( new String[] {
											Game.DeviceID(), mCurrentFolder.key +"", });
									String ping = DBUtil.postLocation(
											new String[] { "b", "k" },
											new String[] { "cb", sKey }); 
									if (ping != null && ping.length() > 0) {
										if ("no".equalsIgnoreCase(ping)) {
											BillingHelper.requestPurchase(mContext, mCurrentFolder.key);
										} else if ("exist".equalsIgnoreCase(ping)) {
											mFolderToGetPurchased = mCurrentFolder;
										}
									}
								} else {
									Log.i(Game.TAG, "Can't purchase on this device");
								}
								
							}else if (mCurrentFolder != null && "ok".equals(mCurrentFolder.purchased)) {
								mFolderToGetPurchased = mCurrentFolder;
							} 
							
						} else {
							// A fake grid is not downloaded yet: a blocked one shows a warning,
							// and any other is queued for the worker. A real grid is handed
							// straight to the selector.
							if (item.grid.isFake()) {
								if (item.grid.isBlocked()) {
									Game.Instance.showDialog(101, Game.r
											.getString(R.string.warning),
											Game.r.getString(
													R.string.err_cant_get_buy)
													, null);
								} else {
									mGridToLoad = item.grid;
									ToolWait.show();
								}
							} else {
								selector.itemPressed(item.grid.mID, item.grid);
							}
						}
					}
				}
			}
			mSelected = null;
			break;

		}
		// Stored after every action, so the tap window at ACTION_UP is measured from the event
		// just before it, for example an ACTION_DOWN 300 ms earlier.
		mLastClick = new Date().getTime();
		doDraw = true;
		return true;
	}

	/**
	 * Maps a screen y to a row by removing the scroll and testing each row's span from
	 * n·(h+p)+mBrowserPos to that plus h+p. With h=100, p=10, mBrowserPos=20, scroll -220 and
	 * y=100: rY=320, which falls in row 2's span 240..350. Rows without text never match, and at a
	 * shared edge the earlier row in mMenus wins.
	 */
	private ScanItem getSelected(float y) {

		synchronized (mMenus) {
			int rY = (int) (y - mScrollTotal); 
			for (ScanItem t : mMenus) {
				if (t.text != null) {
					if( rY >= t.mPos * (mtHeight + mtPadding) + mBrowserPos
							&& rY <= t.mPos * (mtHeight + mtPadding)
									+ mtHeight + mtPadding + mBrowserPos)
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Stops the worker once the browser dies, and recomputes the scroll limit from the row count.
	 */
	@Override
	public void step(float passed) {
		if (this.mDie)
			this.interrupted = true;
		
		// For example, 10 rows of 110 px on an 800 px view gives 1100 - 800 + 20 = 320, so the
		// scroll can reach -320. A short list gives a negative value.
		mMaxPos = (int) ((mtHeight + mtPadding) * mMenus.size() 
				- mGLSurfaceView.getHeight() + mBrowserPos);
		// Inertia runs only after the finger lifts, decaying 6% per step until the speed drops to
		// 0.2.
		if (!isScrolling && Math.abs(mScrollSpeed) > 0.2f) {
			mScrollSpeed *= 0.94f;
			mScrollTotal += mScrollSpeed;
			testBorders();
			doDraw = true;
		}

		super.step(passed);
	}

	/**
	 * The lower limit is applied first. For a short list, mMaxPos is negative, so the first check
	 * pushes the offset up to a positive value and the second pulls it back to 0, keeping the list
	 * at the top.
	 */
	private void testBorders() {
		if (mScrollTotal < -mMaxPos)
			mScrollTotal = -mMaxPos;

		if (mScrollTotal > mMinPos)
			mScrollTotal = mMinPos;
	}

	/**
	 * Goes up to the parent folder, or closes the browser when no folder is open.
	 */
	public void back() {
		if (mCurrentFolder != null) {
			fillFileTree(mCurrentFolder.parent_id);
		} else {
			Game.mScanUI.setAction(JustScanwords.GameAction.UnLoadBrowser);
		}
	}

	/**
	 * One list row. mPos is its index, and id follows the same convention as in fillFileTree. As
	 * an inner class it reads the outer mtHeight, mScrollTotal, mSelected and doDraw.
	 */
	class ScanItem {
		int id = 0;
		boolean isFolder = false;
		ScanWordGrid grid;
		ScanFolder folder;
		int mPos;
		ScanBrowser m;
		int percent;
		AngleString text;
		AngleString desc;

		ScanItem(ScanBrowser m, int mPos, String label, boolean isFolder, ScanWordGrid g, 
				ScanFolder folder,	int id) {
			this.grid = g;
			this.folder = folder;
			this.isFolder = isFolder;
			this.mPos = mPos;
			this.m = m;
			this.id = id;
			// Copies the grid's progress when the row is built; draw reads grid.percent itself.
			percent = g != null ? g.percent : 0;
			// Labels use a smaller scale on screens 480 px wide or narrower. They start below the
			// view and are placed by draw.
			if (label != null) {
				text = new AngleString(Game.dialogFont30, label,
						0, (mGLSurfaceView.getHeight() + 12), 0);
				text.color(0f, 0f, 0f, 1);
				if (AngleSurfaceView.roWidth <= 480)
					text.setScale(0.53f);	
				else
					text.setScale(0.66f);	
			}
			// A folder shows its description, and a grid shows its size as "( cols x rows )".
			if (this.folder != null && this.folder.description!= null 
					&& this.folder.description.length() > 0) {
				desc = new AngleString((AngleSurfaceView.roWidth <= 480 ? Game.dialogFont12 : Game.dialogFont16), folder.description,
					0, (mGLSurfaceView.getHeight() + 12), 0);
				desc.color(0f, 0f, 0f, 1);
			} else if (grid != null) {
				desc = new AngleString((AngleSurfaceView.roWidth <= 480 ? Game.dialogFont12 : Game.dialogFont16), "( " + grid.mCols + " x "
						+ grid.mRows + " )", 0, (mGLSurfaceView
						.getHeight() + 12), 0);
				desc.color(0f, 0f, 0.4f, 0.7f);
			}
		}

		/**
		 * Positions are computed bottom-up because the crop-rect draw uses a lower-left origin.
		 */
		public void draw(GL10 gl, int[] TextureIV) {
			if (Game.mSplashTexture.mHWTextureID > -1) {

				gl.glBindTexture(GL10.GL_TEXTURE_2D,
						Game.mSplashTexture.mHWTextureID);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,
						GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
				float tx = mtPadding * 2;
				// For example, roHeight 800, h=100, p=10, mPos=2, scroll 0, mBrowserPos 20 gives
				// 800 - 320 - 20 = 460. A scroll of -220 raises it to 680.
				float ty = AngleSurfaceView.roHeight - (mtHeight + mPos * mtHeight + mPos
						* mtPadding + mScrollTotal) - mBrowserPos;
				
				// Icon offsets are written for a 100 px row and divided by this factor. With
				// mtHeight 150 the factor is about 0.667, so 64/scale ≈ 96 px.
				float scale = 100f / mtHeight;
				
				if (mSelected == this) {
					TextureIV[0] = 0;
					TextureIV[1] = 0;
					TextureIV[2] = 1;
					TextureIV[3] = 0xffffffff;
					gl.glColor4f(0.4f, 1f, 0.5f, 0.9f); 
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
							GL11Ext.GL_TEXTURE_CROP_RECT_OES,
							TextureIV, 0);

					((GL11Ext) gl).glDrawTexfOES(mtPadding, ty, 0.0f, AngleSurfaceView.roWidth,
							mtHeight);
				}

				// One base icon for real folders, one for navigation rows (negative folder ids),
				// and one for everything else.
				if (isFolder && id > -1) {
					TextureIV[0] = 846;
					TextureIV[1] = 421;
					TextureIV[2] = 100;
					TextureIV[3] = -100;
				} else if (isFolder && id < 0) {
					TextureIV[0] = 738;
					TextureIV[1] = 560;
					TextureIV[2] = 100;
					TextureIV[3] = -100;
				} else {
					TextureIV[0] = 738;
					TextureIV[1] = 422;
					TextureIV[2] = 100;
					TextureIV[3] = -100;
				}
				
				// A blocked fake grid is tinted and translucent, any other fake grid is drawn at
				// 70% alpha, and the rest are opaque.
				if (grid != null && grid.isFake() && grid.isBlocked()) {
					gl.glColor4f(0.7f, 0.9f, 0.5f, 0.7f);
				} else
				if (grid != null && grid.isFake()) {
					gl.glColor4f(1f, 1f, 1f, 0.7f);
				} else {
					gl.glColor4f(1f, 1f, 1f, 1f);
				}
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
						GL11Ext.GL_TEXTURE_CROP_RECT_OES, TextureIV, 0);
				
				((GL11Ext) gl).glDrawTexfOES(tx, ty, 0.0f, mtHeight, mtHeight);

				// Small badges: one for grids with progress and one for grids without, separate
				// ones for get all (-3) and buy (-4), and arrow glyphs for navigation (two for up,
				// one for root).
				if (!isFolder && grid != null) {
					if (grid.percent > 0) {
						TextureIV[0] = 668;
						TextureIV[1] = 461;
						TextureIV[2] = 64;
						TextureIV[3] = -64;
					} else {
						TextureIV[0] = 668;
						TextureIV[1] = 389;
						TextureIV[2] = 64;
						TextureIV[3] = -64;
					}
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
							GL11Ext.GL_TEXTURE_CROP_RECT_OES, TextureIV,
							0);
					((GL11Ext) gl).glDrawTexfOES(tx + 16 / scale, ty + 16 / scale, 0.0f,
							64 / scale, 64 / scale);
				} else if (!isFolder && grid == null && id == -3) {
					TextureIV[0] = 729;
					TextureIV[1] = 313;
					TextureIV[2] = 64;
					TextureIV[3] = -64;
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
							GL11Ext.GL_TEXTURE_CROP_RECT_OES, TextureIV,
							0);
					((GL11Ext) gl).glDrawTexfOES(tx + 16 / scale, ty + 16 / scale, 0.0f,
							64 / scale, 64 / scale);
				} else if (!isFolder && grid == null && id == -4) {
					TextureIV[0] = 800;
					TextureIV[1] = 632;
					TextureIV[2] = 64;
					TextureIV[3] = -64;
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
							GL11Ext.GL_TEXTURE_CROP_RECT_OES, TextureIV,
							0);
					((GL11Ext) gl).glDrawTexfOES(tx + 16 / scale, ty + 16 / scale, 0.0f,
							64 / scale, 64 / scale);
				}  else if (isFolder && id < 0) {
					TextureIV[0] = 758;
					TextureIV[1] = 450;
					TextureIV[2] = 23;
					TextureIV[3] = -23;
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
							GL11Ext.GL_TEXTURE_CROP_RECT_OES, TextureIV,
							0);
					if (id == -1) {
						((GL11Ext) gl).glDrawTexfOES(tx + 20 / scale, mtPadding * 2/ scale + ty - 3, 0.0f,
								23 / scale, 23 / scale);
						((GL11Ext) gl).glDrawTexfOES(tx + 50 / scale, mtPadding * 2/ scale + ty - 3, 0.0f,
								23 / scale, 23 / scale);
					} else if (id == -2) {
						((GL11Ext) gl).glDrawTexfOES(tx + 20 / scale, mtPadding * 2/ scale + ty - 3, 0.0f,
								23 / scale, 23 / scale);
					}
				} if (isFolder && id > 0 && folder.isSelling()) {
					TextureIV[0] = 800;
					TextureIV[1] = 632;
					TextureIV[2] = 64;
					TextureIV[3] = -64;
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,
							GL11Ext.GL_TEXTURE_CROP_RECT_OES, TextureIV,
							0);
					
					((GL11Ext) gl).glDrawTexfOES(tx + 24 / scale, ty + 16 / scale, 0.0f,
							64 / scale, 64/ scale);
				}
								
				if (text != null) {
					// Text sits to the right of the icon. Its y converts ty back to a top-origin
					// row middle and is shifted up by the padding when a description goes below
					// it.
					text.mPosition.mX = mtHeight + tx + mtPadding; 
					text.mPosition.mY = 
						(AngleSurfaceView.roHeight - ty - mtHeight/ 2.0f) + 
							(desc == null ? mtPadding : -mtPadding);
		
					text.draw(gl);
					if (text.mFont.mTexture.mHWTextureID <= 0) //Waiting for dialogFont30 to load
						doDraw = true;
				}
				
				if (desc != null) {
					desc.mPosition.mX = mtHeight + tx + mtPadding ; 
					desc.mPosition.mY = (AngleSurfaceView.roHeight - ty - mtHeight/ 2.0f)
						+ mtPadding + 4;
					desc.draw(gl);
					if (desc.mFont.mTexture.mHWTextureID <= 0) //Waiting for the description font to load
						doDraw = true;
				}
			} else {
				// The texture is not uploaded yet, so it is linked and another frame is requested.
				Game.mSplashTexture.linkToGL(gl);
				doDraw = true;
			}
		}
	}

	/**
	 * Worker loop. It polls every 100 ms and handles one of each queued request per pass: server
	 * refresh, single grid download, whole folder download, paid download, and re-download of a
	 * purchased folder. Any exception ends the loop; the next server refresh starts a new worker.
	 */
	@Override
	public void run() {
		while (interrupted == false) {
			try {
				// The pending id is taken and reset before processing, so an id set meanwhile
				// stays queued and makes fillInetTreeProcess drop its stale results.
				if (loadInetId != Integer.MIN_VALUE) {
					int pId = loadInetId; 
					loadInetId = Integer.MIN_VALUE;
					updating = true;
					this.doDraw = true;
					this.fillInetTreeProcess(pId);
					updating = false;
				}
				// Downloads one grid archive by grid and folder id. On success the binary data is
				// reloaded and the grid is opened, and on failure an error dialog is shown.
				if (mGridToLoad != null && mCurrentFolder != null) {
						if (DBUtil.downloadFile(DBUtil.mDownloadURL + 
								"b=dm&id=" + mGridToLoad.mID + "&fid=" + mCurrentFolder.id, 
								   mGridToLoad.mID + ".zip")) {
							Game.mDB.loadBinData();
							selector.itemPressed(mGridToLoad.mID, mGridToLoad);
						} else {
							Game.Instance.showDialog(101, Game.r
									.getString(R.string.error),
									Game.r.getString(R.string.err_not_available),
									null);
						}
					ToolWait.hide();
					mGridToLoad = null;
				}
				
				// The folder list is reloaded whether or not the download succeeded.
				if (mFolderToLoad != null) {
					if (DBUtil.downloadFile(DBUtil.mDownloadURL + 
							"b=dm&id=0&fid=" + mFolderToLoad.id, 
										"fld_" + mFolderToLoad.id + ".zip")) {
						Game.mDB.loadBinData();
					}
					ToolWait.hide();
					this.fillFileTree(mCurrentFolder != null ? mCurrentFolder.id : -1);
					mFolderToLoad = null;
				}
				// The paid-download key combines the device id, the purchase's product and order
				// ids, and the folder id. After a successful download the transaction is confirmed
				// with billing and reported to the server.
				if (mFolderToPurchase != null) {
					BillingSecurity.VerifiedPurchase purchase = BillingHelper.latestPurchase;
					String sKey = DBUtil.getKey( new String[] {
							Game.DeviceID(),  purchase.productId, purchase.orderId, mFolderToPurchase.id + "",});
					if (DBUtil.downloadFile(DBUtil.mDownloadURL + 
							"b=dmb&k=" + URLEncoder.encode(sKey,"utf-8"), 
	    				"fld_" + mFolderToPurchase.id + ".zip")) {
						Game.mDB.loadBinData();
						BillingHelper.confirmTransaction(new String [] {BillingHelper.latestPurchase.notificationId});
						DBUtil.postLocation(new String[] { "b","k" }, new String [] {"dmba", sKey });
					} else {
						Game.Instance.showDialog(101, Game.r
								.getString(R.string.error),
								Game.r.getString(R.string.err_in_buy),
								null);
					}
					ToolWait.hide();
					this.fillFileTree(mCurrentFolder != null ? mCurrentFolder.id : -1);
					mFolderToPurchase = null; 
					
				}
				// The re-download key uses the folder key with "no" where the order id would be.
				if (mFolderToGetPurchased != null && mCurrentFolder != null) {
					ToolWait.show();
					String sKey = DBUtil.getKey( new String[] {
							Game.DeviceID(),  mCurrentFolder.key, "no", 
							mFolderToGetPurchased.id + ""
							});
					if (DBUtil.downloadFile(DBUtil.mDownloadURL + 
							"b=dmb&k=" + URLEncoder.encode(sKey,"utf-8"), 
	    				"fld_" + mFolderToGetPurchased.id + ".zip")) {
						Game.mDB.loadBinData();
					} 
					ToolWait.hide();
					this.fillFileTree(mCurrentFolder.id);
					mFolderToGetPurchased = null; 
					
				}
				
				// Sets the 100 ms polling interval between passes.
				Thread.sleep(100);
			} catch (Exception e) {
				// Logging and setting interrupted ends this worker; fillInetTree starts a new one
				// because this thread is no longer alive.
				Log.e(Game.TAG, e.getMessage(), e);
				interrupted = true;
			}
		}

	}
}
