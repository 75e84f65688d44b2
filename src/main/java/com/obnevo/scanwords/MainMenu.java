/*
 * Draws the main menu as a 12-column grid of square tiles with letters, laid out once in the
 * constructor from the item list, and passes a released item's id to the IPressButton given at
 * construction. Three byte matrices indexed [column][row] are shared by step and draw. Tile type
 * picks the colour, transparency gives the alpha, and per-tile speed drives the fade-in. Each
 * frame, step advances the animation and the selection highlight, and draw renders tiles and then
 * letters. onTouchEvent sets mSelected and the finger position that step reads.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.angle.AngleVector;

import java.util.ArrayList;
import java.util.Date;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Main menu of the application
 *
 */
public class MainMenu extends ScreenObject{

	AngleSurfaceView mGLSurfaceView;

    Context mContext;
    byte[][] mTileSizeMatrix;
	float mShowSteps = 5; // take NUMBER of counts to fully draw tile
	int mTHeight = 120;
	int dirX = 1;
	int dirY = 0;
	int curX=0;
	int curY=0;
	int mColls;
	int mRows;
	/**
	 * Letter per tile; 0 means the tile has no letter and counts as background in the constructor
	 * and in step.
	 */
	char[][] mCharMatrix;
	/**
	 * Tile type per cell that draw turns into a colour: 0 white, 1 blue, 2 green for the selected
	 * item's letters, 3 violet.
	 */
	byte[][] mTileMatrix;
	/**
	 * Alpha per tile as a signed byte: -128 is fully transparent and 127 fully opaque, mapped to
	 * 0..1 by (v+128)/255.
	 */
	byte[][] mTileTranspMatrix;
	/**
	 * Amount added to a tile's transparency on each fade step; positive values fade the tile in,
	 * negative ones leave it hidden.
	 */
	byte[][] mTileTransSpeedMatrix;
	long start_time;
	float mShift = mTHeight;
	float mSpeed = mTHeight / mShowSteps;
	/**
	 * Crop rectangle as x, y, width, height for GL_TEXTURE_CROP_RECT_OES; set to the tile region
	 * for tiles and refilled for each letter by charTextureInt.
	 */
	private int []mTextureIV = new int[4]; // for hardware texture lookups	
	private AngleVector mSavedPos = new AngleVector();
	private AngleVector mCurrentPos = new AngleVector();
	private boolean isScrolling;
	float mScroll=0;
	float mScrollTotal=0;
	private float mSavedScroll;
	private long mLastClick=0;
	private AngleVector mClickPosition = new AngleVector();
	private int mMinPos = 0;
	private int mMaxPos = 1024;
	/// Menus
	int mtWidth = 100;
	ArrayList<MainMenuItem> mMenus = new ArrayList<MainMenuItem>();
	/**
	 * Item under the finger while pressed; step colours its letter tiles with type 2, and release
	 * clears it.
	 */
	MainMenuItem mSelected = null;
	/**
	 * Texel origin and size of the tile image inside the tile texture, used for every tile.
	 */
	private int mMipLevel = 128;
	private int mMipOffset = 256;
	/**
	 * Phase flags for step: the zigzag sweep runs while step1done is false, the per-tile fade
	 * while step2done is false, and the finger-following background after both.
	 */
	private boolean step1done = true;
	private boolean step2done;
	private long mSavedTime;
	private float mScrollSpeed;
	IPressButton selector;
	/// Entry in the menu
	class MainMenuItem{
		int id;
		String text;
		int shift; // draw shift
		char []cchars; // characters of the text
		
		/**
		 * shift moves the text right by that many columns; letters go into columns 1+shift onward,
		 * so 1+shift+length must stay below mColls or the array write fails.
		 */
		MainMenuItem(int id, String text, int shift){
			this.id = id;
			this.text = text;
			this.shift = shift;
			cchars = text.toCharArray();
		}
	};
	
	// Constructor
	public MainMenu(AngleSurfaceView view, Context context, IPressButton selector){
		
		super();
		mContext = context;
		mGLSurfaceView = view;
		this.selector = selector;
		
		// Empty header
		mMenus.add(new MainMenuItem(-1, "", 0));
		// Entries with id -1 and empty text fill rows between visible items; list order sets the
		// row, with entry i landing on grid row 2i+1.
		mMenus.add(new MainMenuItem(0, "\u041f\u0420\u041e\u0414\u041e\u041b\u0416\u0418\u0422\u042c", 0));
		mMenus.add(new MainMenuItem(3, "\u0421\u041a\u0410\u041d\u0412\u041e\u0420\u0414\u042b", 0));
		mMenus.add(new MainMenuItem(1, "\u041d\u0410\u0421\u0422\u0420\u041e\u0419\u041a\u0418", 0));
		mMenus.add(new MainMenuItem(-1, "", 0));
		mMenus.add(new MainMenuItem(2, "\u0412\u042b\u0425\u041e\u0414", 2));
		mMenus.add(new MainMenuItem(-1, "", 0));
		
		
		// Calculate dementions
		mColls=12;
		// With the seven entries above this gives 15 rows of 12 columns.
		mRows = mMenus.size()*2+1; // one row per item plus one row between items
		
		// Allocate memory
		mTileMatrix = new byte[mColls][mRows];
		mTileTranspMatrix = new byte[mColls][mRows];
		mTileTransSpeedMatrix = new byte[mColls][mRows];
		mCharMatrix = new char[mColls][mRows];
		
		// Fill blank
		for (int x=0; x<mColls;x++){
			for (int y=0; y<mRows;y++){
				mTileMatrix[x][y]=0;
			}
		}
		
		// Fill menu items
		int tpos;
		for (int i=0; i<mMenus.size(); i++){
			MainMenuItem item = mMenus.get(i);
			for (int c=0; c<item.cchars.length;c++){
				// For example, the entry with shift 2 starts in column 3.
				tpos = 1+item.shift + c;
				mCharMatrix[tpos][i*2+1] =item.cchars[c];
			}
		}
		
		for (int x=0; x<mColls;x++){
			for (int y=0; y<mRows;y++){
				mTileTranspMatrix[x][y] = -128; // transparent
				if (mCharMatrix[x][y]>0||mTileMatrix[x][y]==1){
					// animate this one
					mTileTransSpeedMatrix[x][y] = (byte)(5.0+Math.random()*10.0);//20 ms step !!
				}else{
					// Background
					mTileTransSpeedMatrix[x][y] = (byte)(-20); //20 ms step !!
				}
				
			}
		}
	}

	// Draw surface
	@Override
	public void draw(GL10 gl){
		// The menu spans 95% of the screen width, split into mColls square tiles; e.g. roWidth 480
		// gives menuWidth 456, tWidth 38 and a total height of 38*15 = 570.
		int menuWidth = (int)(AngleSurfaceView.roWidth*0.95f);
		
		
		int tWidth = menuWidth/mColls; // tile width
		int tHeight = tWidth*mRows; // total height
		
		// Tiles
		if (Game.mTileTex.mHWTextureID>-1){
			// use hw speed
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.mTileTex.mHWTextureID); // bind to the texture in OpenGL
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
			
			gl.glColor4f(1, 1, 1, 1);		
			
			mTextureIV[0] = mMipOffset; // x_src
			mTextureIV[1] = mMipLevel; // y_src
			mTextureIV[2] = mMipLevel; // dw_src
			mTextureIV[3] = -mMipLevel; // dh_src  !! Negative so that we can flip it around - OpenGL textures start in lower-left
			((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
			
			for (int y=0; y<mRows; y++){
			
				// GL draw coordinates grow upward, so boxY = roHeight/2 + tHeight/2 - (y+1)*tWidth
				// puts row 0 at the top and centres the grid vertically.
				int boxY = AngleSurfaceView.roHeight-y*tWidth+tHeight/2 - AngleSurfaceView.roHeight/2-tWidth;
				for (int x=0; x<mColls;x++){
					int boxX = x*tWidth + AngleSurfaceView.roWidth/2-menuWidth/2;
	
					float al = ((float)(mTileTranspMatrix[x][y]+128))/255f;
					switch (mTileMatrix[x][y]){
						case 0: gl.glColor4f(1, 1, 1, al); //  Menu background
						break;
						case 1: gl.glColor4f(0.3f, 0.7f, 1, al); // Category
						break;
						case 2: gl.glColor4f(0.6f, 1f, 0.6f, al); // Selected item
						break;
						case 3: gl.glColor4f(0.8f, 0.5f, 1f, al); // About
						break;
					}
					
					((GL11Ext)gl).glDrawTexfOES(boxX,  boxY, 0, tWidth, tWidth);
				}
			}
		}else{
			// Texture not yet on the GPU: request loading and keep redrawing so the tiles appear
			// on a later frame.
			Game.mTileTex.linkToGL(gl);
			doDraw = true;
		}
		
		// Letters
		if (Game.crossFont.mTexture.mHWTextureID>-1){
			// use hw speed
			gl.glBindTexture(GL10.GL_TEXTURE_2D, Game.crossFont.mTexture.mHWTextureID); // bind to the texture in OpenGL
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			
			for (int y=0; y<mRows; y++){
			
				// Letters are 0.6 of a tile high; adding tWidth/2 - 0.3*tWidth centres each letter
				// vertically in its tile.
				int boxY = (int)(AngleSurfaceView.roHeight-y*tWidth+tHeight/2 - AngleSurfaceView.roHeight/2+tWidth/2-tWidth*0.6f/2f-tWidth);
				for (int x=0; x<mColls;x++){
	
					float al = ((float)(mTileTranspMatrix[x][y]+128))/255f;
					
					// Dark blue for letters
					gl.glColor4f(0, 0.06f, 0.3f,al);
					
					char ch = mCharMatrix[x][y];
					if (ch!=0){
						// Glyph width is scaled by the same factor as its height
						// (0.6*tWidth/mHeight), which keeps its proportions, and half of that
						// width is subtracted to centre it in the tile.
						int boxX = (int)(x*tWidth + (tWidth/2 - (float)(Game.crossFont.charWidth(ch)*tWidth)/(float)Game.crossFont.mHeight*0.6f/2f) + (AngleSurfaceView.roWidth/2-menuWidth/2));
						Game.crossFont.charTextureInt(ch, mTextureIV);
						((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
						((GL11Ext)gl).glDrawTexfOES(boxX,  boxY, 0, (float)(Game.crossFont.charWidth(ch)*tWidth)/(float)Game.crossFont.mHeight*0.6f, tWidth*0.6f);
		
					}
				}
			}
		}else{
			// Enqueuiy load
			Game.crossFont.mTexture.linkToGL(gl);
			doDraw = true;
		}
		
		
		
		super.draw(gl);
	}

	@Override
	public void added(){
		// set start time
		start_time = SystemClock.uptimeMillis();
	}
	
	// Receive touch events
	public boolean onTouchEvent(MotionEvent event) {
		
        // Kept for step, whose third phase lights background tiles near the finger.
        mCurrentPos.set(event.getX(), event.getY());
                
        switch (event.getAction()){
        case MotionEvent.ACTION_MOVE:
        	mSelected = getSelected(event.getY());
        	break;
        case MotionEvent.ACTION_DOWN:
        	isScrolling = true;
        	mSavedPos.set(event.getX(), event.getY());
        	mSavedScroll = mScrollTotal;
        	mSavedTime = SystemClock.uptimeMillis();
        	mClickPosition.mX = event.getX();
        	mClickPosition.mY = event.getY();
        	mSelected = getSelected(event.getY());
        	// Keeps the sweep phase from running once the menu has been touched.
        	step1done = true;
        	break;
        case MotionEvent.ACTION_UP:
        	isScrolling = false;
        	int timediff = (int)(SystemClock.uptimeMillis()-mSavedTime);
        	float dist = event.getX()-mSavedPos.mX;
        	// Horizontal drag speed in pixels per 20 ms, from the distance and the time since the
        	// press.
        	mScrollSpeed = dist/(float)timediff*20;
        	
        	// Calculate selected id
        		// Any release over an item fires it, with no tap-versus-drag check; a blank row
        		// with id -1 is still passed to the selector.
        		MainMenuItem item = getSelected(event.getY());
        		if (item!=null){
        			this.selector.itemPressed(item.id,null);
        		}
        	// Clearing the selection lets step reset the highlighted letters to type 0 on the next
        	// frame.
        	mSelected = null;
        	break;
        }
        
        
        mLastClick = new Date().getTime();
        return true;
    }
	
	// Calculate selected item
	private MainMenuItem getSelected(float y){
		// Maps a top-origin touch y to an entry: sy is the distance below the grid top plus two
		// tiles, and the grid height is split into mMenus.size() equal bands, minus one. For
		// example, tWidth 38, tHeight 570, roHeight 800 and a touch at y 229 give sy 190 and
		// 190/570*7 = 2.33, so pos 1, the second entry; positions outside the list give null.
		int menuWidth = (int)(AngleSurfaceView.roWidth*0.95f);
		int tWidth = menuWidth/mColls; // tile width
		int tHeight = tWidth*mRows; // total height
		float sy = y-(AngleSurfaceView.roHeight-tHeight/2 - AngleSurfaceView.roHeight/2-tWidth) + tWidth;
		int pos =(int)(sy/((float)tHeight)*(float)mMenus.size())-1;
		if (pos>=0 && pos<mMenus.size()){
			return mMenus.get(pos);
		}
		return null;
	}
	
	@Override
	public void step(float passed){
		
		// Tiles
		if (!step1done){
			// all items become more transparent		
			for (int x=0; x<mColls; x++){
				for (int y=0; y<mRows; y++){
					// Each step keeps 90% of the alpha, so tiles the sweep has passed fade out;
					// e.g. 127 (alpha 255) becomes 255*0.9-128, cast to 101.
					mTileTranspMatrix[x][y] = (byte)(((float)(mTileTranspMatrix[x][y]+128))*0.9f-128);
				}
			}
			
			// Pointer moves from left to right and return back
			curX+=dirX;
			// The cursor zigzags: at either edge it reverses and drops one row, and after the last
			// row the sweep ends and the row resets to 0.
			if (curX>=mColls){
				curX=mColls-1;
				dirX=-dirX;
				curY++;
				if (curY>=mRows){
					step1done=true;
					curY=0;
				}
			}else if (curX<0){
				curX=0;
				dirX=-dirX;
				curY++;
				if (curY>=mRows){
					step1done=true;
					curY=0;
				}
			}
			mTileTranspMatrix[curX][curY] = 127;
			
		}else if (!step2done){
			// fade every tile by its own speed until all are done
			step2done=true;
			for (int x=0; x<mColls; x++){
				for (int y=0; y<mRows; y++){
					int nval = mTileTranspMatrix[x][y]+mTileTransSpeedMatrix[x][y];
					if (nval<127 && nval>-128){
						mTileTranspMatrix[x][y] = (byte)nval;
						step2done=false;
					}
				}
			}
		}else{
			int menuWidth = (int)(AngleSurfaceView.roWidth*0.95f);
			int tWidth = menuWidth/mColls; // tile width
			int tHeight = tWidth*mRows; // total height
			for (int x=0;x<mColls; x++){
				
				int boxX = x*tWidth + AngleSurfaceView.roWidth/2-menuWidth/2;
				for (int y=0; y<mRows; y++){
					// Top-origin y, like touch coordinates, so the measured distance from the
					// finger to the tile's corner matches the screen.
					int boxY = y*tWidth + AngleSurfaceView.roHeight/2-tHeight/2;
					float dist = mCurrentPos.distance(boxX,boxY);
					if (dist>255){dist=255;}
					if (mCharMatrix[x][y] == 0 && mTileMatrix[x][y]==0){
						// Change only background
						mTileTranspMatrix[x][y]=(byte)(255-dist-128);
					}
				}
			}
		}
		
		
		// Update menus
		for (int i=0; i<mMenus.size(); i++){
			MainMenuItem item = mMenus.get(i);
			for (int c=0; c<item.cchars.length;c++){
				// Rewritten every frame: the selected item's tiles become type 2 and all others 0,
				// so the highlight follows mSelected.
				mTileMatrix[1+item.shift + c][i*2+1] = (byte)(item==mSelected?2:0); 
			}
		}
		mMaxPos = mtWidth*mMenus.size()-mGLSurfaceView.getWidth()-30*2; 
		
		doDraw = true; // activate continues redraw
		super.step(passed);
	}

}
