/*
 * Holds one word record as loaded: answer start and direction, header rectangle, image rectangle
 * and name, target and open letters, and the encrypted clue.
 */
package com.obnevo.scanwords;

public class ScanWordContainer
{
	public ScanWordContainer(int id, int c_id, byte x, byte y, byte hx, byte hy, byte hw, byte hh, boolean horizontal, String word, String wopen,
			String descr, byte iX, byte iY, byte iC, byte iR, String iName) {
		this.id = id;
		this.c_id = c_id;
		this.x = x;
		this.y = y;
		this.hx = hx;
		this.hy = hy;
		this.hw = hw;
		this.hh = hh;
		this.horizontal = horizontal;
		this.word = word;
		this.description = descr;
		// img_name copies the clue text only when the image has a positive column count.
		this.img_name = (iC <= 0)? null: descr;
		this.iX = iX;
		this.iY = iY;
		this.iC = iC;
		this.iR = iR;
		this.word_open = wopen;
		this.iName = iName;
	}
	
	int id;
	int c_id;
	byte x;
	byte y;
	byte hx;
	byte hy;
	byte hw;
	byte hh;
	boolean horizontal;
	String word;
	String description;
	String img_name;
	byte iX;
	byte iY;
	byte iC;
	byte iR;
	String iName;
	String word_open;
	
    /**
     * Decrypts description in place with the 210 threshold, applied here to c_id, so the field
     * holds plain text afterwards; then joins 17 fields with '|' in an order that differs from the
     * constructor's.
     */
    @Override
    public String toString()
    {
    	if (description != null && description.length() > 0)
    		if (c_id <= 210){
    			description = DBUtil.decrypt(description);
    		} else {
    			String dhead = description;
    			description = DBUtil.decrypt(dhead, DBUtil.androidKey());
    			if (description == null) description = DBUtil.decrypt(dhead, Game.OLD_ANDROID_ID);
    		}
    	return	String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
    			id, c_id, x, y, horizontal, hx, hy, word, word_open, description, iX, iY, iC, iR, iName, hw, hh);
    }
 
}
