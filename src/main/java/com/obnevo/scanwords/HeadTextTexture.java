/*
 * Packs the clue text of each ScanItem into one 1024x1024 bitmap, one square cell per item, and
 * stores each cell in the item's mHeadText as a crop rectangle with a negative height. The grid
 * side d is the ceiling of the square root of the summed mHH*mHW areas, e.g. a total of 30 gives d
 * 6 and a cell of 1024/6 = 170 px.
 */
package com.obnevo.scanwords;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.angle.AngleSurfaceView;
import com.angle.AngleTexture;
import com.angle.AngleTextureEngine;

import java.util.ArrayList;

public class HeadTextTexture extends AngleTexture {
	ArrayList<ScanItem> mScanWords;
	boolean numOnly;
	public HeadTextTexture(AngleTextureEngine te,ArrayList<ScanItem> list, boolean numbers) {
		super(te);
		mScanWords = list;
		numOnly = numbers;
		te.registerTexture(this);
	}

	@Override
	public Bitmap create() {
		int totalArea = 0;
		for (ScanItem i : mScanWords){
			 totalArea += i.mHH*i.mHW;
		}
		int d = (int) Math.ceil(Math.sqrt(totalArea)); 
		int b = 1024;
		int cell = b / d; 
		Bitmap bit = Bitmap.createBitmap(b, b, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bit);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		black.setStyle(Paint.Style.FILL);
        black.setAntiAlias(true);
        black.setTextAlign(Paint.Align.CENTER);
       
        black.setTypeface( Typeface.createFromAsset(AngleSurfaceView.mContext.getAssets(), "helvetbold.ttf") );
        black.setTextSize( (int)(cell/7f));
        if (numOnly)
        	black.setTextSize((int)(cell/2f));
        Rect r = new Rect();
        black.getTextBounds("W", 0, 1, r);
        float fontSize = black.getTextSize()-2;
       
        float middle = cell / 2f;
        int iterator = 0;
		// x is the outer loop, so cells fill down each column first, and drawing stops as soon as
		// the list runs out.
		for (int x=0;x<d;x++)
			for (int y=0;y<d;y++){
				// Items are read column by column. A null item or one without dInfo leaves its cell
				// empty, and the next item takes the next cell.
				ScanItem s = mScanWords.get(iterator);
				if (s==null || s.dInfo==null) {
					if (++iterator>=mScanWords.size())
						return bit;
					continue;
				}
				String[] lines;
				if (!numOnly) {
					 lines = s.dInfo;
				} else {
					 // Number mode keeps only the first space-separated word of the first line,
					 // minus its first and last characters.
					 String sl = s.dInfo[0].split(" ",2)[0].trim();
					 sl=sl.substring(1, sl.length()-1);
					 lines =  new String[]{sl};
				}
				if (numOnly)
					black.setTextSize((int)(cell/3f));
				else if (lines.length>5)
					black.setTextSize((int)(cell/(float)lines.length) );
				else
					black.setTextSize((int)(cell/5f));
				fontSize = black.getTextSize()-2;
				float newSize;
				if (lines.length>=6)
					newSize = fontSize - 3;
				else
					newSize = fontSize;
				// Centres at most six lines vertically, e.g. a cell of 170 with 3 lines gives size
				// 34, a line step of 32, an offset of 85 - 48 = 37 and baselines at 69, 101 and
				// 133.
				float offset = middle-Math.min(lines.length, 6)*newSize/2; 
				for (int i=0; i<lines.length && i<6;i++){
					if (lines[i]==null)
						continue; 
					if (numOnly) {
						Rect rb = new Rect();
						black.getTextBounds(lines[i], 0, lines[i].length(), rb);
						c.drawText(lines[i], x*cell +rb.width()/1.5f, newSize + y*cell,black);
					}
					else
						c.drawText(lines[i], middle+x*cell, offset+newSize*i + newSize + y*cell,black);
				}
				// Left x, bottom y, then the cell width and a negative height, the same form
				// G.draw uses.
				s.mHeadText = new int[]{x*cell,y*cell+cell,cell,-cell};
				iterator++;
				if (iterator>=mScanWords.size())
					return bit;
			}
		mScanWords = null;
		 
	return bit;
	}

}
