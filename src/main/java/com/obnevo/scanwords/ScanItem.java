/*
 * Represents one answer word of a scanword grid and keeps the parent's shared matrices in step
 * with it. The constructors mark the word's answer, header and image cells in the parent's tile
 * matrix, record the word's index in a horizontal or vertical lookup matrix, and may add an arrow
 * at the first answer cell. Decrypted clue text is split into fields for display, and letters in
 * the parent's character matrix are compared with the stored word to flag it as solved. Answer
 * cells run from (mX, mY) along x when horizontal and along y otherwise, mLen cells long.
 */
package com.obnevo.scanwords;

import android.util.Log;

import com.angle.AngleBitmapTexture;

import java.io.File;

public class ScanItem {
	int mLen = 0;
	// begin x,y
	public int mX;
	public int mY;
	public int mHX;
	public int mHY;
	public int[] mHeadText;
	public int mHW, mHH;
	
	public boolean mHorizontal;
	public BaseScanword.Arrow mArrow;
	public ScanWordContainer mScanLine;
	/**
	 * Clue fields; starts as five nulls and is replaced by the split result in setWordData.
	 */
	String[] dInfo = new String[5];
	String Word;
	
	public boolean isFixed;
	
	/**
	 * Set only by loadImages when the image file exists, as {0, height, width, -height} of the
	 * texture; getHeadImage relies on it being non-null.
	 */
	private int[] mHeadImage;
	public AngleBitmapTexture mBTexture;
	/**
	 * Image number shown for this word: '0' to '9' from the parent's counter, '*' past nine, or
	 * '\0' when the header sits inside the image.
	 */
	char iChar = '\0';
	char iCharPos = '\0';
	
	BaseScanword mParent;
	
	/**
	 * Answer cells are set to 0 in the parent's tile matrix; an index past the matrix throws, is
	 * caught and logged with start and length, and cells written before it stay written.
	 */
	public ScanItem(int x, int y, int hx, int hy, int length, boolean horiz, BaseScanword aParent)
    {
		mLen = length;
		mParent = aParent;
		mX = x; mY = y;
		mHX = hx; mHY = hy;
		int arrowH = hx - x;
		int arrowV = hy - y;
		mHorizontal = horiz;
		try{
    		for(int xi = x; xi < (horiz? x + mLen : x + 1); xi++)
    		for(int yi = y; yi < (horiz? y + 1 : y + mLen); yi++)
    		{
    			mParent.mTileMatrix[xi][yi] = 0;
    		}
    	} catch (Exception e){
    		e.printStackTrace();
    		Log.e(Game.TAG, x + "," + y + "," + mLen);
    	}
    	try{
    		if (mParent.mArrowsMatrix != null)
        	{
	    		// A negative header coordinate means there is no header cell, so no arrow is
	    		// recorded.
	    		if (mHX > -1 && mHY > -1)
	    		{
	    			// Each branch offsets the header by the negated difference, so the arrow
	    			// always lands on (mX, mY). Example: header (3,5), horizontal word from (4,5):
	    			// arrowH -1, arrowV 0, so R_R is added at [4][5]. Offsets outside -1..1, or a
	    			// header at the word's own start, set no arrow and leave mArrow null.
	    			switch (arrowH)
	    			{
	    			case -1:
	    				switch (arrowV)
	    				{
	    				case 0:
	    					this.mArrow = mHorizontal? BaseScanword.Arrow.R_R : BaseScanword.Arrow.R_B;
	    					mParent.mArrowsMatrix[mHX + 1][mHY].add(mHorizontal? BaseScanword.Arrow.R_R : BaseScanword.Arrow.R_B);
	    					break;
	    				case -1:
	    					this.mArrow = mHorizontal? BaseScanword.Arrow.RB_R : BaseScanword.Arrow.RB_B;
	    					mParent.mArrowsMatrix[mHX + 1][mHY + 1].add(mHorizontal? BaseScanword.Arrow.RB_R : BaseScanword.Arrow.RB_B);
	    					break;
	    				case 1:
	    					this.mArrow = mHorizontal? BaseScanword.Arrow.RT_R : BaseScanword.Arrow.RT_B;
	    					mParent.mArrowsMatrix[mHX + 1][mHY - 1].add(mHorizontal? BaseScanword.Arrow.RT_R : BaseScanword.Arrow.RT_B);
	    					break;
	    				}
	    				break;
	    			case 0:
	    				switch (arrowV)
	    				{
	    				case 0:
	    					break;
	    				case -1:
	    					this.mArrow = mHorizontal? BaseScanword.Arrow.B_R : BaseScanword.Arrow.B_B;
	    					mParent.mArrowsMatrix[mHX][mHY + 1].add(mHorizontal? BaseScanword.Arrow.B_R : BaseScanword.Arrow.B_B);
	    					break;
	    				case 1:
	    					// T_R here and L_B below are chosen whatever the orientation.
	    					this.mArrow = BaseScanword.Arrow.T_R;
	    					mParent.mArrowsMatrix[mHX][mHY - 1].add(BaseScanword.Arrow.T_R);
	    					break;
	    				}
	    				break;
	    			case 1:
	    				switch (arrowV)
	    				{
	    				case 0:
	    					this.mArrow = BaseScanword.Arrow.L_B;
	    					mParent.mArrowsMatrix[mHX - 1][mHY].add(BaseScanword.Arrow.L_B);
	    					break;
	    				case -1:
	    					this.mArrow = mHorizontal? BaseScanword.Arrow.LB_R : BaseScanword.Arrow.LB_B;
	    					mParent.mArrowsMatrix[mHX - 1][mHY + 1].add(mHorizontal? BaseScanword.Arrow.LB_R : BaseScanword.Arrow.LB_B);
	    					break;
	    				case 1:
	    					this.mArrow = mHorizontal? BaseScanword.Arrow.LT_R : BaseScanword.Arrow.LT_B;
	    					mParent.mArrowsMatrix[mHX - 1][mHY - 1].add(mHorizontal? BaseScanword.Arrow.LT_R : BaseScanword.Arrow.LT_B);
	    					break;
	    				}
	    				break;
	    			}
	    		}
        	}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * Selecting writes 2 to answer cells and 3 to the header cell; deselecting restores 0 and 1,
	 * the values the constructors write.
	 */
	public void setSelected(boolean value){
		if (this.mParent == null || this.mParent.mTileMatrix == null) return;
		
		for(int xi = this.mX; xi < (mHorizontal? this.mX + mLen : this.mX + 1); xi++)
		for(int yi = this.mY; yi < (mHorizontal? this.mY + 1 : this.mY + mLen); yi++)
		{
			mParent.mTileMatrix[xi][yi] = (value) ? 2 : 0;
		}
		if (this.mHX > -1 && this.mHY > -1)
			mParent.mTileMatrix[this.mHX][this.mHY] = (value) ? 3 : 1;
	}
	
	/**
	 * Builds the word from a loaded container. The container's word is upper-cased with Ё folded
	 * to Е and Й to И in place, so later readers of the container see the folded form. Header
	 * rectangle, image rectangle and answer cells get arrayIndex in the matrix for this
	 * orientation, skipping cells outside mColls by mRows, so one cell can map to one word of each
	 * orientation.
	 */
	public ScanItem (ScanWordContainer item, BaseScanword aParent, int arrayIndex) throws Exception {
		this(item.x, item.y, item.hx, item.hy, item.word.length(), item.horizontal, aParent);
		mScanLine = item;
		mScanLine.word = mScanLine.word.toUpperCase().replace("Ё", "Е").replace("Й", "И");
		mHW = item.hw; mHH = item.hh;
		
		if (mHorizontal)
		{
			for(int xi = mHX; xi < mHX + mHW; xi++)
			for(int yi = mHY; yi < mHY + mHH; yi++)
			{
				if (xi > -1 && xi < mParent.mColls && yi > -1 && yi < mParent.mRows)
					mParent.mFindWordMatrixHor[xi][yi] = arrayIndex;
			}
			if (item.iR > 0 && item.iC > 0)
				for(int xi = item.iX; xi < item.iX + item.iC; xi++)
					for(int yi = item.iY; yi < item.iY + item.iR; yi++)
					{
						if (xi > -1 && xi < mParent.mColls && yi > -1 && yi < mParent.mRows)
							mParent.mFindWordMatrixHor[xi][yi] = arrayIndex;
					}
				// Answer cells are written whether or not the word has an image.
				for(int xi = mX; xi < mX + mLen; xi++)
					for(int yi = mY; yi < mY + 1; yi++)
					{
						if (xi > -1 && xi < mParent.mColls && yi > -1 && yi < mParent.mRows)
							mParent.mFindWordMatrixHor[xi][yi] = arrayIndex;
					}
		} else {
			for(int xi = mHX; xi < mHX + mHW; xi++)
			for(int yi = mHY; yi < mHY + mHH; yi++)
			{
				if (xi > -1 && xi < mParent.mColls && yi > -1 && yi < mParent.mRows)
					mParent.mFindWordMatrixVer[xi][yi] = arrayIndex;
			}
			if (item.iR > 0 && item.iC > 0)
				for(int xi = item.iX; xi < item.iX + item.iC; xi++)
					for(int yi = item.iY; yi < item.iY + item.iR; yi++)
					{
						if (xi > -1 && xi < mParent.mColls && yi > -1 && yi < mParent.mRows)
							mParent.mFindWordMatrixVer[xi][yi] = arrayIndex;
					}
			for(int xi = mX; xi < mX + 1; xi++)
				for(int yi = mY; yi < mY + mLen; yi++)
				{
					if (xi > -1 && xi < mParent.mColls && yi > -1 && yi < mParent.mRows)
						mParent.mFindWordMatrixVer[xi][yi] = arrayIndex;
				}
		}
		// Header cells become 1 in the tile matrix; an out-of-range cell is caught, leaving
		// earlier cells set.
		try{
    		if (mHX > -1 && mHY > -1)
    			for(int yi = mHY; yi < mHY + mHH; yi++)
    			for(int xi = mHX; xi < mHX + mHW; xi++){
    				mParent.mTileMatrix[xi][yi] = 1;
    			}
    	} catch (Exception e){
    		e.printStackTrace();
    	}
			
		if (item.c_id == 252){
			System.out.println();
		}
		// setWordData fails only when the clue is null or cannot be decrypted; that is fatal only
		// for a word with no image name.
		if (!this.setWordData(item.word_open, item.description)){
			if (item.iName == null || item.iName.length() == 0)
				throw new Exception("Invalid Scanword Header " + item.c_id + " " + 
						item.word + "," +
						item.description + "," + Game.OLD_ANDROID_ID + "," + DBUtil.androidKey());
		}
		loadImages();
	}
	
	/**
	 * When the stored width is zero the rectangle is rebuilt from the texture.
	 */
	public int[] getHeadImage(){
		if (this.mHeadImage[2] == 0)
			this.mHeadImage = new int[]{0, mBTexture.mHeight, mBTexture.mWidth, -mBTexture.mHeight};
		return this.mHeadImage;
	}
	
	/**
	 * Returns at once when there is no image name. The file is looked up in the images folder
	 * named by the parent grid's ID; the texture loads only if the file exists, but numbering and
	 * tile marking run either way.
	 */
	public void loadImages(){
		if (this.mScanLine == null || this.mScanLine.iName == null || this.mScanLine.iName.length() == 0)
			return;
		String outFile = DBUtil.mRootPath + File.separator +  DBUtil.mBasePath + ".images/" + mParent.mGrid.mID + "/" + this.mScanLine.iName;
		File f = new File(outFile);
		if (f.exists()){
			mBTexture = new AngleBitmapTexture(mParent.mGLSurfaceView.getTextureEngine(), outFile);
			this.mHeadImage = new int[]{0, mBTexture.mHeight, mBTexture.mWidth, -mBTexture.mHeight};
		}
		
		// 48 is the code of '0', so a counter of 3 gives '3' and is then bumped to 4.
		if (mParent.mImageNum <= 9)
				iChar = (char)(mParent.mImageNum + 48);
			else 
				iChar = '*';
		mParent.mImageNum++;
		
		// When the header cell lies inside the image rectangle the word gets no number and the
		// counter is stepped back, so the next image reuses it.
		if (mScanLine.hx >= mScanLine.iX && mScanLine.hx < mScanLine.iX + mScanLine.iC &&
				mScanLine.hy >= mScanLine.iY && mScanLine.hy < mScanLine.iY + mScanLine.iR){
			iChar = '\0';
			mParent.mImageNum--;
		}
		
		// Each out-of-range image cell is logged before the skip below.
		for(int y = 0; y < mScanLine.iR; y++)
			for(int x = 0; x < mScanLine.iC; x++){
				if (mScanLine.iX + x >= mParent.mTileMatrix.length || 
						mScanLine.iY + y >= mParent.mTileMatrix[0].length){
					Log.e(Game.TAG, "Load error: loadImages: " + mScanLine.iName + "," + mScanLine.word);
				}
				// A cell past the grid edge is skipped; image cells are marked 5 in the tile matrix.
				if (mScanLine.iX + x >= mParent.mTileMatrix.length || 
						mScanLine.iY + y >= mParent.mTileMatrix[0].length)
					continue;
				mParent.mTileMatrix[mScanLine.iX + x][mScanLine.iY + y] = 5;
			}
	}
			

	/**
	 * Stores the open letters, decrypts the clue into dInfo, then writes the open letters into the
	 * grid. Returns false when head is null or decryption yields null; an empty head skips
	 * decryption and still returns true with one empty field.
	 */
	public boolean setWordData(String word, String head) {
		Word = word;
		
		if (head != null && head.length() > 0)
		if (mParent.mGrid.mID <= 210){
			head = DBUtil.decrypt(head);
		} else {
			String dhead = head;
			head = DBUtil.decrypt(dhead, DBUtil.androidKey());
			if (head == null) head = DBUtil.decrypt(dhead, Game.OLD_ANDROID_ID);
		}
			
		if (head != null)
		{
			// The clue splits into at most 6 fields; the sixth loses its spaces and is cut to at
			// most 8 characters plus "..." when it is longer than 9.
			dInfo = head.split(";", 6);
			// Example: "abc def ghi jk" has 14 characters, loses its spaces to "abcdefghijk" and
			// becomes "abcdefgh...".
			if (dInfo.length == 6) if (dInfo[5].length() > 9) {
				String sixth = dInfo[5].replace(" ","");
				dInfo[5] = sixth.substring(0, Math.min(8, sixth.length())) + "...";
			}
			// Only the first letter of the first field is upper-cased.
			if (dInfo.length > 0 && dInfo[0].length() > 0) dInfo[0] = dInfo[0].substring(0,1).toUpperCase() + dInfo[0].substring(1, dInfo[0].length());
			this.setChars(Word.toCharArray());
			return true;
		} else
			return false;
	}
	
	/**
	 * Clears this word's cells in the character matrix, including cells shared with crossing
	 * words, then rechecks only this word's solved state.
	 */
	public void resetChars(){
		for(int xi = mX; xi < this.mX + (mHorizontal ? this.mLen : 1); xi++)
		for(int yi = mY; yi < this.mY + (mHorizontal ? 1 : this.mLen); yi++)
		{
			this.mParent.mCharMatrix[xi][yi] = '\0';
		}
		checkFinished();
	}
	
	/**
	 * Writes chars in order along the word, a space becoming '\0'. A shorter array leaves the
	 * remaining cells as they were; extra characters are ignored.
	 */
	public void setChars(char[] chars) {
		this.written = chars;
		int p = 0;
		for(int xi = mX; xi < this.mX + (mHorizontal ? this.mLen : 1); xi++)
		for(int yi = mY; yi < this.mY + (mHorizontal ? 1 : this.mLen); yi++)
		{
			if (p < written.length)
				this.mParent.mCharMatrix[xi][yi] = (written[p] == ' ') ? '\0' : written[p];
			p++;
		}
	}
	
	char written[];
	
	/**
	 * Turns '\0' back into a space, so the result is always mLen long; returns null before the
	 * character matrix exists.
	 */
	public String getWord(){
		if (this.mParent.mCharMatrix == null) return null;
		char[] mask = new char[this.mLen];

		for(int i = 0; i < mask.length; i++){
			if (this.mHorizontal)
				mask[i] = (this.mParent.mCharMatrix[this.mX + i][this.mY] == '\0')?' ':this.mParent.mCharMatrix[this.mX + i][this.mY];
			else
				mask[i] = (this.mParent.mCharMatrix[this.mX][this.mY + i] == '\0')?' ':this.mParent.mCharMatrix[this.mX][this.mY + i];
		}
		return new String(mask);
	
	}

	/**
	 * Геттер полного текста описания для текущего слова сканворда
	 * @return String
	 */
	public String getDescrText()
	{
		// A field ending in '-' is joined to the next without the dash or a space; a null field
		// adds one space, so the initial five null fields give five spaces.
		String ret = "";
		for (String info: dInfo)
			if (info != null && info.endsWith("-"))
				ret += info.substring(0, info.length() - 1);
			else if (info == null){
				ret += " ";
			} else 
				ret += info + " ";
	// Appends the length on a new line; Russian uses "буква" for 1, "буквы" for 2 to 4 and "букв"
	// otherwise, so mLen 5 gives "( 5 букв. )".
	switch (this.mLen)
	{
	case 1:if (Game.isRu()) 
					ret += "\n( " + this.mLen + " буква. )";
				else 
					ret += "\n( " + this.mLen + " letter. )";
		break;
	case 2:	
	case 3:
	case 4:
			if (Game.isRu())
				ret += "\n( " + this.mLen + " буквы. )";
			else 
				ret += "\n( " + this.mLen + " letters. )";
		break;
	default:	
			if (Game.isRu())
				ret += "\n( " + this.mLen + " букв. )";
			else 
				ret += "\n( " + this.mLen + " letters. )";
		break;
	}
	
	return ret;
	}

	/**
	 * Compares the target word with the grid letters after lower-casing and folding ё to е and й
	 * to и; empty cells read as spaces, so a partly filled word never matches. The fix matrix is
	 * refreshed only when the state changes.
	 */
	public boolean checkFinished() {
		boolean fix = this.mScanLine.word.toLowerCase().replace("ё","е").replace("й", "и").equals(this.getWord().toLowerCase().replace("ё","е").replace("й", "и"));
		if (fix != isFixed){
			isFixed = fix;
			updateFixMatrix();
		}
		return isFixed; 
	}
	
	/**
	 * Each cell's value comes from the parent's isCheckFixed rather than from this word alone, so
	 * a cell shared with a crossing word gets the parent's answer.
	 */
	public void updateFixMatrix(){
		for(int xi = mX; xi < this.mX + (mHorizontal ? this.mLen : 1); xi++)
		for(int yi = mY; yi < this.mY + (mHorizontal ? 1 : this.mLen); yi++)
		{
			this.mParent.mTileMatrixFixed[xi][yi] = (this.mParent.isCheckFixed(xi,yi))? 1 : 0;
		}
	}

	/**
	 * Lengths must match before the case-insensitive comparison; no ё/й folding is applied to all,
	 * while the stored word already holds Е and И.
	 */
	public boolean match(char[] all) {
		return (all.length == this.mScanLine.word.length())?this.mScanLine.word.equalsIgnoreCase(new String(all)) : false;
	}
	
	/**
	 * Positions past the end are clamped to the last letter: with a 5-letter horizontal word at x
	 * 2, pos 7 becomes 4 and cursorX 6. Negative positions are not clamped.
	 */
	public void pointCursor(int pos) {
		if (pos >= this.mScanLine.word.length())
			pos = this.mScanLine.word.length()-1;
		if (this.mHorizontal){
			this.mParent.cursorX = this.mX + pos;
			this.mParent.cursorY = this.mY;
		} else {
			this.mParent.cursorX = this.mX;
			this.mParent.cursorY = this.mY + pos;
		}
	}
}
