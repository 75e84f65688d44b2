/*
 * Renders a crossword-style grid with OpenGL ES and turns taps, key presses and voice results into
 * letters and cursor moves. The constructor builds one ScanItem per grid record, pairs words that
 * share a header cell so their number badges sit apart, and writes the completion percentage to
 * the database. doDraw paints layers in order: background, board frame, cells, cursor, pictures,
 * headers, arrows and letters. The column-major matrices, cursorX/cursorY, mSelectedWord and the
 * doDraw flag are shared by drawing and input. release nulls the matrices, after which drawing
 * stops and isReleased reports true.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.angle.AngleBitmapTexture;
import com.angle.AngleFont;
import com.angle.AngleObject;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Matrix sizes, cursor, scale, position and the doDraw flag are inherited fields, since this class
 * does not declare them.
 */
public class CrossField extends BaseScanword {
	int countMsec;
	/**
	 * Stays null unless the grid has positive ax and aw and the advert JPEG exists on disk.
	 */
	private AngleBitmapTexture mBAdvertTexture;
	long totalMSec;
	/**
	 * Side length of each arrow's square crop region in the arrows texture, and the crop height
	 * offset added to Arrow.y.
	 */
	int mMidSize = 256;
	
	/**
	 * Lets doClick test the matrices under the same lock that release uses to null them.
	 */
	final Object mSync = new Object();
	
	/**
	 * One scratch crop rectangle (left, bottom, width, height) shared by doDraw and drawLinker, so
	 * every step fills all four values just before its glDrawTexfOES call.
	 */
	protected int[] mTextureIV = new int[4];
	
	public CrossField(AngleSurfaceView sView, Context cnt, ScanWordGrid sgrid, ScanWordObject o) throws Exception {
		super(sView, cnt, sgrid, o);
		
		// All matrices are indexed [column][row] and are allocated before any ScanItem is built,
		// because each ScanItem is handed this instance.
		mTileMatrix = new int[mColls][mRows];
		mArrowsMatrix = new ArrayList[mColls][mRows];
		mCharMatrix = new char[mColls][mRows];
		
		// A non-zero entry makes doDraw tint an empty cell (tile 0) when SCAN_FIX_CORRECT_LETTER
		// is on.
		mTileMatrixFixed = new int[mColls][mRows];
		
		// Every cell starts as tile code 6 with an empty arrow list, so the arrow loops in doDraw
		// and doClick never meet a null list straight after construction.
		for (int x=0; x<mColls; x++){
			for (int y=0; y<mRows; y++){
				mArrowsMatrix[x][y] = new ArrayList<Arrow>();
				mTileMatrix[x][y] = 6;
			}
		}
		
		long msec = SystemClock.uptimeMillis();
		
		mImageNum = 1;
		
		// idx advances only for non-null containers, so indexes stay consecutive: records [A,
		// null, B] give A index 0 and B index 1.
		int idx=0;
		for (ScanWordContainer s:sgrid.mScanData){
			if (s != null) {
				try {
					mScanWords.add(new ScanItem(s, this, idx++));
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				Log.e(Game.TAG, "Invalid container record. ");
				continue;
			}
		}
		
		// Words with a badge number (iChar > 0) are keyed by their header cell as "x,y"; the first
		// one is stored, and a later word with the same key is paired with it, one getting
		// iCharPos 1 and the other 3 so drawLinker puts their half-size badges in different spots.
		// A third word on the same key pairs again with the stored one and overwrites its
		// position.
		HashMap<String, ScanItem> htDoubles = new HashMap<String, ScanItem>();
		ScanItem e;
		for (ScanItem s:mScanWords){
			if (s.iChar > 0) {
				e = htDoubles.get(s.mHX + "," + s.mHY);
				
				if (e != null) {
					// The word whose mY is larger gets position 1: s.mY 5 and e.mY 3 give s 1 and
					// e 3. On equal rows, s gets 3 only when s starts at or right of its header
					// column and e at or left of its own.
					if (s.mY > e.mY){
						s.iCharPos = 1;
						e.iCharPos = 3;
					} else
					if (s.mY < e.mY){
						s.iCharPos = 3;
						e.iCharPos = 1;
					} else
					if ((s.mX == s.mHX || s.mX > s.mHX) && (e.mX == e.mHX || e.mX < e.mHX)){
						s.iCharPos = 3;
						e.iCharPos = 1;
					} else {
						s.iCharPos = 1;
						e.iCharPos = 3;
					}					
				} else {
					htDoubles.put(s.mHX + "," + s.mHY, s);
				}
			}
		}
		
		// Needs at least one valid record; with none, get(0) throws and construction fails.
		mSelectedWord = mScanWords.get(0);
		mSelectedWord.setSelected(true);
		
		// The header-text texture is stored in a static Game field and is deleted again in
		// release.
		Game.mHeadTextTexture = new HeadTextTexture(mGLSurfaceView.getTextureEngine(), mScanWords, false);
		
		Log.d(Game.TAG, "Load Time: " + (SystemClock.uptimeMillis() - msec));
		
		
		loadAdvertTexture();
		
		// recalcFinishedWords sets each word's isFixed, and the percentage is then computed again
		// so the value saved with the grid record reflects that state.
		percentComplete();
		recalcFinishedWords();
		
		mGrid.percent = percentComplete();
		Game.mDB.updateGrid(mGrid);
	}
	
	/**
	 * Loads nothing when ax or aw is 0 or less. The file sits at
	 * <root><base>.images/<id>/<id>_ad.jpg.
	 */
	private void loadAdvertTexture(){
		if (mGrid != null && mGrid.ax > 0 && mGrid.aw > 0){
			File f = new File(DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/" + mGrid.mID + "/" + mGrid.mID + "_ad.jpg");
			Log.e(Game.TAG, "Load Advert: "+f.exists());
			if (f.exists()){
				mBAdvertTexture = new AngleBitmapTexture(mGLSurfaceView.getTextureEngine(), f.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Drawing goes straight to doDraw, the per-frame renderer.
	 */
	@Override
	public void draw(GL10 gl){
		doDraw(gl);
	}
	/**
	 * Each texture with mHWTextureID of -1 is linked to GL instead of drawn, and doDraw is set so
	 * another frame follows. Every on-screen y is flipped as roHeight minus the top-down
	 * coordinate, because draw_texture places rectangles from the bottom-left corner.
	 */
	public void doDraw(GL10 gl)
	{
		// After release these matrices are null, so nothing is drawn.
		if ((mTileMatrix == null) || (mCharMatrix == null)) return ;
		
		int mScreenWidth = mGLSurfaceView.getWidth(); 
		int mScreenHeight = mGLSurfaceView.getHeight(); 
		
		// Values prefixed c are in screen pixels: mTileSize 64 at mScale 0.5 gives cTileSize 32.
		cShift = mShift * mScale;
		cTileSize = mTileSize * mScale;

		cHeight = cTileSize*mRows;
		cWidth = cTileSize*mColls;
		
		int nx, ny;
		
		float cPivotX = getPivot().mX * mScale; 
		float cPivotY = getPivot().mY * mScale; 
		
		// Cleared here, then set again by any step that still waits for a texture.
		doDraw = false;
		// The tile atlas is created once, on first draw, and shared through Game.
		if (Game.mTileTex == null){
			Game.mTileTex = mGLSurfaceView.getTextureEngine().createTextureFromResourceId(R.drawable.tiles);
		}
		if (Game.mTileTex.mHWTextureID > -1){
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_NEAREST);
					
			int bgTileWidth = 128;
			
			if (Settings.INVERSE)
				gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
			else
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); // white
			
			// The screen is covered with 500-pixel squares; a roWidth of 1080 gives 1080/500+1 = 3
			// columns, reaching 1500 pixels.
			int bgWidth = 500;
			int canvW = AngleSurfaceView.roWidth / bgWidth + 1;
			int canvH = AngleSurfaceView.roHeight / bgWidth + 1;

			// The negative height makes the crop read the region flipped vertically.
			mTextureIV[0] = 512;
			mTextureIV[1] = bgWidth;
			mTextureIV[2] = bgWidth;
			mTextureIV[3] = -bgWidth;
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			for (int y = 0; y < canvH; y++){
				for (int x = 0; x < canvW; x++){
					((GL11Ext) gl).glDrawTexfOES(x*bgWidth, y*bgWidth, 0, bgWidth, bgWidth);
				}
			}
				
			
			// The author label is drawn only when the board's bottom edge is above the screen
			// bottom, placed 10 pixels from the right edge and 5 from the bottom.
			if (mPosition.mY - mPivot.mY*mScale + (h*mScale) < mGLSurfaceView.getHeight()) {
				aAuthor.mPosition.mX = mGLSurfaceView.getWidth() - aAuthor.getWidth() - 10;
				aAuthor.mPosition.mY = mGLSurfaceView.getHeight() - 5;
				aAuthor.draw(gl);
			}
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
			
			// The board fill is tiled from a 128-pixel region. w=700 gives cw=5 and
			// ftw=(int)(140+0.5)=140, so the tiles span exactly w; w and h must be at least 128 so
			// cw and ch are non-zero.
			int cw = w / bgTileWidth;
			int ch = h / bgTileWidth;
			
			float ftw = (int)((float)w / cw+.5f); 
			float fth = (int)((float)h / ch+.5f);

			if (Settings.INVERSE)
				gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
			else
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); // white
			
			// Two 10-pixel strips stretched to the board width mark its bottom and top edges.
			mTextureIV[0] = 375;
			mTextureIV[1] = 313;
			mTextureIV[2] = 1;
			mTextureIV[3] = -10;
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			((GL11Ext) gl).glDrawTexfOES(mPosition.mX - cPivotX,
					AngleSurfaceView.roHeight - (mPosition.mY - cPivotY + h*mScale) - 5, 0, w*mScale, 10);

			mTextureIV[0] = 375;
			mTextureIV[1] = 303;
			mTextureIV[2] = 1;
			mTextureIV[3] = 10;
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			((GL11Ext) gl).glDrawTexfOES(mPosition.mX - cPivotX,
					AngleSurfaceView.roHeight - (mPosition.mY - cPivotY), 0, w*mScale, 10);

			mTextureIV[0] = 0;
			mTextureIV[1] = 384;
			mTextureIV[2] = bgTileWidth;
			mTextureIV[3] = -bgTileWidth+1;
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			
			
			for (int x=0; x< cw; x++){
				for (int y=0; y< ch; y++){
					((GL11Ext) gl).glDrawTexfOES(mPosition.mX
							- cPivotX + x*mScale*ftw,
							AngleSurfaceView.roHeight
									- (mPosition.mY - cPivotY + h*mScale) +  y*mScale*fth, 0, ftw*mScale, mScale*fth);
					
				}
			}
			
		} else {
			Game.mTileTex.linkToGL(gl);
			doDraw = true;
		}		
		
		// Two modes: at or above DRAW_MIN_TILE_SIZE each cell is drawn from the mip crop
		// (mMipOffset, mMipLevel); below it a fixed 32-pixel region is used and 2-pixel grid lines
		// are drawn afterwards.
		if (Game.mTileTex.mHWTextureID > -1){
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
			if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
				
				mTextureIV[0] = mMipOffset;
				mTextureIV[1] = mMipLevel;
				mTextureIV[2] = mMipLevel;
				mTextureIV[3] = -mMipLevel;
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
				
				for (int y = 0; y < mRows; y++) {
					// Screen row y counts up from the bottom, so matrix row mRows-y-1 is read:
					// with mRows 10, y 0 draws matrix row 9.
					ny = (int) (cShift + y * cTileSize + AngleSurfaceView.roHeight - (mPosition.mY - cPivotY + cTileSize)
							- mRows*cTileSize);
					for (int x = 0; x < mColls; x++) {
						nx = (int) (cShift + x * cTileSize + mPosition.mX - cPivotX);

						// Cells wholly outside the screen are skipped.
						if (nx + cTileSize < 0 || nx > mScreenWidth)
							continue;
						if (ny + cTileSize < 0 || ny > mScreenHeight)
							continue;

						// Tile 0 uses the empty colour, or a tint when fixed-letter marking is on
						// and the cell is fixed; 1 to 3 take grid colours; 5 is not drawn; 6 is
						// light grey and falls into default; any other code keeps the last colour
						// set.
						switch (mTileMatrix[x][mRows-y-1]) {
						case 0:
							if (Settings.SCAN_FIX_CORRECT_LETTER)
								if (mTileMatrixFixed[x][mRows-y-1] > 0) {
									if (Settings.INVERSE)
										gl.glColor4f(0.1f, 0.2f, 0.3f, 1.0f);
									else
										gl.glColor4f(0.85f, 0.85f, 0.95f, 1.0f);								
								} else {
									if (Settings.INVERSE)
										gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
									else
										mGrid.setEmptyColor(gl); 
								}
							else
								if (Settings.INVERSE)
									gl.glColor4f(0.2f, 0.2f, 0.2f, 1.0f);
								else
									mGrid.setEmptyColor(gl); 
							break;
						case 1:
							mGrid.setHeaderColor(gl); 
							break;
						case 2:
							mGrid.setEmptySColor(gl); 
							break;
						case 3:
							mGrid.setHeaderSColor(gl);
							break;
						case 5:
							continue;
						case 6:
							gl.glColor4f(0.8f, 0.8f, 0.8f, 1.0f);
						default:
							break;
						}							
						((GL11Ext) gl).glDrawTexfOES(nx, ny, 0, cTileSize, cTileSize);
					}
				}
			} else {
				// In small mode only fixed empty cells, codes 1 to 3 and code 6 are drawn; code 5,
				// other codes and non-fixed empty cells are skipped. Cells are shifted one pixel.
				mTextureIV[0] = 64;
				mTextureIV[1] = 128;
				mTextureIV[2] = 32;
				mTextureIV[3] = -32;
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
				for (int y = 0; y < mRows; y++) {
					ny = (int) (cShift + y * cTileSize + AngleSurfaceView.roHeight - (mPosition.mY - cPivotY + cTileSize)
							- mRows*cTileSize)+1;
					for (int x = 0; x < mColls; x++) {
						nx = (int) (cShift + x * cTileSize + mPosition.mX - cPivotX)+1;

						if (nx + cTileSize < 0 || nx > mScreenWidth)
							continue;
						if (ny + cTileSize < 0 || ny > mScreenHeight)
							continue;

						switch (mTileMatrix[x][mRows-y-1]) {
						case 0:
							if (Settings.SCAN_FIX_CORRECT_LETTER)
								if (mTileMatrixFixed[x][mRows-y-1] > 0) {
									if (Settings.INVERSE)
										gl.glColor4f(0.1f, 0.2f, 0.3f, 1.0f);
									else
										gl.glColor4f(0.85f, 0.85f, 0.95f, 1.0f);								
								} else continue;
							else
								continue;
							break;
						case 1:
							mGrid.setHeaderColor(gl); 
							break;
						case 2:
							mGrid.setEmptySColor(gl); 
							break;
						case 3:
							mGrid.setHeaderSColor(gl);
							break;
						case 6:
							gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f);
							break;
						case 5:
						default:
							continue;
						}							
						// highlight the cell under the cursor
						if ((x == cursorX) && ((mRows-y-1) == cursorY))
							gl.glColor4f(1.0f, 0.9f, 0, 1.0f);
						
						((GL11Ext) gl).glDrawTexfOES(nx, ny, 0, cTileSize, cTileSize);
					}
				}
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); // white
				
				// The grid-line region of the atlas depends on INVERSE, and linear filtering
				// smooths the 2-pixel lines when they are stretched.
				if (Settings.INVERSE) {
					mTextureIV[0] = 15;
					mTextureIV[1] = 15;
					mTextureIV[2] = 2;
					mTextureIV[3] = -2;
					gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f); 
				} else {
					mTextureIV[0] = 128;
					mTextureIV[1] = 288;
					mTextureIV[2] = 2;
					mTextureIV[3] = -2;
				}
				
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
						GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
						GL10.GL_LINEAR);

				float y;
				// mRows+1 horizontal and mColls+1 vertical lines frame every cell; the horizontals
				// are cWidth+1 long and the verticals cHeight tall.
				for (int i=0; i<=mRows; i++){
					y = (cShift + i * cTileSize + AngleSurfaceView.roHeight - (mPosition.mY - cPivotY + cTileSize)
					- mRows*cTileSize);
					
					((GL11Ext) gl).glDrawTexfOES(mPosition.mX
							+ cShift - cPivotX,
							y, 0, cWidth+1, 2);
				}
				
				float x;
				for (int i=0; i<=mColls; i++){
					x = cShift + i * cTileSize + mPosition.mX
							- cPivotX;

					((GL11Ext) gl).glDrawTexfOES(x, cShift
							+ AngleSurfaceView.roHeight
							- (mPosition.mY - cPivotY + cTileSize) - mRows*cTileSize, 0, 2, cHeight);
				}
			}
		} else {
			Game.mTileTex.linkToGL(gl);
			doDraw = true;
		}

		// The cursor takes the empty-cell colour divided by 1.5, and its position is in unflipped
		// top-down coordinates, unlike the glDrawTexfOES calls.
		if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
			gl.glColor4f(mGrid.clr_es_r()/1.5f,
					mGrid.clr_es_g()/1.5f, mGrid.clr_es_b()/1.5f, 1.0f);
			float x = cShift + cursorX * cTileSize + mPosition.mX - cPivotX;
			float y = cShift + cursorY * cTileSize + mPosition.mY - cPivotY;
			
			G.draw(gl, mCursor, x, y, cTileSize, cTileSize);
		}
		
		// The advert covers aw by ah cells from (ax, ay), inset by 3*mScale; subtracting
		// nTileSizeY while flipping lines its top edge up with row ay.
		if ((mBAdvertTexture != null) && (mBAdvertTexture.mHWTextureID > -1)){
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mBAdvertTexture.mHWTextureID);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			
			mTextureIV[0] = 0;
			mTextureIV[1] = mBAdvertTexture.mHeight;
			mTextureIV[2] = mBAdvertTexture.mWidth;
			mTextureIV[3] = -mBAdvertTexture.mHeight;
			
			
			float nTileSizeX = cTileSize*mGrid.aw - 3*mScale;
			float nTileSizeY = cTileSize*mGrid.ah - 3*mScale;
			
			ny = (int) (cShift + (mRows-mGrid.ay-1) * cTileSize + AngleSurfaceView.roHeight - (mPosition.mY - cPivotY +  nTileSizeY)
					- mRows*cTileSize);
			nx = (int) (cShift + mGrid.ax * cTileSize + mPosition.mX - cPivotX);
			
			// In small mode the picture is inset by a fixed 2 pixels and shifted to clear the grid
			// lines.
			if (cTileSize < Settings.DRAW_MIN_TILE_SIZE){
				nx += 2; ny += 1;
				nTileSizeX = cTileSize*mGrid.aw - 2;
				nTileSizeY = cTileSize*mGrid.ah - 2;
			}
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			((GL11Ext) gl).glDrawTexfOES(nx, ny, 0, nTileSizeX, nTileSizeY);
			
		} else if (mBAdvertTexture != null){
			mBAdvertTexture.linkToGL(gl);
			doDraw = true;
		}
		
		// Each word's picture spans iC by iR cells from (iX, iY). Culling happens after sizing,
		// and the badge is drawn at nscale 1, so it is full size whatever iCharPos is.
		for (ScanItem s:mScanWords){
			if (s.mBTexture != null){
				G.bindTexture(s.mBTexture, gl, GL10.GL_LINEAR);
				
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f); // white				
				mTextureIV[0] = 0;
				mTextureIV[1] = s.mBTexture.mHeight;
				mTextureIV[2] = s.mBTexture.mWidth;
				mTextureIV[3] = -s.mBTexture.mHeight;
				
				float nTileSizeX = cTileSize*s.mScanLine.iC - 3*mScale;
				float nTileSizeY = cTileSize*s.mScanLine.iR - 3*mScale;
				
				ny = (int) (cShift + (mRows-s.mScanLine.iY-1) * cTileSize + AngleSurfaceView.roHeight - (mPosition.mY - cPivotY + nTileSizeY)
						- mRows*cTileSize);
				nx = (int) (cShift + s.mScanLine.iX * cTileSize + mPosition.mX
						- cPivotX);

				if (cTileSize < Settings.DRAW_MIN_TILE_SIZE){
					nx += 2; ny += 1;
					nTileSizeX = cTileSize*s.mScanLine.iC - 2;
					nTileSizeY = cTileSize*s.mScanLine.iR - 2;
				}
				
				if ((nx + nTileSizeX < 0) || (nx > mScreenWidth)) continue;
				if ((ny + nTileSizeY < 0) || (ny > mScreenHeight)) continue;
				((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
				((GL11Ext) gl).glDrawTexfOES(nx, ny, 0, nTileSizeX, nTileSizeY);
				
				if (s.iChar > 0){
					drawLinker(s, gl, nx, ny, 1.0f);
				}
				
			}
		}
		
		// At large sizes each header text is a 55*mScale square drawn 3*mScale inside its header
		// cell, and a 0.8-scale badge follows; culling uses one tile, not the text size.
		if (cTileSize >= Settings.DRAW_MIN_TILE_SIZE) {
			G.bindTexture(Game.mHeadTextTexture, gl, GL10.GL_LINEAR);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			for (ScanItem s : mScanWords) {

				float y = cShift + s.mHY * cTileSize
						+ mPosition.mY - cPivotY + 3*mScale;
				float x = cShift + s.mHX * cTileSize
						+ mPosition.mX - cPivotX + 3*mScale;

				if ((cTileSize+x) < 0 || (x > mScreenWidth)) continue;
				if ((cTileSize+y) < 0 || (y > mScreenHeight)) continue;
				G.draw(gl, s.mHeadText, x, y, 55*mScale, 55*mScale);
			}	


			
			for (ScanItem s : mScanWords) {
				ny = (int) (cShift + (mRows-s.mHY-1) * cTileSize + AngleSurfaceView.roHeight
						- (mPosition.mY - cPivotY + cTileSize) - mRows*cTileSize + 5*mScale);
				nx = (int) (cShift + s.mHX * cTileSize + mPosition.mX - cPivotX + 2*mScale);

				if ((nx + cTileSize < 0) || (nx > mScreenWidth))
					continue;
				if ((ny + cTileSize < 0) || (ny > mScreenHeight))
					continue;
				if (s.iChar > 0) {
					drawLinker(s, gl, nx, ny, 0.8f);
				}
				
			}
		} else {
			// At small sizes header texts are not drawn; instead cells with code 1 or 3 get a
			// translucent (alpha 0.4) overlay.
			G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
			mTextureIV[0] = 128;
			mTextureIV[1] = 320;
			mTextureIV[2] = 32;
			mTextureIV[3] = -32;
			
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			
			gl.glColor4f(1.0f, 1.0f, 1.0f, 0.4f); // white

			for (int y = 0; y < mRows; y++) {
				ny = (int) (cShift + y * cTileSize + AngleSurfaceView.roHeight
						- (mPosition.mY - cPivotY + cTileSize)
						- mRows*cTileSize)+1;
				for (int x = 0; x < mColls; x++) {
					nx = (int) (cShift + x * cTileSize + mPosition.mX
							- cPivotX)+1;

					if (nx + cTileSize < 0 || nx > mScreenWidth)
						continue;
					if (ny + cTileSize < 0 || ny > mScreenHeight)
						continue;

					switch (mTileMatrix[x][mRows-y-1]) {
					case 1:
					case 3:
						((GL11Ext) gl).glDrawTexfOES(nx, ny, 0, cTileSize, cTileSize);
						break;
					default:
						break;
					}
				}
			}
		}

		// Arrows are black, or white under INVERSE. Each Arrow's x and y pick a 256-pixel crop,
		// and several arrows in one cell are drawn over each other.
		G.bindTexture(Game.mArrowsTexture, gl, GL10.GL_LINEAR);
		
		if (Settings.INVERSE)
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		else
			gl.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);

		for (int y = 0; y < mRows; y++) {
			ny = (int) (cShift + y * cTileSize + AngleSurfaceView.roHeight
					- (mPosition.mY - cPivotY + cTileSize)
					- cHeight);
			for (int x = 0; x < mColls; x++) {
				if (mArrowsMatrix[x][mRows-y-1] == null)
					continue;
				
				nx = (int) (cShift + x * cTileSize + mPosition.mX - cPivotX);

				if (nx + cTileSize < 0 || nx > mScreenWidth)
					continue;
				if (ny + cTileSize < 0 || ny > mScreenHeight)
					continue;

				for (Arrow a : mArrowsMatrix[x][mRows-y-1]) {
					mTextureIV[0] = a.x;
					mTextureIV[1] = a.y + mMidSize;
					mTextureIV[2] = mMidSize;
					mTextureIV[3] = -mMidSize;
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
					((GL11Ext) gl).glDrawTexfOES(nx, ny, 0, cTileSize, cTileSize);
				}
			}
		}


		// mTileSize*mScale equals cTileSize, so the font switches at the same size as the tile
		// modes.
		AngleFont f;
		if (mTileSize*mScale < Settings.DRAW_MIN_TILE_SIZE)
			f = Game.crossFontSmall;
		else
			f = Game.crossFont;
		
		if (f.mTexture.mHWTextureID > -1){
			gl.glBindTexture(GL10.GL_TEXTURE_2D, f.mTexture.mHWTextureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			
			
			if (Settings.INVERSE)
				gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			else
				gl.glColor4f(0.0f, 0.06f, 0.4f, 1.0f);
			

			// Letters sit 14*mScale below the cell top.
			for (int y = 0; y < mRows; y++) {
				ny = (int) (cShift + y * cTileSize + AngleSurfaceView.roHeight
						- (mPosition.mY - cPivotY + cTileSize)
						- cHeight
						+ 14*mScale);
				for (int x = 0; x < mColls; x++) {
					// A 0 char marks an empty cell and draws nothing.
					char letter = mCharMatrix[x][mRows-y-1];

					if (letter == 0)
						continue;
					
					// Glyph width is scaled to a 64-unit height and then by 0.6, then centred in
					// the cell: charWidth 32 with mHeight 64 at mScale 1 gives 19.2 pixels.
					float nWidth = ((float)(f.charWidth(letter) * 64) / f.mHeight) * mScale * 0.6f;
					
					nx = (int) (cShift + x * cTileSize + mPosition.mX
							- cPivotX + cTileSize / 2 - nWidth / 2);

					if (nx + cTileSize < 0 || nx > mScreenWidth)
						continue;
					if (ny + cTileSize < 0 || ny > mScreenHeight)
						continue;
					
					// Fills mTextureIV with this glyph's crop rectangle.
					f.charTextureInt(letter, mTextureIV);
					((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
					
					((GL11Ext) gl).glDrawTexfOES(nx, ny, 0, nWidth, 
							cTileSize * 0.6f);
				}
			}	
		} else {
			// Both fonts are linked, so a later size change finds the other one ready too.
			Game.crossFont.mTexture.linkToGL(gl);
			Game.crossFontSmall.mTexture.linkToGL(gl);
			doDraw = true;
		}
	}
	
	/**
	 * Draws a 64-unit badge from the tile atlas, then the digit for iChar on it. At nscale 1.0, or
	 * when iCharPos is 0, both are full size at a 4*sc offset. Otherwise both are half size, in
	 * one corner for position 1 or shifted by half the badge for position 3; with sc 0.8 a
	 * position-3 badge starts at nx+1.6+25.6. Any other iCharPos draws nothing.
	 */
	private void drawLinker(ScanItem s, GL10 gl, int nx, int ny, float nscale){
		if (Game.headerFontDigits.mTexture.mHWTextureID > -1){
			float sc = mScale * nscale;
			
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_NEAREST);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			mTextureIV[0] = 256;
			mTextureIV[1] = 320;
			mTextureIV[2] = 64;
			mTextureIV[3] = -64;
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

			if ((nscale != 1.0f) && (s.iCharPos != 0)) {
				if (s.iCharPos == 1){
					((GL11Ext) gl).glDrawTexfOES(nx + 6*sc, ny + 6*sc, 0, 64 * sc * 0.5f, 64 * sc * 0.5f);
				} else if (s.iCharPos == 3){
					((GL11Ext) gl).glDrawTexfOES(nx + 2*sc + 64 * sc * 0.5f, ny + 2*sc + 64 * sc * 0.5f, 0, 64 * sc * 0.5f, 64 * sc * 0.5f);
				}
			} else {
				((GL11Ext) gl).glDrawTexfOES(nx + 4*sc, ny + 4*sc, 0, 64 * sc, 64 * sc);
			}

			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.headerFontDigits.mTexture.mHWTextureID);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			// c maps iChar to a glyph index, and the glyph's width comes from its right edge minus
			// its left edge.
			int chr = Game.headerFontDigits.c(s.iChar);
			int chrWidth = Game.headerFontDigits.mCharRight[chr]
							- Game.headerFontDigits.mCharLeft[chr];
			mTextureIV[0] = Game.headerFontDigits.mCharX[chr];
			mTextureIV[1] = Game.headerFontDigits.mCharTop[chr] + Game.headerFontDigits.mHeight;
			mTextureIV[2] = chrWidth;
			mTextureIV[3] = -Game.headerFontDigits.mHeight;
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);

			if ((nscale != 1.0f) && (s.iCharPos != 0)) {
				if (s.iCharPos == 1){
					((GL11Ext) gl).glDrawTexfOES(nx - (1*sc) + chrWidth * sc / 2,
							ny + (10 * sc), 0, 20 * sc * 0.5f,
							40 * sc * 0.5f);
				} else if (s.iCharPos == 3){
					((GL11Ext) gl).glDrawTexfOES(nx - (-33*sc) + chrWidth * sc / 2,
							ny + (40 * sc), 0, 20 * sc * 0.5f,
							40 * sc * 0.5f);
				}
			} else {
				((GL11Ext) gl).glDrawTexfOES(nx - (-10*sc) + chrWidth * sc / 2,
						ny + (15 * sc), 0, 20 * sc,
						40 * sc);
			}
			
		} else {
			Game.headerFontDigits.mTexture.linkToGL(gl);
			doDraw = true;
		}
	}
	
	
	/**
	 * A plain key or voice result is handled as having no on-screen button code.
	 */
	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches){
		return keyPress(event, voiceMatches, -1);
	}
	
	/**
	 * Input comes from voice matches, a KeyEvent and a button code, applied in that order: a
	 * non-null event replaces voice characters. Code 0 asks for voice input, 1 deletes, 2 is a
	 * space, 3 and 4 zoom out or in by 10% with ON_KEYBOARD_ZOOM or else call pointCursor with 100
	 * or 0, 63 opens help and goes on, and any other code is typed as that character. Returns true
	 * when the input was used.
	 */
	@Override
	public boolean keyPress(KeyEvent event, ArrayList<String> voiceMatches, int code){
		int action = KeyEvent.ACTION_UP;
		String characters = null;
		int keyCode = 0;
		int scanCode = 0;
		int unicode = 0;
		int flags = 0;
		
		// The voice result chosen is one equal to the answer ignoring case, else the first of the
		// answer's length, else the first match, so voiceMatches must not be empty. A result
		// failing the word regex is consumed without effect.
		if (voiceMatches != null){
			if (mSelectedWord != null) {
				for (String s : voiceMatches) {
					if (s.equalsIgnoreCase(mSelectedWord.mScanLine.word)) {
						characters = s;
						break;
					}
				}
				
				if (characters == null) {
					for (String s : voiceMatches) {
						if (s.length() == mSelectedWord.mScanLine.word.length()) {
							characters = s;
							break;
						}
					}
				}
			}
			
			if (characters == null) characters = voiceMatches.get(0);

			if (characters != null){
				if (!characters.matches(Game.r.getString(R.string.word_regexp))) return true;
			}
		}
		
		if (event != null){
			action = event.getAction();
			characters = event.getCharacters();
			keyCode = event.getKeyCode();
			scanCode = event.getScanCode();
			unicode = event.getUnicodeChar();
			flags = event.getFlags();
		}
		
		if (code != -1) {
			switch (code){
			case 0:
				Game.Instance.voiceRequest();
				return true;
			case 1:
				keyCode = KeyEvent.KEYCODE_DEL;
				break;
			case 2:
				keyCode = KeyEvent.KEYCODE_SPACE;
				unicode = 32;
				break;
			case 3:
				if (Settings.ON_KEYBOARD_ZOOM){
					mParent.setScaleAtViewCenter(mParent.getScale()*0.9f);
				} else 
				if (mSelectedWord != null) {
					mSelectedWord.pointCursor(100);
					ensureCursorVisible();
					doDraw = true;
				}				
				return true;
			case 4:
				if (Settings.ON_KEYBOARD_ZOOM){
					mParent.setScaleAtViewCenter(mParent.getScale()*1.1f);
				} else 
				if (mSelectedWord != null) {
					mSelectedWord.pointCursor(0);
					ensureCursorVisible();
					doDraw = true;
				}				
				return true;
			case 63:
				Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), 
						Game.r.getString(R.string.help_scanwords), null);
				break;
			default:
				characters = new String(new char[] {(char)code});
				break;
			}
		}
		
		// Only key-up is handled; with no event, action stays ACTION_UP.
		if (action == KeyEvent.ACTION_DOWN) return false;
		if (Settings.DEBUG_SHOW_KEYCHAR){
			if (event != null){
				Toast.makeText(
						mContext,
						"Symbol: '" + characters + "' , Code: " + keyCode
								+ " , ScanCode: " + scanCode + " , Flags: "
								+ flags, Toast.LENGTH_SHORT).show();
			}
		}
		
		// noCharacters is true when the event carries no character string; only then is the Russian
		// keycode mapping tried.
		boolean noCharacters = (characters == null);
		
        // Enter toggles the soft keyboard and is not consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
        	mKeyMngr.toggleSoftInput(0, 0);
			keyVisible = false;
			return false;
        } else if (mSelectedWord == null) {
            return false;
        }

        
        // Offset of the cursor inside the selected word along each axis.
        int wpx = cursorX -  mSelectedWord.mX;
        int wpy = cursorY -  mSelectedWord.mY;
        
        // Delete never clears a fixed cell: the cursor moves back to the nearest non-fixed cell at
        // or before it within the word. Otherwise the cell is cleared and the cursor steps back
        // one, staying put at the word's first cell.
        if (keyCode == KeyEvent.KEYCODE_DEL){
        	if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY)){
        		if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED){
        			Game.mVibrator.vibrate(100);
        		}
        		int cx = cursorX;
        		int cy = cursorY;

        		if (mSelectedWord.mHorizontal){
	        		for (int i=cx; i>=mSelectedWord.mX; i--){
	        			if (!isCheckFixed(i, cursorY)){
	        				cursorX = i;
	        				break;
	        			}
	        		}
        		} else {
        			for (int i=cy; i>=mSelectedWord.mY; i--){
	        			if (!isCheckFixed(cursorX, i)){
	        				cursorY = i;
	        				break;
	        			}
	        		}
        			
        		}
	        	doDraw = true;
	        	return false;
        	}
        	
        	mCharMatrix[cursorX][cursorY] = 0;
        	if (mSelectedWord.mHorizontal){
        		
        		cursorX = (wpx > 0) ? cursorX - 1 : cursorX;
        	} else {
        		cursorY = (wpy > 0) ? cursorY - 1 : cursorY;
        	}
        	
        	ensureCursorVisible();
        	mSelectedWord.checkFinished();
        	doDraw = true;
        	return true;
        }
        
        // A space becomes one 0 char, which clears the cell it is written to. keyCodeCorrect may
        // then supply chars, and a bare unicode value is the last fallback; all input is
        // upper-cased.
        char[] all = null;
        
        if (keyCode == KeyEvent.KEYCODE_SPACE) all = new char[1];
        if (noCharacters && Game.isRu()) all =  keyCodeCorrect(keyCode, all);
        
        if (((characters == null) || (characters.length() == 0)) && (all == null)) {
            if (unicode > 0) { // какая-то шняга с нами разговаривает
                all = new char[] {(char)unicode};
            } else {
        	return false;
            }
        }

        if (all == null) all = characters.toCharArray();        
        all =  new String(all).toUpperCase().toCharArray();
        
        boolean wasFinished = mSelectedWord.checkFinished();
        
        // тут попытаемся угадать слово
        if (mSelectedWord.match(all)){
            // When the input matches the whole word it fills every cell, pointCursor(100) is
            // called, and the empty array makes the typing loops below write nothing.
            for (int i=0; i< mSelectedWord.mLen; i++){
    			if (mSelectedWord.mHorizontal)
    				mCharMatrix[mSelectedWord.mX+i][mSelectedWord.mY] = all[i];
    			else 
    				mCharMatrix[mSelectedWord.mX][mSelectedWord.mY+i] = all[i];
            }
            mSelectedWord.pointCursor(100);
            all =  new char[] {};
        }
        
        // At most the cells left to the word's end are written: mLen 5 with the cursor 2 cells in
        // gives max 3, and extra chars are dropped.
        if (mSelectedWord.mHorizontal && (wpx < mSelectedWord.mLen)){
        	// Рисуем слово горизонтально, с учетом того что все могло начинаться и после пробелов, но засчет наличия
        	// счетчика символов не должны появляться символы перед словом
        		
        	int max = mSelectedWord.mLen -(cursorX -  mSelectedWord.mX);
    		for (int i=0;(i<max) && (i<all.length); i++){
    			if (Settings.SCAN_FIX_CORRECT_LETTER)
    				if (isCheckFixed(cursorX, cursorY)){
    					if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED){
    	        			Game.mVibrator.vibrate(100);
    	        		}
    					
    					// A fixed cell is never overwritten; the cursor passes it only when the
    					// typed char equals the stored one.
    					if (mCharMatrix[cursorX][cursorY] == all[i]){
    						cursorX +=  (cursorX == mSelectedWord.mLen +  mSelectedWord.mX) ? 0 : 1;
    					}
    					// Уже правильный символ, продвигаем курсор, идем дальше
    					continue;
    				}
    			
    			// Writing a cell can complete the crossing word too, so both words through it are
    			// re-checked.
    			mCharMatrix[cursorX][cursorY] = all[i];
    			
    			recheckWordsAt(cursorX, cursorY);
    			
    		    // With jump-over on, the cursor goes to the first empty cell from here to the word
    		    // end. If none is empty, it skips following fixed cells or advances one; without
    		    // jump-over it stops at the last cell.
    		    if (Settings.SCAN_JUMP_OVER_LETTER){
    			    boolean changed = false;
    			    for (int k=cursorX; k<mSelectedWord.mX+mSelectedWord.mLen; k++){
    			    	if (mCharMatrix[k][cursorY] == 0){
    			    		cursorX = k;
    			    		changed = true;
    			    		break;
    			    	}
    			    }
    			    if (!changed){
    			    	if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX+1, cursorY)){
    			    		for (int k=cursorX+1; k<mSelectedWord.mX+mSelectedWord.mLen; k++){
        			    		if ((mCharMatrix[k][cursorY] == 0) || !isCheckFixed(k, cursorY)){
        			    			cursorX = k;
        			    			break;
        			    		}
        			    	}
    			    	} else
    			    		cursorX +=  (cursorX == mSelectedWord.mLen +  mSelectedWord.mX) ? 0 : 1;    		
    			    }
    		    } else
    		    	cursorX +=  (cursorX + 1 == mSelectedWord.mLen +  mSelectedWord.mX) ? 0 : 1;
    	    	
    	    	// Keeps the cursor inside the grid before the next char is written.
    	    	cursorX = (cursorX < 0) ? 0 : cursorX;
    	    	cursorX = (cursorX >= mColls) ? mColls-1: cursorX;
 			}
        } else 
        	
        if (!mSelectedWord.mHorizontal && (wpy < mSelectedWord.mLen)){
        	// Пишем вертикально слово
        		
        	int max = mSelectedWord.mLen -(cursorY -  mSelectedWord.mY);
    		for (int i=0;(i<max) && (i<all.length); i++){
    			if (Settings.SCAN_FIX_CORRECT_LETTER)
    				if (isCheckFixed(cursorX, cursorY)){
    					if (Settings.SCAN_VIBRO_ON_TRY_CHANGE_FIXED){
    	        			Game.mVibrator.vibrate(100);
    	        		}
    					
    					if (mCharMatrix[cursorX][cursorY] == all[i]){
    						cursorY +=  (cursorY == mSelectedWord.mLen +  mSelectedWord.mY) ? 0 : 1;
    					}
    					// Уже правильный символ, продвигаем курсор, идем дальше
    					continue;
    				}
    			
    			mCharMatrix[cursorX][cursorY] = all[i];
    			
    			recheckWordsAt(cursorX, cursorY);
    			
			    if (Settings.SCAN_JUMP_OVER_LETTER){
			    	boolean changed = false;
			    	for (int k=cursorY; k<mSelectedWord.mY+mSelectedWord.mLen; k++){
			    		if (mCharMatrix[cursorX][k] == 0){
			    			cursorY = k;
			    			changed = true;
			    			break;
			    		}
			    	}
				    if (!changed){
				    	if (Settings.SCAN_FIX_CORRECT_LETTER && isCheckFixed(cursorX, cursorY+1)){
				    		for (int k=cursorY+1; k<mSelectedWord.mY+mSelectedWord.mLen; k++){
    			    		if ((mCharMatrix[cursorX][k] == 0) || !isCheckFixed(cursorX, k)){
    			    			cursorY = k;
    			    			break;
    			    		}
    			    	}
				    	} else
				    		cursorY +=  (cursorY == mSelectedWord.mLen +  mSelectedWord.mY) ? 0 : 1;    		
				    }
			    } else
			    	cursorY +=  (cursorY + 1 == mSelectedWord.mLen +  mSelectedWord.mY) ? 0 : 1;
		    	
    	    	cursorY = (cursorY < 0) ? 0 : cursorY;
    	    	cursorY = (cursorY >= mRows) ? mRows-1: cursorY;
 			}
        }
		// Final clamp to the word's span: with mX 3 and mLen 4, cursorX 7 becomes 6.
		cursorX = (cursorX < mSelectedWord.mX) ? mSelectedWord.mX : 
    			(cursorX >= mSelectedWord.mX+mSelectedWord.mLen) ? mSelectedWord.mX+mSelectedWord.mLen-1 : cursorX;
		cursorY = (cursorY < mSelectedWord.mY) ? mSelectedWord.mY : 
    			(cursorY >= mSelectedWord.mY+mSelectedWord.mLen) ? mSelectedWord.mY+mSelectedWord.mLen-1 : cursorY;
        
        
        // Only a change from unfinished to finished counts, so retyping a solved word neither
        // vibrates nor recounts.
        if (!wasFinished && mSelectedWord.checkFinished()){
        	percentComplete();
        	if (Settings.SCAN_VIBRO_ON_CORRECT){
    			Game.mVibrator.vibrate(100);    
        	}    
        	if (mPercentComplete == 100){
        		scanWordDone();
        	}
        
        }
    	
    	// Restarts the input method on the view after every handled key.
    	mKeyMngr.restartInput(mGLSurfaceView);
    	
        ensureCursorVisible();
    	doDraw = true;
    	
        return true;
	}

	
	// re-checks the words crossing the given cell
	private boolean recheckWordsAt(int x, int y){
		// findWords fills the shared mFindRet, which is read at once because the next call
		// overwrites it; the method always returns false.
		findWords(x, y);
		
		for (ScanItem w:mFindRet){
			if (w != null)
				w.checkFinished();
		}
		
		return false;
	}
	
	
	/**
	 * A long press shows the minutes left while the help cooldown runs; otherwise it reveals one
	 * word through the pressed cell: the selected word if it crosses there, else the horizontal,
	 * else the vertical one. x and y are divided by the unscaled mTileSize, and only their upper
	 * bound is clamped.
	 */
	@Override
	public void doLongClick(float x, float y){
		int left;
		if ((left = helpCooldownMinLeft()) > 0) {
        	Game.Instance.showDialog(101, Game.r.getString(R.string.help_cap), 
        			String.format(Game.r.getString(R.string.help_cooldown), left), null);
    	} else {
	    	
			int cx = (int)((x-mShift)/mTileSize);
			int cy = (int)((y-mShift)/mTileSize);
			
			cx = (cx < mColls) ? cx : mColls-1;
			cy = (cy < mRows) ? cy : mRows-1;
			
			findWords(cx, cy);
			ScanItem toHelpDisplay = null;
	    	if (mFindRet[0] != null || mFindRet[1] != null){
		        ScanItem sH = mFindRet[0];
		        ScanItem sV = mFindRet[1];
		        
		        if ((mSelectedWord != null) && ((sH == mSelectedWord) || (sV == mSelectedWord))) {
		            toHelpDisplay = mSelectedWord;
		        } else if (sH != null) {
		            toHelpDisplay = sH;
		        } else if (sV != null) {
		            toHelpDisplay = sV;
		        }
	    	}
			
			if (toHelpDisplay != null){
				toHelpDisplay.setChars(toHelpDisplay.mScanLine.word.toUpperCase().toCharArray());
				
				if (toHelpDisplay.checkFinished()){
					percentComplete();
					if (Settings.SCAN_VIBRO_ON_CORRECT){
						Game.mVibrator.vibrate(100);    
					}
					if (mPercentComplete == 100){
						scanWordDone();
					}
				}
				
				// The cooldown starts only when a word was actually revealed.
				setHelpCooldown();
				
				doDraw = true;
			}
			
    	}
	}
	
	/**
	 * A tap moves the cursor to the tapped cell and picks the word to select. Arrow ids 1, 2, 4,
	 * 6, 8, 10 and 14 count as horizontal, any other as vertical, and they break ties when two
	 * words cross the cell.
	 */
	@Override
	public void doClick(int x, int y){
		synchronized(mSync){
			if ((mTileMatrix == null) || (mArrowsMatrix == null)) return;
		}
		
		if (Settings.KEYBOARD_TYPE == 0){
			showKeyboard();
		} 
		
		ScanItem prevWord = mSelectedWord;
		prevCursorX = cursorX;
		prevCursorY = cursorY;
		
		// Integer division gives the cell; x 200 with mShift 8 and mTileSize 64 gives column 3.
		cursorX = (x-mShift)/mTileSize;
    	cursorY = (y-mShift)/mTileSize;

    	cursorX = (cursorX < 0) ? 0 : cursorX;
    	cursorY = (cursorY < 0) ? 0 : cursorY;
    	
    	cursorX = (cursorX >= mColls) ? mColls-1 : cursorX;
    	cursorY = (cursorY >= mRows) ? mRows-1 : cursorY;
        
    	ArrayList<Arrow> arr = mArrowsMatrix[cursorX][cursorY];
    	int id; 
    	boolean hor = false;
    	boolean ver = false;
    	for (Arrow a:arr){
    		id = a.id;
	    	switch (id){
	    	case 1:
	    	case 2:
	    	case 4:
	    	case 6:
	    	case 8:
	    	case 10:
	    	case 14:
	    		hor = true;
	    		break;
	    	default:
	    		ver = true;
	    		break;
	    	}
    	}
    	
        findWords(cursorX, cursorY);

        ScanItem sH = mFindRet[0];
        ScanItem sV = mFindRet[1];

        if (mSelectedWord != null) mSelectedWord.setSelected(false);
    	
        
        ScanItem s;
        
        s = (sH != null) ? sH : sV;
        
        // a click on the word's picture area selects no crossing word
        if ((s != null) && (s.mScanLine.iC > 0) && (cursorX >= s.mScanLine.iX) && 
				(cursorX < s.mScanLine.iX + s.mScanLine.iC) && (cursorY >= s.mScanLine.iY) && (cursorY < s.mScanLine.iY + s.mScanLine.iR)){
			
        	sH = null;
        	sV = null;
		}
        	
        // Tapping the same cell again switches direction: a vertical selection moves to the
        // horizontal word if there is one, and a horizontal one moves to the vertical word; with
        // nothing to switch to, the selection stays.
        if ((mSelectedWord != null) && (prevCursorY == cursorY) && (prevCursorX == cursorX)) {
            if (!mSelectedWord.mHorizontal || (sV == null)) 
            	sV = (!mSelectedWord.mHorizontal && (sH != null)) ? sH : mSelectedWord;
        
            mSelectedWord = sV;
            mSelectedWord.setSelected(true);
        } else
        
        if ((mSelectedWord != null) && ((mSelectedWord == sH) || (mSelectedWord == sV))) {
        	mSelectedWord.setSelected(true);
        } else {
 
	        // If one word crosses the cell it is chosen. If two do, arrows of only one direction
	        // decide, else the horizontal word wins.
	        if ((sH == null) || (sV == null)) {
	            sH = (sH == null) ? sV : sH;
	            mSelectedWord = sH;
	        } else {
	        	if (hor && !ver && (sH != null)) mSelectedWord = sH;
	        	else
	        	if (!hor && ver && (sV != null)) mSelectedWord = sV;
	        	else {
	        		mSelectedWord = (mFindRet[0] != null) ? mFindRet[0] : mFindRet[1];
	        	}
	        }
	
	        // If no word covers the cell, a picture block that contains it selects its word and
	        // moves the cursor to the word start. The last matching word wins.
	        if (mSelectedWord == null) {
	        	for (ScanItem w:mScanWords){
	                if ((w.mScanLine.iC > 0) && (cursorX >= w.mScanLine.iX) && (cursorX < w.mScanLine.iX+w.mScanLine.iC)
	            			&& (cursorY >= w.mScanLine.iY) && (cursorY < w.mScanLine.iY+w.mScanLine.iR)) {
	            		mSelectedWord = w;
	                	cursorX = w.mX;
	                	cursorY = w.mY;
	            	}
	            }
	        }
	        
	        if (mSelectedWord == null) return;
	
	        mSelectedWord.setSelected(true);
	        
        }
        
        // A tap on the word's header cell puts the cursor on its first letter.
        if ((mSelectedWord != null) && (cursorX == mSelectedWord.mHX) && (cursorY == mSelectedWord.mHY)){
        	cursorX = mSelectedWord.mX;
        	cursorY = mSelectedWord.mY;
        }
        
        // A tooltip with the word's description appears only when the selection changed and tiles
        // are smaller than TOOLTIP_SHOW_LEVEL.
        if ((mSelectedWord != prevWord) && (cTileSize < Settings.TOOLTIP_SHOW_LEVEL)){
        	mParent.addObject(new ToolTip(Settings.TOOLTIP_DELAY, 
        			mSelectedWord.getDescrText(), mGLSurfaceView, mContext));
        }
		doDraw = true;
	}
	
	
	/**
	 * Clears every word's letters, resets start_time to 0 and saves the grid record.
	 */
	@Override
	public void erase(){
		for (ScanItem w:mScanWords){
    		w.resetChars();
    	}
		mGrid.start_time = 0;
		Game.mDB.update(mGrid);
		doDraw = true;
	}
	

	/**
	 * mImageNum is reset to 1 before the per-word reload, as in the constructor, then the advert
	 * is loaded again.
	 */
	@Override
	public void reloadImages() {
		mImageNum = 1;
		for (ScanItem w:mScanWords){
			w.loadImages();
    	}

		loadAdvertTexture();
	}

	
	/**
	 * Deletes the GPU textures but keeps the references, unlike release, which also nulls them.
	 */
	@Override
	public void releaseImages() {
		mGLSurfaceView.getTextureEngine().deleteTexture(mBAdvertTexture);

		for (ScanItem w:mScanWords){
			mGLSurfaceView.getTextureEngine().deleteTexture(w.mBTexture);
    	}
	}

	
	/**
	 * Deletes each word's image file and then tries its folder; File.delete does not remove a
	 * non-empty directory, so the folder goes only once empty. Exceptions are logged per word and
	 * the loop goes on.
	 */
	@Override
	public void deleteImages() {
		for (ScanItem w:mScanWords){
	    	File folder = null;
	    	try {
				if (w.mScanLine.iName != null && w.mScanLine.iName.length() > 0){
					String outFile = DBUtil.mRootPath + File.separator + DBUtil.mBasePath + ".images/" + mGrid.mID + "/" + w.mScanLine.iName;
					File f = new File(outFile);
					if (f.exists()){
						folder = f.getParentFile();
						f.delete();
					}
				}
				
				folder.delete();				
	    	} catch (Exception e){
				e.printStackTrace();	    		
	    	}
	    }
	}

	/**
	 * Only release sets mTileMatrix to null.
	 */
	@Override
	public boolean isReleased(){
		return (mTileMatrix == null);
	}

	
	// Высвобождает все ресурсы, после этого игра перестает полностью быть
	// функциональной, по сути просто соданием холодный объект на замену уничтоженной в GLE
	// единице вместе с ресурсами
	@Override
	public void release(){
		// The matrices are nulled under mSync so doClick's check sees a consistent state. Tooltips
		// are removed from the parent, and each word drops its texture and line data before the
		// base class releases the rest.
		synchronized(mSync){
			mTileMatrix = null;
			mArrowsMatrix = null;
			mCharMatrix = null;
			
			mGLSurfaceView.getTextureEngine().deleteTexture(mBAdvertTexture);

			if (Game.mHeadTextTexture != null)
			mGLSurfaceView.getTextureEngine().deleteTexture(Game.mHeadTextTexture);
			
			for (AngleObject o:mParent.mChilds){
				if (o instanceof ToolTip){
					mParent.removeObject(o); 
				}
			}
						
			for (ScanItem w:mScanWords){
				mGLSurfaceView.getTextureEngine().deleteTexture(w.mBTexture);
				w.mBTexture = null;
				w.dInfo = null;
				w.mScanLine = null;
				w.mArrow = null;
			}
		} 
			
		super.release();
	}
	
	/**
	 * A word counts as fixed when its entered letters equal the answer ignoring case, with Й read
	 * as И and Ё as Е, so ЕЖ matches ЁЖ. All isFixed flags are set before any updateFixMatrix
	 * call, so every call sees the final flags.
	 */
	private void recalcFinishedWords(){
		for (ScanItem w:mScanWords){
			w.isFixed = 
					w.mScanLine.word.replace('Й', 'И').replace('Ё', 'Е').equalsIgnoreCase(
					w.getWord().replace('Й', 'И').replace('Ё', 'Е'));
		}

		for (ScanItem w:mScanWords){
			w.updateFixMatrix();
		}
	}
}
