/*
 * Drives a two-mode browser screen for crossword sets, drawn with OpenGL. The carousel mode shows
 * one folder card at a time, with its neighbours fading out and page-turn frames cross-fading as
 * you swipe. The detail mode shows that folder's grids as 15-tile pages. Touch input and the
 * step() easing share mScroll as the drag offset, and draw() and the hit-testing read it back. Two
 * background threads work with the screen: run() syncs folders and grid metadata with the server
 * every ten minutes, and loadSets() handles downloads and purchases queued in fields by the UI.
 * m_sync guards the folder and grid lists that the threads, the draw pass and the UI all change.
 */
package com.obnevo.scanwords;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.angle.AngleFont;
import com.angle.AngleObject;
import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.angle.AngleVector;
import com.obnevo.R;
import com.obnevo.scanwords.billing.BillingHelper;
import com.obnevo.scanwords.billing.BillingSecurity;
import com.obnevo.scanwords.billing.BillingService;

import java.net.URLEncoder;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Catalog extends ScreenObject implements IPressButton, Runnable {

	/**
	 * Six four-int regions of the catalog texture used as page-turn frames for a folder card;
	 * draw() selects one by index 0..5, and the fourth value is negative in every entry.
	 */
	int[][] pages = new int[][]{
			new int[]{0,338,266,-338},
			new int[]{266,338,266,-338},
			new int[]{0,676,266, -338},
			new int[]{266,676,266, -338},
			new int[]{0,1014,266, -338},			
			new int[]{266,1014,266, -338},

	};

	/**
	 * star_on_cut starts as a copy of star_on, but the rating code overwrites its width (index 2)
	 * before each partial-star draw, so its value depends on the last card drawn.
	 */
	int[] star_on = new int[] {532,35,35,-35};
	int[] star_on_cut = new int[] {532,35,35,-35};	
	int[] star_off = new int[] {567,35,35,-35};
	
	/**
	 * Tile icons for the detail view; the layout code takes the tile's width from index 2 and its
	 * height from the negated index 3, which gives 90 by 115 before scaling.
	 */
	int[] grid_icon = new int[]{532,150,90,-115};	
	int[] grid_fake_icon = new int[]{532,265,90,-115};	
	int[] grid_block_icon = new int[]{532,380,90,-115};	
	int[] grid_amer_icon = new int[]{532,495,90,-115};	
	int[] grid_cros_icon = new int[]{532,610,90,-115};	
	int[] grid_key_icon = new int[]{532,725,90,-115};	
	
	/**
	 * One-pixel-wide strip that DGrid.draw stretches to show a grid's completion percentage.
	 */
	int[] perc = new int[]{605,9,1,-9};
	
	/**
	 * True while the grid pages of mCurrentFolder are shown and false for the folder carousel;
	 * only toggleView sets it.
	 */
	public boolean DETAIL_VIEW = false;
	
	float tw = 425;
	float th = 540;
	float cftWidth = tw / 600;
	float cftHeight = th / 1024;
	float cftWidthR = tw / 1024;
	float cftHeightR = th / 600;	
	float aspect = 1.7066667f;
	
	/**
	 * Full-screen background regions: bg is used in the carousel and bg1 in the detail view.
	 */
	int[] bg = new int[]{724,512,300,-512};	
	int[] bg1 = new int[]{724,1024,300,-512};
	
	private float mPadding = 10;
	/**
	 * Horizontal drag offset in pixels. Touch sets it while a finger is down (mSavedX != -1), and
	 * step() eases it back to zero after release; both layouts add it to their x positions.
	 */
	private float mScroll = 0;
	private float mDetailViewPadding=50;	
	
	/**
	 * Lock shared by the GL draw pass, the sync thread, hideCompleted and toggleView around
	 * mFolders and mGrids.
	 */
	final Object m_sync = new Object();
	public ArrayList<DFolder> mFolders = new ArrayList<Catalog.DFolder>(); 
	DFolder mCurrentFolder;
	public ArrayList<DGrid> mGrids = new ArrayList<Catalog.DGrid>();
	int gridPage, gridPagesTotal;
	/**
	 * Work queued for the loadSets thread: the UI stores an item here, and the loader handles it
	 * on its next poll and then sets the field back to null.
	 */
	DGrid mGridToLoad = null;
	ScanFolder mFolderToLoad = null;
	/**
	 * mFolderToPurchase is set after a completed store purchase, and mFolderToGetPurchased when a
	 * set the device already owns must be downloaded again.
	 */
	ScanFolder mFolderToPurchase = null, mFolderToGetPurchased = null;

	/**
	 * The no-argument Handler is bound to the looper of the thread that builds this screen. The
	 * handler is registered as the billing completion callback, and if the latest purchase
	 * succeeded it queues the current folder for the loader and shows the wait indicator.
	 */
	public Handler mTransactionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (BillingHelper.latestPurchase.isPurchased())
			{
				if (mCurrentFolder != null)
				{
					mFolderToPurchase = mCurrentFolder.f;
					ToolWait.show();
				}
			}
		}
	};	
	
	/**
	 * mInetThread runs run() for the server sync, and mLoadThread runs loadSets(); added() starts
	 * either one again only if it is no longer alive.
	 */
	private Thread mInetThread, mLoadThread;
	/**
	 * Shared stop flag for both worker loops: onDie sets it and added clears it, and each loop
	 * checks it only between its sleeps.
	 */
	private boolean interrupted;
	
	private SButton  sLeft, sRight, sBack, sGetAll, sDeleteAll, sBuy, sClose;	
	
	/**
	 * mSavedX is the x of the finger when it went down, or -1 when no finger is down, which is the
	 * condition step() uses to start easing; mLastClick is stamped at the end of each handled
	 * touch event.
	 */
	private float mSavedX = -1, mScrollSpeed;
	private long mSavedTime, mLastClick = 0;
	private AngleVector mClickPosition = new AngleVector();	
	
	AngleSurfaceView mGLSurfaceView;
	Context mContext;
	AngleObject m_parent;
	IPressButton selector;//parent is a selector in this case
	AngleString aTitle;
	
	Slider mSlider;
	
	/**
	 * Builds the seven buttons with action ids 0, 1, 3, 4, 8, 5 and 7; itemPressed switches on
	 * these ids. It also starts the billing service and registers the purchase handler. Buy and
	 * get-all start hidden until updateButtons picks one of them for the current folder.
	 */
	public Catalog(AngleSurfaceView view, Context cnt, AngleObject p, IPressButton s)
	{
		mContext = cnt;
		mGLSurfaceView = view;
		m_parent = p;
		selector = s;		
	
		aTitle = new AngleString(Game.dialogFont30, "", 0, 0, 0);
		aTitle.color(0, 0.2f, 0.5f, 1f);
		
		width = AngleSurfaceView.roWidth;
		height = AngleSurfaceView.roHeight;
		
		sLeft = new SButton(view, cnt, "", 9, 0, this);
		sRight = new SButton(view, cnt, "", 10, 1, this);
		sBack = new SButton(view, cnt, "", 12, 3, this);
		sGetAll = new SButton(view, cnt, "", 13, 4, this);
		sGetAll.setVisible(false);
		sDeleteAll = new SButton(view, cnt, "", 1, 8, this);
		sDeleteAll.setVisible(true);
		sBuy = new SButton(view, cnt, "", 14, 5, this);
		sBuy.setVisible(false);
		sClose = new SButton(view, cnt, "", 1, 7, this);
		
		addObject(sRight);
		addObject(sLeft);
		addObject(sBack);
		addObject(sGetAll);
		addObject(sDeleteAll);
		addObject(sBuy);
		addObject(sClose);		
		
		mContext.startService(new Intent(mContext, BillingService.class));
		BillingHelper.setCompletedHandler(mTransactionHandler);
		mSlider = new Slider(this);
		addObject(mSlider);
	}
	
	/**
	 * Carousel card size: the 425 by 540 base (tw by th) multiplied by the current render scale.
	 */
	private float getDWidth()
	{
		return tw * AngleSurfaceView.rScale;
	}
	
	private float getDHeight()
	{
		return th * AngleSurfaceView.rScale;
	}
	
	/**
	 * Each frame draws the background and then either the carousel or the grid pages, and finally
	 * the child buttons and slider through super.draw. Nothing at all is drawn until reinit has
	 * created the catalog texture.
	 */
	@Override
	public void draw(GL10 gl) {
		if (Game.mCatalogTexture != null)
		{
			// A negative hardware id means the title font texture is not yet linked to this GL
			// context, so it is linked before any text is drawn.
			if (aTitle.mFont.mTexture.mHWTextureID < 0) aTitle.mFont.mTexture.linkToGL(gl);
			G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, 1);
			G.draw(gl, (DETAIL_VIEW) ? bg1 : bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
			if (!DETAIL_VIEW && mCurrentFolder != null)
			{
				float nh = getDHeight();
				float nw = getDWidth();
				// Slot pitch aw is the card width plus a 10% gap, truncated to an int; with nw =
				// 425 the gap is 42.5 and aw is 467.
				float spacing = nw * 0.10f;
				int idx = mFolders.indexOf(mCurrentFolder);
				float x = AngleSurfaceView.roWidth / 2 - nw / 2 - nw*0.08f;
				float y = getDY();
				
				float aw = (int)(nw + spacing), dist, p, blend, offset;
				int page;
				
				// shift moves the current folder's slot to x, so a card's on-screen offset is its
				// distance in slots from the current one plus the drag in mScroll.
				float shift = idx*aw;
				synchronized(m_sync)
				{					
					for (int i=0;i<mFolders.size();i++)
					{
						dist = Math.abs(i*aw + mScroll - shift);
						// Cards fade linearly with distance and vanish at 1.5 slots: at dist = aw,
						// alpha = 1 - 1/1.5 = 0.33, and anything beyond 1.5*aw is skipped.
						float alpha = 1 - dist / aw / 1.5f;
						if (alpha < 0) alpha = 0;
						if (alpha > 0)
						{
							DFolder f = mFolders.get(i);
							
							// Maps distance to a page-turn frame: dist 0 gives p = 4, and dist =
							// aw/2 gives p = 0. For dist = 0.3*aw, p = 4 - 2.4 = 1.6, so page = 2
							// and blend = 0.4, the weight of the lower frame in the cross-fade.
							p = 4 - dist / (aw/2) * 4;
							page = (int) (Math.ceil(p));
							blend = page - p;
							if (page < 0) page = 0;
							if (page > 4) page = 4;
							
							// offset already includes x and the shift, and mScroll is added again
							// in the call, so dragging moves all visible cards together.
							offset = i*aw + x - shift;
							f.draw(gl, mScroll + offset, y, nw, nh, alpha, page, blend);
						}
					}
				}
				// The slider is shown only in portrait; in the detail view toggleView hides it.
				mSlider.setVisible(AngleSurfaceView.portrait);					
			}else if (mCurrentFolder != null && DETAIL_VIEW)
			{
				// DETAIL VIEW
				int cells, rows;
				// Landscape gives 5 columns by 3 rows and portrait gives 3 by 5, so a page always
				// holds 15 tiles, the same divisor toggleView uses for gridPagesTotal.
				if (AngleSurfaceView.roWidth > AngleSurfaceView.roHeight)
				{
					cells = 5;					
				}else {
					cells = 3;
				}
				rows = (cells == 5) ? 3 : 5;
				
				float cwidth = grid_icon[2] * AngleSurfaceView.rScale;
				float cheight = -grid_icon[3] * AngleSurfaceView.rScale;
				// The width is split after a double padding margin, and the height after three
				// padding margins, one above and two below, leaving room for the bottom buttons.
				float wsize = (AngleSurfaceView.roWidth - mDetailViewPadding*AngleSurfaceView.rScale*2) / cells;
				float hsize = (AngleSurfaceView.roHeight - mDetailViewPadding*AngleSurfaceView.rScale*3) / rows;
				float x, y;
				
				synchronized(m_sync) // the loader thread refills the grid list
				{
					for (int p=0;p<gridPagesTotal;p++)
					{
						for (int r=0;r<rows;r++)
						{
							for (int c=0;c<cells;c++)
							{
								// Global grid index for page p. Example in landscape: page 1, row
								// 2, column 3 gives 2*5 + 3 + 15 = 28. The break only leaves the
								// column loop, so later rows are still tried.
								int idx = r*cells + c + p*(cells*rows);
								if (idx < mGrids.size())
								{
									DGrid g = mGrids.get(idx);
								
									// Every page is laid one screen width to the right of the
									// previous one, minus gridPage screens, so the current page
									// starts at x = 0 before the drag offset.
									x = mDetailViewPadding*AngleSurfaceView.rScale*2 + c*wsize + AngleSurfaceView.roWidth*p + mScroll - gridPage*AngleSurfaceView.roWidth;
									y = mDetailViewPadding*AngleSurfaceView.rScale + r*hsize;
									// Tiles that lie entirely off screen are skipped, so only the
									// current page and a page being dragged in are drawn.
									if (x + cwidth > 0 && x < AngleSurfaceView.roWidth)
									{
										g.draw(gl, x, y, cwidth, cheight);
									}
								}else break;
							}
						}
					}
				}
				
				
			}
			gl.glColor4f(1, 1, 1, 1);
			doDraw = false;
			super.draw(gl);			
		}
	}
	
	/**
	 * Runs each time the screen is attached. It loads the folders from the database once,
	 * refreshes their counters, applies the hide rules and reloads the grid states. It then
	 * restores the current folder saved by release() and restarts whichever worker threads have
	 * ended.
	 */
	@Override
	public void added()
	{
		if (mFolders.size() == 0)
		{
			ArrayList<ScanFolder> lfolders = Game.mDB.getScanFoldersReverse(-1);
			for (ScanFolder f : lfolders) 
			{							
				mFolders.add(new DFolder(f));
			}				
		}
		
		mSavedX = -1;
		synchronized(m_sync)
		{
			for (DFolder f : mFolders)
			{
				f.refreshTexts();
			}
		}
		
		hideCompleted();
		
		for (DGrid g : mGrids)
		{
			g.reloadGrid();
		}
		
		updateButtons();
		
		// When the saved folder id is -1 or is not in the list, the first folder, or null for an
		// empty list, stays current.
		if (mCurrentFolder == null) setCurrentFolder((mFolders.size() > 0) ? mFolders.get(0) : null);
		
		int sFolder = Game.Instance.getPreferences(Activity.MODE_PRIVATE).getInt("current_folder", -1);
		if (sFolder != -1) 
		{
			for (DFolder f : mFolders)
			{
				if (f.f.id == sFolder) setCurrentFolder(f);
			}
		}
		
		interrupted = false; // threads onDie stopped that are still asleep go on
		if (mInetThread == null || !mInetThread.isAlive())
		{
			mInetThread = new Thread(this);
			mInetThread.start();
		}
		
		if (mLoadThread == null || !mLoadThread.isAlive())
		{
			mLoadThread = new Thread(new Runnable() { public void run() { loadSets(); } });
			mLoadThread.start();
		}
		
		super.added();
	}

	/**
	 * Removes completed folders unless completed sets are shown, and always removes folders with a
	 * "hide_<id>" preference set by the close button. Removals are collected first and applied
	 * after each loop, so no list is changed while it is being iterated. If the current folder was
	 * removed, the first remaining folder becomes current.
	 */
	private void hideCompleted()
	{
		synchronized(m_sync) // the sync thread adds and walks the same list
		{
			boolean currentRemoved = false;
		
			if (!Settings.SHOW_COMPLETE_SETS)
			{
				ArrayList<DFolder> tRemove = new ArrayList<Catalog.DFolder>();
				for (DFolder d : mFolders)
				{
					if (d.complete && (mFolders.size() - tRemove.size()) > 0) 
					{
						tRemove.add(d);
						if (d == mCurrentFolder) currentRemoved = true;
					}
				}
			
				for (DFolder d : tRemove)
				{
					mFolders.remove(d);
				}
			}
		
			SharedPreferences p = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
			ArrayList<DFolder> tRemove = new ArrayList<Catalog.DFolder>();
			for (DFolder d : mFolders)
			{
				if (p.getBoolean("hide_"+d.f.id, false) && (mFolders.size() - tRemove.size()) > 0) 
				{
					tRemove.add(d);
					if (d == mCurrentFolder) currentRemoved = true;
				}
			}
		
			for (DFolder d : tRemove)
			{
				mFolders.remove(d);
			}
		
			if (currentRemoved && mFolders.size() > 0) setCurrentFolder(mFolders.get(0));
		}
	}	
	
	protected void setCurrentFolder(DFolder dFolder) {
		mCurrentFolder = dFolder;
		updateButtons();
	}

	/**
	 * Moves to another folder in the carousel only. fast jumps there with no animation. Otherwise
	 * mScroll is set to the slot distance, for example +aw when moving one folder right, so step()
	 * slides the new card into place.
	 */
	public void setCurrentFolderMove(DFolder dFolder, boolean fast) {
		if (!DETAIL_VIEW)
		{
			float nw = getDWidth();		
			float aw = nw + nw * 0.10f;
			int prevIdx = mFolders.indexOf(mCurrentFolder);
			int curIdx = mFolders.indexOf(dFolder);
			if (fast) { mScroll = 0; mSavedX = -1; } else mScroll = (curIdx - prevIdx) * aw;
			mCurrentFolder = dFolder;
			updateButtons();
		}
	}	
	
	/**
	 * Keeps the screen redrawing for one second after the last touch, so the scroll easing in
	 * step() can finish even after doDraw is cleared.
	 */
	@Override
	public boolean hasDraw()
	{		
		return doDraw || super.hasDraw() || (System.currentTimeMillis() - mLastClick) < 1000;
	}
	
	private static long lastUpdate = 0;
	
	/**
	 * Only raises the stop flag; the worker threads leave their loops after their current sleep,
	 * not at once.
	 */
	@Override
	public void onDie()
	{
		interrupted = true;
		
		super.onDie();		
	}
	
	/**
	 * A drag moves mScroll, and on release the view either snaps to the nearest folder or page, or
	 * follows a fast fling. A short still tap opens a folder or picks a grid. Child buttons get
	 * the event first and consume it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (super.onTouchEvent(event)) return true;
		doDraw = true;
		
		if (!DETAIL_VIEW)
		{
			switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	mSavedX = event.getX();
		        	mClickPosition.set(event.getX(), event.getY());
		        	mSavedTime = SystemClock.uptimeMillis();
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	mScroll = event.getX() - mSavedX;
		        	// Rubber-band effect: dragging toward a side with no neighbour, shown by a
		        	// hidden arrow button, moves only a tenth of the finger distance.
		        	if ((mScroll < 0 && !sRight.isVisible()) || (mScroll > 0 && !sLeft.isVisible())) mScroll /= 10;
		            break;
		        case MotionEvent.ACTION_UP:
		        	// mLastClick was stamped by the previous DOWN or MOVE event, so this is a tap
		        	// shorter than 500 ms that moved less than 20 px and landed inside the centre
		        	// card's horizontal span; it opens the detail view.
		        	if ((int)(System.currentTimeMillis() - mLastClick) < 500 && event.getX() > (AngleSurfaceView.roWidth/2 - getDWidth()/2) && event.getX() < (AngleSurfaceView.roWidth/2 + getDWidth()/2) && mClickPosition.distance(event.getX(), event.getY()) < 20)
					{
		        		toggleView(true); return true;
					}
		        	int timediff = (int)(SystemClock.uptimeMillis() - mSavedTime);
		        	float mdist = event.getX() - mSavedX;
		        	// Speed in units of 20 per px/ms: 150 px in 100 ms gives 30, which passes the
		        	// ±20 fling threshold, meaning faster than 1 px/ms.
		        	mScrollSpeed = 20.0f * (mdist/(float)timediff);
		        	mSavedX = -1;
		        	float nw = getDWidth();
		        	float aw = nw + nw * 0.10f;
		        	int mindist=Integer.MAX_VALUE, dist, minIdx = -1;
		        	int cidx = mFolders.indexOf(mCurrentFolder);
		        	for (int i=0;i<mFolders.size();i++)
					{
						// Finds the slot nearest the dragged position. With mScroll = -1.2*aw the
						// minimum falls at cidx+1, and the next line turns mScroll into -0.2*aw
						// relative to the new folder, which step() then eases to zero.
						dist = (int) Math.abs(i*aw + mScroll - cidx*aw);
						if (dist < mindist) { mindist = dist; minIdx = i; }
					}
		        	
		        	if (minIdx != -1 && minIdx != cidx)
		        	{
		        		setCurrentFolder(mFolders.get(minIdx));
		        		mScroll -= (cidx - minIdx) * aw;
		        	}else {
			        	// The drag ended nearest the same folder, but a fast fling still moves one
			        	// folder. Adding aw keeps the card visually in place so it slides in from
			        	// there; the visible arrow button guarantees the neighbour exists.
			        	if (mScrollSpeed < -20 && sRight.isVisible())			    			
				     	{
			        		setCurrentFolder(mFolders.get(cidx+1));
				     		mScroll += aw;
				     		
				     	}else if (mScrollSpeed > 20 && sLeft.isVisible())
				     	{
				     		setCurrentFolder(mFolders.get(cidx-1));
				     		mScroll -= aw;
				     		
				     	}
		        	}
		            break;
			}
		}else {
			switch (event.getAction()) {
	        	case MotionEvent.ACTION_DOWN:
	        		mSavedX = event.getX();
	        		mClickPosition.set(event.getX(), event.getY());
	        		mSavedTime = SystemClock.uptimeMillis();
	        		break;
	        	case MotionEvent.ACTION_MOVE:
	        		mScroll = event.getX() - mSavedX;
	        		if ((mScroll < 0 && !sRight.isVisible()) || (mScroll > 0 && !sLeft.isVisible())) mScroll /= 10;
	        		break;
	        	case MotionEvent.ACTION_UP:
	        		// In the detail view a quick still tap is a hit test on the current page; it
	        		// never moves the page.
	        		if ((int)(System.currentTimeMillis() - mLastClick) < 500 && mClickPosition.distance(event.getX(), event.getY()) < 20)
	        		{
	        			DGrid selected = getSelectedGrid(event.getX(), event.getY());
	        			if (selected != null && selected.g != null)
	        			{
	        				// A blocked grid only shows a warning: one text when the device is
	        				// offline and another when it is online.
	        				if (selected.g.isBlocked())
	        				{
	        					if (!Game.mDB.isOnline()) Game.Instance.showDialog(101, Game.r.getString(R.string.warning), Game.r.getString(R.string.err_cant_download), null);
	        					else Game.Instance.showDialog(101, Game.r.getString(R.string.warning), Game.r.getString(R.string.err_cant_get_buy), null);
	        					return true;
	        				}else if (selected.g.isFake())
	        				{
	        					if (!Game.mDB.isOnline())
	        					{
	        						Game.Instance.showDialog(101, Game.r.getString(R.string.warning), Game.r.getString(R.string.err_cant_download), null);
	        						return true;
	        					}else {
	        						ToolWait.show();
	        						mGridToLoad = selected;
	        					}
	        				}else {	        					
	        					// A normal grid is passed straight to the parent selector with its
	        					// id.
	        					selector.itemPressed(selected.g.mID, selected.g);
	        				}
	        				return true;
	        			}
	        		}
	        		int timediff = (int)(SystemClock.uptimeMillis() - mSavedTime);
	            	float mdist = event.getX() - mSavedX;
	            	mScrollSpeed = 20.0f * (mdist/(float)timediff);
	            	mSavedX = -1;
	            	int mindist=Integer.MAX_VALUE;
	            	int dist, minIdx = -1;            	        	
	            	// Page snapping works like the folder snap, with a full screen width as the
	            	// pitch.
	            	for (int i=0;i<gridPagesTotal;i++)
					{
	            		dist = (int) Math.abs(i*AngleSurfaceView.roWidth + mScroll - gridPage*AngleSurfaceView.roWidth);
						if (dist < mindist) { mindist = dist; minIdx = i; }
					}
	            	
	            	if (minIdx != -1 && minIdx != gridPage)
		        	{
	            		mScroll -= (gridPage - minIdx) * AngleSurfaceView.roWidth;
	            		gridPage = minIdx;
		        	}else {
		        	
			            if (mScrollSpeed < -20 && sRight.isVisible())			    			
				     	{
			            	gridPage++;
				     		mScroll += AngleSurfaceView.roWidth;
				     	}else if (mScrollSpeed > 20 && sLeft.isVisible())
				     	{
				     		gridPage--;
				     		mScroll -= AngleSurfaceView.roWidth;				     		
				     	}
	        		}
	        		
	        		break;		            
			}
		}
		mLastClick = System.currentTimeMillis();
		super.onTouchEvent(event);
		return true;	
	}
	
	/**
	 * Hit test for the current page only. Tiles are laid out as in draw() without the page term,
	 * because the current page sits at x = 0, and the drag offset is included. It returns null
	 * when the point falls between tiles.
	 */
	private DGrid getSelectedGrid(float ex, float ey)
	{
		int cells, rows;
		if (AngleSurfaceView.roWidth > AngleSurfaceView.roHeight)
		{
			cells = 5;					
		}else {
			cells = 3;
		}
		rows = (cells == 5) ? 3 : 5;
		
		float cwidth = grid_icon[2] * AngleSurfaceView.rScale;
		float cheight = -grid_icon[3] * AngleSurfaceView.rScale;
		float wsize = (AngleSurfaceView.roWidth - mDetailViewPadding*AngleSurfaceView.rScale*2) / cells;
		float hsize = (AngleSurfaceView.roHeight - mDetailViewPadding*AngleSurfaceView.rScale*3) / rows;
		float x, y;
		
		for (int r=0;r<rows;r++)
		{
			for (int c=0;c<cells;c++)
			{
				int idx = r*cells + c + gridPage*(cells*rows);
				if (idx < mGrids.size())
				{
					DGrid g = mGrids.get(idx);
					x = mDetailViewPadding*AngleSurfaceView.rScale*2 + c*wsize + mScroll;
					y = mDetailViewPadding*AngleSurfaceView.rScale + r*hsize;					
					if ((ex > x && ex < x + cwidth) && (ey > y && ey < y + cheight)) return g;
				}else break;
			}
		}
		return null;
	}
	
	/**
	 * Per frame it updates button scales and positions for the current orientation, eases mScroll
	 * toward zero once the finger is up, and sets arrow visibility from the neighbours. The touch
	 * code reads that visibility as the test for whether a neighbour exists.
	 */
	@Override
	public void step(float passed)
	{
		sRight.mBaseScale = AngleSurfaceView.rScale;
		sLeft.mBaseScale = AngleSurfaceView.rScale;
		sBack.mBaseScale = AngleSurfaceView.rScale*0.8f;
		sGetAll.mBaseScale = AngleSurfaceView.rScale;
		sDeleteAll.mBaseScale = AngleSurfaceView.rScale;
		sBuy.mBaseScale = AngleSurfaceView.rScale;
		sClose.mBaseScale = AngleSurfaceView.rScale;
		
		float down_point = getDY() + getDHeight();
		
		// ease the scroll offset back to zero once the finger is released
		if (mSavedX == -1 && mScroll != 0)
		{
			// The easing step is a tenth of the offset, but at least 1 px. Example: 200 becomes
			// 180, then 162, and so on; a leftover inside ±1 is zeroed.
			float s = Math.abs(mScroll / 10);
			if (s < 1.0f) s = 1;
			if ((mScroll < 1 && mScroll > -1)) mScroll = 0;
			if (mScroll < 0) mScroll += s;
			if (mScroll > 0) mScroll -= s;
	  		doDraw = true;
		}
		
		if (!DETAIL_VIEW)
		{						
			sGetAll.x = AngleSurfaceView.roWidth/2 + mScroll - 30*AngleSurfaceView.rScale;
			sDeleteAll.y = -1000;
			sGetAll.y = down_point - 175*AngleSurfaceView.rScale;
			
			// In the carousel, get-all (and buy, which copies its position) follows the card, but
			// is moved off screen once the drag passes 50 px.
			if (Math.abs(mScroll) > 50) sGetAll.y = -300;
			
			sBuy.x = sGetAll.x;
			sBuy.y = sGetAll.y;
			
			sClose.x = AngleSurfaceView.roWidth/2 + mScroll + 155*AngleSurfaceView.rScale;
			sClose.y = sGetAll.y - 380*AngleSurfaceView.rScale;
		}else {		
			sGetAll.x = AngleSurfaceView.roWidth - mPadding*AngleSurfaceView.rScale - sGetAll.getWidth();
			sGetAll.y = AngleSurfaceView.roHeight - mPadding*AngleSurfaceView.rScale - sGetAll.getHeight();			
			
			sDeleteAll.x = AngleSurfaceView.roWidth/2 - sDeleteAll.getWidth()/2;
			sDeleteAll.y = sGetAll.y;
			
			sBuy.x = sGetAll.x;
			sBuy.y = sGetAll.y;
		}
		sLeft.x = mPadding*AngleSurfaceView.rScale;
		sLeft.y = AngleSurfaceView.roHeight * 0.5f;
		sRight.x = AngleSurfaceView.roWidth - sRight.getWidth() - mPadding*AngleSurfaceView.rScale;
		sRight.y = AngleSurfaceView.roHeight * 0.5f;
		
		// In portrait the arrows sit halfway down the card, and the slider sits just under it,
		// raised by 50 scaled pixels on screens with an aspect ratio below 1.34.
		if (!DETAIL_VIEW && AngleSurfaceView.portrait)
		{
			sRight.y = 65*AngleSurfaceView.rScale + getDHeight()/2 - sRight.height;
			sLeft.y = 65*AngleSurfaceView.rScale + getDHeight()/2 - sLeft.height;
			mSlider.y = down_point;
			
			if (AngleSurfaceView.roAspect < 1.34) mSlider.y = down_point - 50*AngleSurfaceView.rScale;
		}
		
		sBack.x = mPadding*AngleSurfaceView.rScale;
		sBack.y = AngleSurfaceView.roHeight - sLeft.getHeight() - mPadding*AngleSurfaceView.rScale;
		
		
		// In the carousel, arrows appear only when a folder exists on that side; in the detail
		// view they depend on the current page index.
		if (!DETAIL_VIEW && mCurrentFolder != null)
		{
			sLeft.setVisible(mFolders.indexOf(mCurrentFolder) > 0);
			sRight.setVisible(mFolders.indexOf(mCurrentFolder) < mFolders.size() - 1);
		}else if (DETAIL_VIEW)
		{
			sLeft.setVisible(gridPage > 0);
			sRight.setVisible(gridPage < gridPagesTotal - 1);
		}
		
		super.step(passed);
	}

	/**
	 * Handles the buttons' action ids. In the carousel, left and right change the folder with a
	 * one-slot slide offset, and in the detail view they change the page with a one-screen offset.
	 * The other ids queue downloads or purchases, hide the folder, or ask to delete its progress.
	 */
	@Override
	public void itemPressed(int id, ScanWordGrid g) {
		float nw;
		float aw;
		
		switch (id) {
		case 0:
			if (!DETAIL_VIEW)
			{
				nw = getDWidth();
				aw = nw + nw * 0.10f;
				mScroll = -aw;
				setCurrentFolder(mFolders.get(mFolders.indexOf(mCurrentFolder) - 1));
				
			}else {
				mScroll = -AngleSurfaceView.roWidth;
				gridPage--;
				
			}
			
			break;
		case 1:
			if (!DETAIL_VIEW)
			{
				nw = getDWidth();
				aw = nw + nw * 0.10f;
				mScroll = aw;
				setCurrentFolder(mFolders.get(mFolders.indexOf(mCurrentFolder) + 1));
			}else {
				mScroll = AngleSurfaceView.roWidth;
				gridPage++;
			}
			break;
		case 3://back		
			back();
			break;
		// Folder icon text is "key|status". A status of "ok" or "yes", in purchased or in the
		// icon, means the set is owned and is fetched through the paid path; any other set is
		// downloaded as a free folder.
		case 4:
			{
				ToolWait.show();
				String[] keyInfo = null;
				if (mCurrentFolder.f.icon != null && mCurrentFolder.f.icon.contains("|"))
				{
					keyInfo = mCurrentFolder.f.icon.split("\\|");
				}
				if ("ok".equals(mCurrentFolder.f.purchased) || "yes".equals(mCurrentFolder.f.purchased))
				{
					mFolderToGetPurchased = mCurrentFolder.f;
				}else if (keyInfo != null && ("ok".equals(keyInfo[1]) || "yes".equals(keyInfo[1])))
				{
					mFolderToGetPurchased = mCurrentFolder.f;
				}else {
					mFolderToLoad = mCurrentFolder.f;
				}
			}
			break;
		case 5://buy
			
			try {
				// Fills key and purchased from the "key|status" icon when they were not synced; if
				// split() returns fewer than two parts, the exception is caught and logged.
				if (mCurrentFolder != null && mCurrentFolder.f.key == null && mCurrentFolder.f.icon != null && mCurrentFolder.f.icon.length() > 0)
				{
					mCurrentFolder.f.key = mCurrentFolder.f.icon.split("\\|")[0];
					mCurrentFolder.f.purchased =  mCurrentFolder.f.icon.split("\\|")[1];
				}
			}catch (Exception e) { e.printStackTrace();}
			
			if (mCurrentFolder != null && "no".equals(mCurrentFolder.f.purchased))
			{
				boolean billingSupported = false;
				try {
					billingSupported = BillingHelper.isBillingSupported();
				}catch (Exception e) { e.printStackTrace(); }
				
				if (billingSupported) 
				{
					
					// Asks the server about this device and key. "no" starts the store purchase,
					// and "exist" means it is already bought, so the set is re-downloaded; any
					// other reply does nothing.
					String sKey = DBUtil.getKey(new String[] { Game.DeviceID(), "" + mCurrentFolder.f.key });
					String ping = DBUtil.postLocation(new String[]{"b","k"}, new String[]{"cb", sKey});
					
					if (ping != null && ping.length() > 0)
					{
						if ("no".equalsIgnoreCase(ping))
						{
							BillingHelper.requestPurchase(mContext, mCurrentFolder.f.key);
						}else {
							if ("exist".equalsIgnoreCase(ping)) mFolderToGetPurchased = mCurrentFolder.f;
						}
					}
					
				}else {
					Game.Instance.showDialog(101, Game.r.getString(R.string.warning), Game.r.getString(R.string.err_cant_buy), null);
					Log.i(Game.TAG, "Can't purchase on this device");
				}
				
			}
			break;
		// No button built in the constructor uses id 6.
		case 6://sms
			SMSDialog d = new SMSDialog(mGLSurfaceView, mContext);
			addObject(d);				
			break;
		case 7:
			
			if (mCurrentFolder != null)
			{
				SharedPreferences p = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
				SharedPreferences.Editor e = p.edit();
				// Saves a per-folder hide flag, then hideCompleted drops the folder from the
				// carousel at once; added() applies the flag again on later visits.
				e.putBoolean("hide_"+mCurrentFolder.f.id, true);
				e.commit();
				
				hideCompleted();
				
				Game.Instance.showDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.just_hide_folder), null);				
			}
			
			break;
		case 8:
			// Only shows confirmation dialog 108; nothing is deleted here.
			if (mCurrentFolder != null) Game.Instance.showOldDialog(108, Game.r.getString(R.string.warning), Game.r.getString(R.string.check_delete_all), null);
			break;
		}
	}
	
	/**
	 * Saves state and then either leaves the browser (from the carousel) or returns from the
	 * detail view to the carousel.
	 */
	public void back()
	{
		release(false);
		if (!DETAIL_VIEW)
		{
			Game.mScanUI.setAction(JustScanwords.GameAction.UnLoadBrowser);					
		}else {
			toggleView(false);
		}
		doDraw = true;			
	}
	
	public void reinit()
	{
		if (Game.mCatalogTexture == null) 
		{
			Game.mCatalogTexture = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.browser);
		}
	}
	
	/**
	 * Stores the current folder id (or -1) and that folder's grid page under "<id>_gridPage",
	 * which added and toggleView read back. With clear_tex it also deletes the shared catalog
	 * texture, which reinit creates again.
	 */
	public void release(boolean clear_tex)
	{
		SharedPreferences p = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putInt("current_folder", (mCurrentFolder != null) ? mCurrentFolder.f.id : -1);
		if (mCurrentFolder != null) e.putInt(mCurrentFolder.f.id+"_gridPage", gridPage);		
		e.commit();
		
		if (clear_tex)
		{
			mGLSurfaceView.getTextureEngine().deleteTexture(Game.mCatalogTexture);
			Game.mCatalogTexture = null;			
			System.gc();
		}		
	}
	
	/**
	 * Enters the detail view only when there is a folder to show. It rebuilds mGrids from the
	 * database (at most 1000, numbered from 1), works out the page count, and restores the saved
	 * page if it is still in range. Both branches reset the drag and swap the slider and close
	 * button visibility.
	 */
	public void toggleView(boolean detail)
	{
		DETAIL_VIEW = detail && (mCurrentFolder != null || mFolders.size() > 0); // no folder, no grid list
		if (DETAIL_VIEW)
		{
			synchronized(m_sync)
			{
				mGrids.clear();
				if (mCurrentFolder == null) mCurrentFolder = mFolders.get(0);
				ArrayList<ScanWordGrid> mscans = Game.mDB.getScanWords(1000, mCurrentFolder.f.id, "id", "asc");
				int num = 1;
				for (ScanWordGrid g : mscans)
				{				
					mGrids.add(new DGrid(g, num++));
				}
			}			
			// Example: 31 grids give ceil(31/15) = 3 pages, and an empty folder gives 0.
			gridPagesTotal = (int) Math.ceil((float)mGrids.size()/15.0f);
			gridPage = 0;
			
			SharedPreferences p = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
			int page = p.getInt(mCurrentFolder.f.id+"_gridPage", -1);
			if (page > -1 && page < gridPagesTotal) gridPage = page;
			
			mScroll = 0;
			mSavedX = -1;
			mSlider.setVisible(false);
			sClose.setVisible(false);
		}else {
			mScroll = 0;
			mSavedX = -1;
			mSlider.setVisible(true);
			sClose.setVisible(true);
		}
		
		doDraw = true;
	}
	
	// Periodically syncs the folder list and grid metadata with the server
	@Override
	public void run() {
		// The loop wakes every 10 s but syncs only when 600000 ms (10 min) have passed since
		// lastUpdate. lastUpdate is static, so the interval holds across screen instances, and
		// loadSets resets it to 0 to force a sync.
		while (!interrupted)
		{
			try {
				if (System.currentTimeMillis() - lastUpdate > 600000)
				{
					lastUpdate = System.currentTimeMillis();
					String verInfo = "";
					ArrayList<ScanFolder> lfolders = Game.mDB.getScanFoldersReverse(-1);				
					for (ScanFolder s : lfolders) 
					{							
						// Local versions are sent as "id;version:" pairs; folders 3 at version 2
						// and 5 at version 1 give "3;2:5;1:".
						verInfo += s.id+";"+s.version+":";
					}				
					SharedPreferences p = Game.Instance.getPreferences(Activity.MODE_PRIVATE);
					// Sent once per install: the first sync reports "0;0" instead of the real
					// versions and then stores the marker preference.
					if (!p.contains("purchase_fix_0"))
					{
						verInfo = "0;0";
						SharedPreferences.Editor e = p.edit();
						e.putBoolean("purchase_fix_0", true);
						e.commit();
					}
					String folders = DBUtil.postLocation(new String[]{"b", "l", "k", "v", "d"}, new String[]{"lmm", "-1", DBUtil.encrypt(Game.DeviceID()+","+Math.random()), ""+Game.Version, verInfo});
					if (folders != null)
					{
						// The reply holds folder records separated by ';' with fields separated by
						// '^': 1 id, 2 name, 3 version, 4 description, 5 encrypted key info, 7
						// points. Field 0 is not read, and the icon is built only when at least 7
						// fields are present.
						String[] nfldrs = folders.split(";");
						for (String f : nfldrs)
						{
							if (f==null || f.length() == 0) continue;
							String[] fldrs = f.split("\\^");
							
							int id = Integer.parseInt(fldrs[1]);
							String name = fldrs[2];
							int version = Integer.parseInt(fldrs[3]);
							String desc = "";
							if (fldrs.length >= 5) desc = fldrs[4];
							String key = null, purchased = null;
							// The decrypted key info is split on '|', and only parts 0 (key) and 2
							// (purchase status) are kept.
							if (fldrs.length >= 6 && fldrs[5].length() > 0) 
							{
								String[] keys = DBUtil.decrypt(fldrs[5]).split("\\|");							
								key = keys[0];
								purchased = keys[2];
							}
							String icon = "";
							if (fldrs.length >= 7 && key != null) icon = ""+key+"|"+purchased;
							int points = 0;
							if (fldrs.length >= 8) points = Integer.parseInt(fldrs[7]);
							
							ScanFolder sf = null;
							// Only the lookup runs under the lock; the database and network calls
							// that follow run outside it, so drawing is not blocked.
							synchronized(m_sync)
							{
								for (DFolder d : mFolders)
								{
									if (d.f.id == id)
									{
										sf = d.f;
										break;
									}
								}
							}
							ArrayList<ScanWordGrid> mscans = Game.mDB.getScanWords(1, id, "id", "asc");							
							
							// A folder unknown in memory is stored and put first in the carousel,
							// unless completed sets are hidden and this one already counts as
							// complete.
							if (sf == null)
							{
								sf = new ScanFolder(id, -1, name, version, desc, icon, points);
								sf.changed = true;
								Game.mDB.insertFolder(sf);
								
								synchronized(m_sync)
								{
									if (!Settings.SHOW_COMPLETE_SETS)
									{
										int totalCount = Game.mDB.getScanWordsCount(sf.id);
										int completed = Game.mDB.getScanWordsCompletedCount(sf.id);
										boolean complete = (totalCount > 0 && completed > 0) && (completed == totalCount);
										if (!complete) mFolders.add(0, new DFolder(sf));
									}else {
										mFolders.add(0, new DFolder(sf));
									}
								}
								
							}else
							{
								// An existing folder is marked changed when its version or points
								// differ, it has no local grids, or the server sends a new or
								// different icon.
								if (sf.version != version || mscans.size() == 0 || points != sf.points || (icon.length() > 0 && (sf.icon == null || sf.icon.length() == 0 || !icon.equals(sf.icon))))
								{
									sf.version = version;
									sf.name = name;
									sf.description = desc;
									sf.icon = icon;
									sf.points = points;
									sf.changed = true;
								}
							}
							
							// A description-only change also marks the folder, so the database
							// write below saves it.
							if (!sf.changed && !desc.equalsIgnoreCase(sf.description))
							{
								sf.description = desc;
								sf.changed = true;
							}
							
							// Key and status are always overwritten from the reply, and are set to
							// null when the record has no key field.
							sf.key = key;
							sf.purchased = purchased;
							
							if (sf.changed)
							{
								Game.mDB.updateFolder(sf);
								
								// For changed folders the grid list is fetched: lines separated by
								// CRLF, comma fields 0, 2 and 3 parsed as ints, 1 the name, 4 the
								// rating, and a field 5 of "0" meaning blocked.
								String skey = DBUtil.encrypt(sf.id+","+Game.DeviceID());
								String scans = DBUtil.postLocation(new String[]{"b", "k"}, new String[]{"gms", skey});
								
								if (scans != null && scans.length() > 0)
								{
									String[] scanArr = scans.split("\r\n");
									for (String scan : scanArr)
									{
										if (scan==null || scan.length() == 0) continue;
										String[] sInfo = scan.split(",");
										boolean blocked = "0".equals(sInfo[5]);
										float rate = Float.parseFloat(sInfo[4]);
										ScanWordGrid g = new ScanWordGrid(Integer.parseInt(sInfo[0]), Integer.parseInt(sInfo[2]), Integer.parseInt(sInfo[3]), sInfo[1], sf.name, blocked, rate);
										ScanWordGrid gReal = Game.mDB.getScanWord(g.mID);
										// A known grid that is filed under another folder is
										// moved; an unknown one is stored as a ghost entry with
										// status -1 when blocked and 0 otherwise; a grid already
										// in this folder only gets its rating updated.
										if (gReal != null && gReal.mFolderId != sf.id)
										{
											Game.mDB.updateGridFolder(gReal, sf.id);
										}else if (gReal == null)
										{
											Game.mDB.insertGhostScanWord(g.mID, g.mCols, g.mRows, g.mName, "", sf.id, blocked ? -1 : 0, g.rate);
										}else {
											gReal.rate = rate; // the server's rating for this player
											Game.mDB.updateGrid(gReal);
										}
									}				
								}
							}
						}
						
						synchronized(m_sync)
						{
							for (DFolder f : mFolders)
							{
								f.refreshTexts();
							}
						}
					}				
				}
				// Any parse or network exception abandons the rest of this pass. Because
				// lastUpdate was already stamped, the next attempt waits another ten minutes.
				Thread.sleep(10000);
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Polls the queued-work fields once a second and runs each job in order: single grid, free
	 * folder, new purchase, re-download of an owned set. Each job clears its field and hides the
	 * wait indicator when done, so a job set while one runs is picked up on a later poll.
	 */
	public void loadSets()
	{
		while (!interrupted)
		{
			try {
				
				// A folder changed by the sync thread gets its buttons recomputed here.
				if (mCurrentFolder != null && mCurrentFolder.f.changed) 
				{
					updateButtons();
				}
				
				if (mGridToLoad != null && mCurrentFolder != null)
				{
					// The grid is downloaded as "<id>.zip"; loadBinData then imports it, and the
					// grid record is reloaded without data before it is passed to the selector.
					Game.mDB.cleanBin();
					if (DBUtil.downloadFile(DBUtil.mDownloadURL + "b=dm&id="+mGridToLoad.g.mID+"&fid="+mCurrentFolder.f.id, mGridToLoad.g.mID+".zip"))
					{
						Game.mDB.loadBinData();
						
						mGridToLoad.g = Game.mDB.getScanWordNoData(mGridToLoad.g.mID);
						selector.itemPressed(mGridToLoad.g.mID, mGridToLoad.g);
					}else {
						Game.Instance.showDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.err_not_available), null);
					}
					ToolWait.hide();
					mGridToLoad = null;
				}
				
				if (mFolderToLoad != null)
				{					
					// A free folder is fetched as "fld_<id>.zip" with a device key, and on success
					// afterLoadUpdate opens its grid pages.
					String sKey = DBUtil.getKey(new String[] { Game.DeviceID() });
					if (DBUtil.downloadFile(DBUtil.mDownloadURL + "b=dm&id=0&fid="+mFolderToLoad.id+"&k="+sKey, "fld_"+mFolderToLoad.id+".zip"))
					{
						Game.mDB.loadBinData();
					}
					ToolWait.hide();
					mFolderToLoad = null;
					afterLoadUpdate();							
					doDraw = true;
				}
				
				if (mFolderToPurchase != null)
				{
					BillingSecurity.VerifiedPurchase purchase = BillingHelper.latestPurchase;
					
					// The download key combines the device, product, order and folder ids. The
					// store transaction is confirmed, and the server notified, only after the
					// download succeeds.
					String sKey = DBUtil.getKey(new String[] { Game.DeviceID(), purchase.productId, purchase.orderId, ""+mFolderToPurchase.id });
					if (DBUtil.downloadFile(DBUtil.mDownloadURL + "b=dmb&k="+URLEncoder.encode(sKey, "utf-8"), "fld_"+mFolderToPurchase.id+".zip"))
					{
						Game.mDB.loadBinData();
						BillingHelper.confirmTransaction(new String[] { BillingHelper.latestPurchase.notificationId });
						DBUtil.postLocation(new String[]{"b", "k"}, new String[]{"dmba", sKey});
						
						
						// The first successful purchase stores an encrypted "yes" under "pp" and
						// hides the ad; later purchases find it already set.
						String purchased = DBUtil.decrypt(Game.mDB.getParameter("pp"), DBUtil.androidKey());
						if (purchased == null || "no".equalsIgnoreCase(purchased))
						{
							Game.mDB.setParameter("pp", DBUtil.encrypt("yes", DBUtil.androidKey()));
							Game.a.hideAd();
						}
						
						// Marking the icon "key|ok" makes updateButtons and case 4 treat the set
						// as owned.
						mFolderToPurchase.icon = ""+mFolderToPurchase.key + "|" + "ok";
						Game.mDB.updateFolder(mFolderToPurchase);
					}else {
						Game.Instance.showDialog(101, Game.r.getString(R.string.error), Game.r.getString(R.string.err_in_buy), null);
					}
					ToolWait.hide();
					mFolderToPurchase = null;
					// Resetting lastUpdate forces run() to resync on its next wake.
					lastUpdate = 0;
					afterLoadUpdate();
					
				}
				
				if (mFolderToGetPurchased != null && mCurrentFolder != null)
				{
					ToolWait.show();
					
					// The same download path is used without an order; "no" takes the order-id
					// place in the key, and success marks the icon "key|yes".
					if (mFolderToGetPurchased.key == null && mFolderToGetPurchased.icon != null && mFolderToGetPurchased.icon.length() > 0) mFolderToGetPurchased.key = mFolderToGetPurchased.icon.split("\\|")[0];
					String sKey = DBUtil.getKey(new String[] {Game.DeviceID(), mFolderToGetPurchased.key, "no", ""+mFolderToGetPurchased.id});
					
					if (DBUtil.downloadFile(DBUtil.mDownloadURL + "b=dmb&k="+URLEncoder.encode(sKey, "utf-8"), "fld_"+mFolderToGetPurchased.id+".zip"))
					{
						Game.mDB.loadBinData();
						
						String purchased = DBUtil.decrypt(Game.mDB.getParameter("pp"), DBUtil.androidKey());
						if (purchased == null || "no".equalsIgnoreCase(purchased))
						{
							Game.mDB.setParameter("pp", DBUtil.encrypt("yes", DBUtil.androidKey()));							
							Game.Instance.runOnUiThread(new Runnable() { public void run() { Game.a.hideAd(); } });
						}
						
						mFolderToGetPurchased.icon = ""+mFolderToGetPurchased.key + "|" + "yes";
						Game.mDB.updateFolder(mFolderToGetPurchased);
					}
					ToolWait.hide();
					mFolderToGetPurchased = null;
					lastUpdate = 0;
					afterLoadUpdate();
				}
				
				// Polling interval; after an exception the loop sleeps 1 s and keeps going, so a
				// failed job can be retried only if its field was not cleared first.
				Thread.sleep(1000);
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			
			
		}
	}
	
	/**
	 * After any download it refreshes the tile states and buttons and switches to the detail view
	 * if it is not already showing.
	 */
	private void afterLoadUpdate()
	{
		synchronized(m_sync)
		{
			if (mGrids != null) 
			{
				for (DGrid gr : mGrids)
				{
					gr.reloadGrid();
				}
			}
		}
		updateButtons();
		
		if (!DETAIL_VIEW) toggleView(true);
	}
	
	/**
	 * Works out which action button the current folder shows. When online, buy appears for an
	 * unpaid set (status "no" in purchased or in the icon); otherwise get-all appears when the
	 * folder is empty locally or still has ghost grids. When offline, both are hidden.
	 */
	private void updateButtons()
	{
		if (mCurrentFolder != null)
		{
			int ghost_count = Game.mDB.getScanWordsGhostCount(mCurrentFolder.f.id);
			int count = Game.mDB.getScanWordsCount(mCurrentFolder.f.id);
			sGetAll.setVisible(false);
			sBuy.setVisible(false);
			
			if (Game.mDB.isOnline())
			{
				sClose.setVisible(!DETAIL_VIEW);
				
				String[] keyInfo = null;
				if (mCurrentFolder.f.icon != null && mCurrentFolder.f.icon.contains("|"))
				{
					keyInfo = mCurrentFolder.f.icon.split("\\|");
				}
				
				if ("no".equals(mCurrentFolder.f.purchased))
				{
					sBuy.setVisible(true);
				}else if (keyInfo != null && "no".equals(keyInfo[1]))
				{
					sBuy.setVisible(true);
				}else 
				{
					if (count == 0 || ghost_count > 0) sGetAll.setVisible(true);
				}
			}
						
			
		}
	}
	
	/**
	 * Called after an SMS purchase; it queues a re-download of the current folder, so
	 * mCurrentFolder must not be null.
	 */
	public void smsBuyDone()
	{
		mFolderToGetPurchased = mCurrentFolder.f;
	}	
	
	/**
	 * Top of the carousel card: in portrait a fixed scaled margin (10 on screens up to 480 high,
	 * otherwise 65), and in landscape centred vertically.
	 */
	public float getDY()
	{
		float dy;
		if (AngleSurfaceView.portrait)
		{
			if (AngleSurfaceView.roHeight <= 480) dy = 10*AngleSurfaceView.rScale;
			else dy = 65*AngleSurfaceView.rScale;
		}else {
			dy = AngleSurfaceView.roHeight/2 - getDHeight()/2;
		}
		return dy;
	}
	
	/**
	 * Clears the progress of every grid in the current folder, up to 1000, and then leaves the
	 * view through back().
	 */
	public void doDeleteAllCurrent()
	{
		if (mCurrentFolder != null)
		{
			ArrayList<ScanWordGrid> mscans = Game.mDB.getScanWords(1000, mCurrentFolder.f.id, "id", "asc");
			for (ScanWordGrid g : mscans)
			{
				Game.mDB.clearScanWord(g);
			}
		}
		back();
		doDraw = true;
	}
	
	/**
	 * Carousel card for one folder. It holds the prebuilt text objects and the counters read from
	 * the database. complete drives the hide rule, and rating drives the five stars.
	 */
	class DFolder
	{
		AngleString aTitle;		
		AngleString aNumber;
		AngleString aDescr;
		AngleString aTotal, aTotalNum;
		AngleString aDone, aDoneNum;
		AngleString aPoints, aPointsNum;
		ScanFolder f;
		float rating = 0;
		boolean complete = false;
		
		public DFolder(ScanFolder f)
		{
			aTitle = new AngleString(Game.dialogFont30, "", 0, 0, 0);
			aTitle.setScale(AngleSurfaceView.rScale * 0.8f);
			aNumber = new AngleString(Game.dialogFont30, "N " + f.id, 0, 0, 0, 1, 1, 1, 1);
			aNumber.mScale = AngleSurfaceView.rScale * 0.66f;
			
			// A name containing "(" shows only the text between the first parentheses, so "Set
			// (Winter)" shows "Winter".
			if (f.name.contains("("))
			{
				aTitle.set(f.name.split("\\(")[1].split("\\)")[0]);
			}else {
				aTitle.set(f.name);
			}
						
			// Screens above 320 px in both directions get the larger description font and a 0.5
			// label scale instead of 0.35.
			AngleFont dfont = ( AngleSurfaceView.roWidth > 320 && AngleSurfaceView.roHeight > 320) ? Game.dialogFont12 : Game.dialogFont9;
			aDescr = new AngleString(dfont, "", 0, 0, 0);
			aDescr.color(0, 0.21f, 0.3f, 1);
			aDescr.mDisplayWidth = (int) (getDWidth() * 0.58f);
			aDescr.setScale(AngleSurfaceView.rScale);
			aDescr.set(f.description.replace('\n', ' '));
			
			AngleFont font = Game.dialogFont30;
			float scale = ( AngleSurfaceView.roWidth > 320 && AngleSurfaceView.roHeight > 320) ? 0.5f : 0.35f;
			scale *= AngleSurfaceView.rScale;
			
			aTotal = new AngleString(font, Game.r.getString(R.string.cat_total), 0, 0, 0);
			aTotal.color(0, 0.21f, 0.3f, 1);
			aTotal.setScale(scale);
			int totalCount = Game.mDB.getScanWordsCount(f.id);
			aTotalNum = new AngleString(font, ""+totalCount, 0, 0, 0);
			aTotalNum.color(0, 0.21f, 0.3f, 1);
			aTotalNum.setScale(scale);
			
			int completed = Game.mDB.getScanWordsCompletedCount(f.id);
			aDone = new AngleString(font, Game.r.getString(R.string.cat_solved), 0, 0, 0);
			aDone.color(0, 0.21f, 0.3f, 1);
			aDone.setScale(scale);
			aDoneNum = new AngleString(font, ""+completed, 0, 0, 0);
			aDoneNum.color(0, 0.21f, 0.3f, 1);
			aDoneNum.setScale(scale);
			// A folder counts as complete only when it has grids and all of them are solved; an
			// empty folder is never complete.
			complete = (totalCount > 0 && completed > 0) && (completed == totalCount);
			
			aPoints = new AngleString(font, Game.r.getString(R.string.cat_points), 0, 0, 0);
			aPoints.color(1, 1, 1, 1);
			aPoints.setScale(scale);
			aPointsNum = new AngleString(font, "", 0, 0, 0);
			aPointsNum.color(1, 1, 1, 1);
			aPointsNum.setScale(scale);
			rating = Game.mDB.getScanWordsAverageRate(f.id);
			
			this.f = f;
		}
		
		/**
		 * Re-reads counts, points and average rating from the database; errors are logged so one
		 * bad folder cannot stop a refresh loop.
		 */
		public void refreshTexts()
		{
			try {
				int totalCount = Game.mDB.getScanWordsCount(f.id);
				int completed = Game.mDB.getScanWordsCompletedCount(f.id);
				aTotalNum.set(""+totalCount);
				aDoneNum.set(""+completed);
				aPointsNum.set(""+f.points);
				rating = Game.mDB.getScanWordsAverageRate(f.id);
				complete = (totalCount > 0 && completed > 0) && (completed == totalCount);
			}catch (Exception e) { e.printStackTrace(); }			
		}
		
		/**
		 * page 0 draws only the closed cover. Higher pages draw the open card with stars and text,
		 * then cross-fade frames page-1 and page over it with weights blend and 1-blend.
		 */
		public void draw(GL10 gl, float x, float y, float w, float h, float alpha, int page, float blend)
		{
			G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1, 1, 1, alpha);
			
			if (page > 0)
			{
				G.draw(gl, pages[5], x, y, w, h);
			}else {
				G.draw(gl, pages[0], x, y, w, h);
			}
			
			if (page != 0)
			{
				float pageScale = w / pages[page][2];
				
				float sw = 27*AngleSurfaceView.rScale;
				float sp = 4*AngleSurfaceView.rScale;
				
				// Five stars of 20% each. A rating of 0.73 gives 73, so 3 full stars and 13 left,
				// which is drawn as a star cut to 35*13/20 = 22 texture px at width sw*22/35.
				int ratingPercent = (int) (rating * 100);
				int one = 20;
				int full = ratingPercent / one;
				int part = ratingPercent % one;
				float ny = 0.345f * h + y;
				for (int i=0;i<full;i++)
				{
					G.draw(gl, star_on, i*(sw+sp) + (x + 0.44f*w), ny, sw, sw);
				}
				for (int i=full;i<5;i++)
				{
					G.draw(gl, star_off, i*(sw+sp) + (x + 0.44f*w), ny, sw, sw);
				}
				if (part != 0)
				{
					star_on_cut[2] = (int) (star_on[2] * ((float)part/(float)one));
					G.draw(gl, star_on_cut, (x + 0.44f*w + full*(sw+sp)), ny, sw * ((float)star_on_cut[2] / star_on[2]), sw);
				}
				
				aNumber.mAlpha = alpha;
				aNumber.mPosition.mX = x + 0.82f*w;
				aNumber.mPosition.mY = y + 0.133f*h;
				aNumber.draw(gl);
				
				aTitle.color(0, 0, 0, alpha);
				// Centres the title within a 120-unit scaled box that starts at 46% of the card
				// width.
				aTitle.mPosition.mX = 120*AngleSurfaceView.rScale/2 - aTitle.getWidth()/2 + x + 0.46f*w;
				aTitle.mPosition.mY = y + 0.17f*h;
				aTitle.draw(gl);
				
				aDescr.mAlpha = alpha;
				aDescr.mPosition.mX = x + 0.30f*w;
				aDescr.mPosition.mY = y + 0.21f*h;
				aDescr.draw(gl);
				
				
				aTotal.mAlpha = alpha;
				aTotal.mPosition.mX = x + 0.43f*w;
				aTotal.mPosition.mY = y + 0.51f*h;
				aTotal.draw(gl);
				aTotalNum.mAlpha = alpha;
				aTotalNum.mPosition.mX = x + 0.43f*w + 170*AngleSurfaceView.rScale - aTotalNum.getWidth();
				aTotalNum.mPosition.mY = y + 0.51f*h;
				aTotalNum.draw(gl);			
				
				aDone.mAlpha = alpha;
				aDone.mPosition.mX = x + 0.43f*w;
				aDone.mPosition.mY = y + 0.56f*h;
				aDone.draw(gl);
				aDoneNum.mAlpha = alpha;
				aDoneNum.mPosition.mX = x + 0.43f*w + 170*AngleSurfaceView.rScale - aDoneNum.getWidth();
				aDoneNum.mPosition.mY = y + 0.56f*h;
				aDoneNum.draw(gl);
				
				aPoints.mAlpha = alpha;
				aPoints.mPosition.mX = x + 0.43f*w;
				aPoints.mPosition.mY = y + 0.625f*h;
				aPoints.draw(gl);
				aPointsNum.mAlpha = alpha;
				aPointsNum.mPosition.mX = x + 0.43f*w + 170*AngleSurfaceView.rScale - aPointsNum.getWidth();
				aPointsNum.mPosition.mY = y + 0.625f*h;
				aPointsNum.draw(gl);
			}
			
			// cross-fade between neighbouring page-turn frames
			if (page > 0)
			{
				G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);
				
				// With blend 0.4, frame page-1 is drawn at 0.4 alpha and frame page at 0.6 over
				// it, which smooths the step between frames as the distance changes.
				gl.glColor4f(1, 1, 1, blend);
				G.draw(gl, pages[page - 1], x, y, w, h);
				gl.glColor4f(1, 1, 1, 1 - blend);
				G.draw(gl, pages[page], x, y, w, h);
			}
		}
	}
	
	/**
	 * One tile in the detail view: the grid record and its number label, starting at 1 in database
	 * id order.
	 */
	class DGrid
	{
		ScanWordGrid g;
		AngleString aNumber;
		
		public DGrid(ScanWordGrid g, int num)
		{
			this.g = g;
			aNumber = new AngleString(Game.headerFontDigits, ""+num, 0, 0, 0);
			aNumber.color(0, 0.1f, 0.2f, 0.65f);
			aNumber.mScale = AngleSurfaceView.rScale * 0.6f;
		}
		
		/**
		 * Replaces the record with a fresh copy without data, so changes in blocked, fake, percent
		 * and rating appear after downloads.
		 */
		public void reloadGrid()
		{
			if (g != null) g = Game.mDB.getScanWordNoData(g.mID);			
		}
		
		/**
		 * The icon is chosen by state first (blocked, then fake), then by puzzle type, with
		 * grid_icon for any other type. Stars, the progress bar and the number are drawn on top.
		 */
		public void draw(GL10 gl, float x, float y, float w, float h)
		{
			if (g != null)
			{
				G.bindTexture(Game.mCatalogTexture, gl, GL10.GL_LINEAR);			
				gl.glColor4f(1, 1, 1, 1);
				
				if (g.isBlocked())
				{
					G.draw(gl, grid_block_icon, x, y, w, h);
				}else if (g.isFake())
				{
					G.draw(gl, grid_fake_icon, x, y, w, h);
				}else if (g.type == ScanWordGrid.ScanType.American)
				{
					G.draw(gl, grid_amer_icon, x, y, w, h);
				}else if (g.type == ScanWordGrid.ScanType.Crossword)
				{
					G.draw(gl, grid_cros_icon, x, y, w, h);
				}
				else if (g.type == ScanWordGrid.ScanType.Keyword)
				{
					G.draw(gl, grid_key_icon, x, y, w, h);
				}else {
					G.draw(gl, grid_icon, x, y, w, h);
				}
				
				float sw = 18*AngleSurfaceView.rScale;
				
				if (!g.isFake() && g.rate > 0)
				{
					// Three stars of 33% each. A rating of 0.5 gives 50, so 1 full star and 17
					// left, which is drawn as a cut star of (int)(35*17/33) = 18 texture px.
					int ratingPercent = (int) (g.rate * 100);
					int one = 33;
					int full = ratingPercent / one;
					int part = ratingPercent % one;
					float ny = 0.43f * h + y;
					for (int i=0;i<full;i++)
					{
						G.draw(gl, star_on, i*(sw) + (x + 0.20f*w), ny, sw, sw);
					}
					for (int i=full;i<3;i++)
					{
						G.draw(gl, star_off, i*(sw) + (x + 0.20f*w), ny, sw, sw);
					}
					if (part != 0)
					{
						star_on_cut[2] = (int) (star_on[2] * ((float)part/(float)one));
						G.draw(gl, star_on_cut, (0.20f*w + x) + full*(sw), ny, sw * ((float)star_on_cut[2] / star_on[2]), sw);
					}
				}else if (!g.isFake() && g.rate == 0)
				{
					// A rating of exactly zero shows three empty stars at half alpha; negative
					// ratings and fake grids show no stars.
					float ny = 0.43f * h + y;
					gl.glColor4f(1, 1, 1, 0.5f);
					for (int i=0;i<3;i++)
					{
						G.draw(gl, star_off, i*(sw) + (0.20f*w + x), ny, sw, sw);
					}
				}
				
				gl.glColor4f(1, 1, 1, 1);
				
				// The bar is 67 scaled px at 100%, so 50% fills 33.5*rScale.
				if (g.percent > 0)
				{
					float nw = ((float)g.percent / 100) * 67*AngleSurfaceView.rScale;
					G.draw(gl, perc, x + 11*AngleSurfaceView.rScale, y  + 77*AngleSurfaceView.rScale, nw , -perc[3]);
				}
				
				// The number is centred horizontally and placed below the tile's top by its own
				// height plus half the padding.
				aNumber.mPosition.mX = w / 2 + x - aNumber.getWidth()/2;
				aNumber.mPosition.mY = aNumber.getHeight() + y + mPadding/2*AngleSurfaceView.rScale;
				aNumber.draw(gl);
			}
		}
	}
	
}
