/*
 * Holds one grid's metadata: size, word records, display colours, progress and rating, or a
 * placeholder form flagged as fake. Colours are packed ARGB ints whose channels are split into
 * 0..1 floats and set as the current OpenGL colour, with fixed greys when Settings.INVERSE is set;
 * the setters always pass alpha 1.
 */
package com.obnevo.scanwords;

import java.util.Date;

import javax.microedition.khronos.opengles.GL10;

public class ScanWordGrid {
	int mID;
	int mCols;
	int mRows;
	int mFolderId;
	int mState;
	ScanType type;
	ScanWordContainer[] mScanData;
	String mName;
	String mAuthor;
	String mPath;
	int clr_empty;
	int clr_header;
	int clr_selected;
	int clr_head_selected;
	Date mUpdated;
	int percent;
	int ax;
	int ay;
	int aw;
	int ah;
	boolean fake = false;
	long start_time;
	float rate;
	
	public ScanWordGrid(int id, int cols, int rows, int clre, int clrh, int clrs, int clrsh,  
			String name, String path, String author, ScanWordContainer[] scans, long updated, int percent,
			int ax, int ay, int aw, int ah, long start_time, int folder_id, float r, int type) {
		this.mID = id;
		this.mCols = cols;
		this.mRows = rows;
		this.mFolderId = folder_id;
		// type must index ScanType.values(), 0 to 3, whose order matches each constant's id.
		this.type = ScanType.values()[type];
		this.mScanData = scans;
		this.mName = name;
		this.mAuthor = author;
		this.mPath = path;
		this.clr_empty = clre;
		this.clr_header = clrh;
		this.clr_selected = clrs;
		this.clr_head_selected = clrsh;
		this.mUpdated = new Date(updated);
		this.percent = percent;
		// The name is cut at its first '(', so "Grid 12 (easy)" keeps "Grid 12 " with its trailing
		// space.
		if (mName.indexOf("(") != -1) this.mName = mName.substring(0, mName.indexOf("(")); 
		this.ax = ax; this.ay = ay; this.aw = aw; this.ah = ah;
		this.start_time = start_time;
		this.rate = r;
	}
	
	private boolean blocked;
	/**
	 * Placeholder grid: only ID, size, name, path, block flag and rate are set, and colours stay
	 * 0, so isFake also holds through clr_header.
	 */
	public ScanWordGrid(int lid, int cls, int rws, String name, String path, boolean block, float r) {
		//fake
		mID = lid;
		mCols = cls;
		mRows = rws;
		mName = name;
		mPath = path;
		fake = true;
		blocked = block;
		this.rate = r;
	}

	/**
	 * Joins 22 fields with '|', writing 0 in three fixed slots.
	 */
	@Override
	public String toString()
	{
		return String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
				mID, mCols, mRows, clr_empty, clr_header, clr_selected, clr_head_selected, mName,
				mAuthor, mPath, 0, percent, ax, ay, aw, ah, start_time, mFolderId, 0, 0, rate, type.id);
	}

	public boolean isFake(){
		return this.fake || clr_header == 0;
	}
	public boolean isBlocked() { 
		// The byte cast makes the compared value -1, so an empty colour with all 32 bits set also
		// counts as blocked.
		return blocked || clr_empty == ((byte) 0xFFFFFFFF); 
	}
	
	public enum ScanType{
		Classic (0), 
		American (1), 
		Keyword (2), 
		Crossword (3);
		public int id = 0;
		ScanType(int nId){
			this.id = nId;
		}
	};
	
	/**
	 * Drops references to the word records and strings; numeric fields are kept.
	 */
	public void release(){
		mScanData = null;
		mName = null;
		mPath = null;
		mAuthor = null;
	}

	/**
	 * Red is bits 16 to 23: clr_empty 0xFF3366CC gives red 0x33/255 = 0.2, green 0.4, blue 0.8 and
	 * alpha 1.0.
	 */
	public float clr_e_r() { return ((float)((clr_empty >>> 16) & 0xFF))/255.0f; }
	public float clr_e_g() { return ((float)((clr_empty >>> 8) & 0xFF))/255.0f; }
	public float clr_e_b() { return ((float)((clr_empty) & 0xFF))/255.0f; }
	public float clr_e_a() { return ((float)((clr_empty >>> 24) & 0xFF))/255.0f; }
	/**
	 * Unlike the other setters this one ignores Settings.INVERSE.
	 */
	public void setEmptyColor(GL10 gl) { 
		gl.glColor4f(clr_e_r(), clr_e_g(), clr_e_b(), 1.0f);
	}

	public float clr_h_r() { return ((float)((clr_header >>> 16) & 0xFF))/255.0f; }
	public float clr_h_g() { return ((float)((clr_header >>> 8) & 0xFF))/255.0f; }
	public float clr_h_b() { return ((float)((clr_header) & 0xFF))/255.0f; }
	public float clr_h_a() { return ((float)((clr_header >>> 24) & 0xFF))/255.0f; }
	public void setHeaderColor(GL10 gl) {
		if (Settings.INVERSE)
			gl.glColor4f(0.6f, 0.6f, 0.6f, 1.0f);
		else
			gl.glColor4f(clr_h_r(), clr_h_g(), clr_h_b(), 1.0f);
	}
	
	public float clr_es_r() { return ((float)((clr_selected >>> 16) & 0xFF))/255.0f; }
	public float clr_es_g() { return ((float)((clr_selected >>> 8) & 0xFF))/255.0f; }
	public float clr_es_b() { return ((float)((clr_selected) & 0xFF))/255.0f; }
	public float clr_es_a() { return ((float)((clr_selected >>> 24) & 0xFF))/255.0f; }
	public void setEmptySColor(GL10 gl) { 
		if (Settings.INVERSE)
			gl.glColor4f(0.3f, 0.3f, 0.4f, 1.0f);
		else
			gl.glColor4f(clr_es_r(), clr_es_g(), clr_es_b(), 1.0f);
	}
	
	public float clr_hs_r() { return ((float)((clr_head_selected >>> 16) & 0xFF))/255.0f; }
	public float clr_hs_g() { return ((float)((clr_head_selected >>> 8) & 0xFF))/255.0f; }
	public float clr_hs_b() { return ((float)((clr_head_selected) & 0xFF))/255.0f; }
	public float clr_hs_a() { return ((float)((clr_head_selected >>> 24) & 0xFF))/255.0f; }
	public void setHeaderSColor(GL10 gl) { 
		if (Settings.INVERSE){
			gl.glColor4f(0.7f, 0.7f, 0.75f, 1.0f);
		} else
			gl.glColor4f(clr_hs_r(), clr_hs_g(), clr_hs_b(), 1.0f);
	}
}
