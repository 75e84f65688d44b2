/*
 * Shows a completion dialog over a dimmed screen with gained points, place, time, total points and
 * rating position, plus five stars filled according to the grid's rate. The constructor stores the
 * target values and builds the text strings and two child buttons. Each frame, step counts the
 * displayed values up toward the targets and updates the strings. draw places them using sizes
 * from calcSizes, which added and surfaceChanged call. Pressing either button removes the dialog,
 * and id 0 first requests the next scanword.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import javax.microedition.khronos.opengles.GL10;

/**
 * Rank Dialog
 * Shows when the scanword has been completed and gained points
 *
 */
public class RankDialog extends ScreenObject implements IPressButton{

	private ScanWordGrid mGrid; // Scanword

	int percent = 50;
	
	// Click buttons
	private SButton sOk,sForward;
	/**
	 * star_on_cut starts as a copy of star_on, and draw narrows its width each frame for the
	 * partial star.
	 */
	int[] star_on = new int[]{377,394,80,-80}; //x,y,width, -height
	int[] star_on_cut = new int[]{377,394,80,-80}; //x,y,width, -height
	int[] star_off = new int[]{377,474,80,-80}; //x,y,width, -height
	/**
	 * Small region of the tile texture, stretched over whole areas as a dark overlay.
	 */
	int[] bg = new int[]{128,288,32,-32};
	/**
	 * Dialog size before scaling by rScale.
	 */
	int tw = 600;
	int th = 440;
	/**
	 * Values currently shown; step moves them toward the targets below.
	 */
	int points_c, rating_c, time_c, total_points_c, total_rank_c; // points, rank. points count
	AngleString aTitle, // Scan word name
	aPointsLbl,		// "You gained"
	aPoints,		// Number
	aRankLbl,		// Title
	aRank,			// Number
	aTimeLbl, 		// Title
	aTime,			// Number
	aTitleGeneral,	// General rating
	aTotalPointsLbl, // Title
	aTotalPoints,	// Number
	aTotalRatingLbl, // Title 
	aTotalRating;	// Number
	int points,rating,time, total_points, total_rank; // Score to show in the dialog - for final score
	/**
	 * Displayed star fraction, counted up toward mGrid.rate by step.
	 */
	private float rate_c;
	
	public RankDialog(AngleSurfaceView mGLSurfaceView, Context context, ScanWordGrid grid, int gained_points, int rank_place, int spent_time, int players_total_points, int player_position_in_rating){
		// UI components
		mGrid = grid;
		// Text components
		float sy=1f; // Text scale
		aTitle = new AngleString(Game.headerFont30, mGrid.mName,0,0,0);
		aTitle.setScale(sy);
		aPointsLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_gained),0,0,0);
		aPointsLbl.color(0.8f, 0.8f, 0.8f, 1);
		aPoints = new AngleString(Game.headerFont30, "0",0,0,0);
		aPoints.setScale(sy);
		aRankLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_place),0,0,0);
		aRankLbl.color(0.8f, 0.8f, 0.8f, 1);
		aRankLbl.setScale(sy);
		aRank = new AngleString(Game.headerFont30, "0",0,0,0);
		aRank.setScale(sy);
		aTimeLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_time),0,0,0);
		aTimeLbl.color(0.8f, 0.8f, 0.8f, 1);
		aTimeLbl.setScale(sy);
		aTime = new AngleString(Game.headerFont30, "0",0,0,0);
		aTime.setScale(sy);
		aTitleGeneral = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_rating),0,0,0);
		aTitleGeneral.setScale(sy);
		aTotalPointsLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_score_total),0,0,0);
		aTotalPointsLbl.color(0.8f, 0.8f, 0.8f, 1);
		aTotalPointsLbl.setScale(sy);
		aTotalPoints = new AngleString(Game.headerFont30, "0",0,0,0);
		aTotalPoints.color(0.2f, 1f, 0.2f, 1f);
		aTotalPoints.setScale(sy);
		aTotalRatingLbl = new AngleString(Game.headerFont30, Game.r.getString(R.string.rnk_position),0,0,0);
		aTotalRatingLbl.color(0.8f, 0.8f, 0.8f, 1);
		aTotalRatingLbl.setScale(sy);
		aTotalRating = new AngleString(Game.headerFont30, "0",0,0,0);
		aTotalRating.color(1f, 0.7f, 0, 1);
		aTotalRating.setScale(sy);
		
		// Buttons
		sForward = new SButton(mGLSurfaceView, context, "",10,0,this);
		sOk = new SButton(mGLSurfaceView, context, "",0,1,this);
		// Child controls
		addObject(sForward);
		addObject(sOk);
		
		points = gained_points;
		rating = rank_place;
		time = spent_time;
		total_points = players_total_points;
		total_rank = player_position_in_rating;
	}

	/**
	 * Draw!
	 */
	@Override
	public void draw(GL10 gl){
		// width stays 0 until calcSizes has run, so nothing is drawn before the dialog is added.
		if (!isVisible() || width==0){return;}
		float s = AngleSurfaceView.rScale;
		// Background
		G.bindTexture(Game.mTileTex, gl, GL10.GL_NEAREST);
		gl.glColor4f(0, 0, 0, 0.5f);
		// Two half-black layers, first the whole screen and then the dialog band across the full
		// width, so the band ends up 75% dark.
		G.draw(gl, bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		G.draw(gl, bg, 0, y, AngleSurfaceView.roWidth, height);
		
		// Stars
		gl.glColor4f(1, 1, 1, 1);
		// Each star is worth 20%; e.g. rate 0.73 gives 73, so 3 full stars, off stars in slots 3
		// and 4, and a partial star in slot 3 cut to 80*13/20 = 52 wide and drawn over the off
		// one.
		int ratingPercent = (int)(rate_c*100);
		int one = 20;
		int full = ratingPercent/one;
		int part = ratingPercent%one;
		float nx,ny;
		int i;		
		for (i=0; i<full; i++){
			// Slots are 100 scaled pixels apart, starting 50 in; half of the negative height puts
			// the stars 40 pixels above y.
			nx = x + 50*AngleSurfaceView.rScale+i*100*AngleSurfaceView.rScale;
			ny = y+star_on[3]/2f;
			G.draw(gl, star_on,nx,ny, star_on[2],- star_on[3]);
			}
		for (i=full; i<5; i++){
			nx = x + 50*AngleSurfaceView.rScale+i*100*AngleSurfaceView.rScale;
			ny = y+star_off[3]/2f;
			G.draw(gl, star_off, nx, ny, star_off[2], -star_off[3]);
			}
		if (part!=0){
			nx = x + 50*AngleSurfaceView.rScale+full*100*AngleSurfaceView.rScale;
			ny = y+star_off[3]/2f;
			star_on_cut[2] = (int)(star_on[2]*((float)part/(float)one));
			G.draw(gl, star_on_cut, nx, ny, star_on_cut[2], -star_on_cut[3]);
		}
		
		// Texts 
		G.drawString(gl, aTitle, x + (width/2-aTitle.getWidth()/2),y+100*s);
		G.drawString(gl, aPointsLbl, x + 90*s,y+135*s);
		// Labels sit 90 scaled pixels in from the left, and values are right-aligned 90 in from
		// the right edge.
		G.drawString(gl, aPoints, x + width-90*s-aPoints.getWidth(), y+135*s);
		G.drawString(gl, aRankLbl, x + 90*s,y+170*s);
		G.drawString(gl, aRank, x + width-90*s-aRank.getWidth(), y+170*s);
		G.drawString(gl, aTimeLbl, x + 90*s,y+205*s);
		G.drawString(gl, aTime, x + width-90*s-aTime.getWidth(), y+205*s);
		G.drawString(gl, aTitleGeneral, x + (width/2-aTitleGeneral.getWidth()/2),y+275*s);
		G.drawString(gl, aTotalPointsLbl, x + 90*s,y+310*s);
		G.drawString(gl, aTotalPoints, x + width-90*s-aTotalPoints.getWidth(), y+310*s);
		G.drawString(gl, aTotalRatingLbl, x + 90*s,y+345*s);
		G.drawString(gl, aTotalRating, x + width-90*s-aTotalRating.getWidth(), y+345*s);
		// step sets doDraw again every frame, so the dialog keeps redrawing.
		doDraw = false;
		super.draw(gl);
	}

	public void surfaceChanged(){
		// Re-calculate sizes
		calcSizes();
		super.surfaceChanged();
	}
	
	public void added(){
		setVisible(true);
		calcSizes();
		super.added();
	}
	
	public void calcSizes(){
		// Base size 600x440, scaled to the screen and centred horizontally.
		width = tw * AngleSurfaceView.rScale;
		height = th * AngleSurfaceView.rScale;
		x = (float)AngleSurfaceView.roWidth/2f-width/2f;
		// Portrait screens place the dialog 200 scaled pixels down; landscape centres it
		// vertically.
		if (AngleSurfaceView.roWidth<AngleSurfaceView.roHeight){
			y = 200*AngleSurfaceView.rScale;
		}else{
			y = (float)AngleSurfaceView.roHeight/2f-height/2f;
		}
		
		sOk.mBaseScale=AngleSurfaceView.rScale;
		sForward.mBaseScale=AngleSurfaceView.rScale;
		
		// Both buttons straddle the dialog's bottom edge: OK is centred on screen, and the other
		// sits 20 scaled pixels from the right.
		sOk.x = AngleSurfaceView.roWidth/2f-sOk.getWidth()/2f;
		sOk.y = y+height-sOk.getHeight()/2f;
		
		sForward.x = AngleSurfaceView.roWidth - sForward.getWidth()-20*AngleSurfaceView.rScale;
		sForward.y = y+height-sForward.getHeight()/2f;
		
		// Scales
		aTitle.mScale = AngleSurfaceView.rScale;
		aPointsLbl.mScale = AngleSurfaceView.rScale;
		aPoints.mScale = AngleSurfaceView.rScale;
		aRankLbl.mScale = AngleSurfaceView.rScale;
		aRank.mScale = AngleSurfaceView.rScale;
		aTimeLbl.mScale = AngleSurfaceView.rScale;
		aTime.mScale = AngleSurfaceView.rScale;
		aTitleGeneral.mScale = AngleSurfaceView.rScale;
		aTotalPointsLbl.mScale = AngleSurfaceView.rScale;
		aTotalPoints.mScale = AngleSurfaceView.rScale;
		aTotalRatingLbl.mScale = AngleSurfaceView.rScale;
		aTotalRating.mScale = AngleSurfaceView.rScale;
	}
	
	public void onDie(){
		setVisible(false);
		super.onDie();
	}
	
	public boolean onTouchEvent(MotionEvent event){
		// A hidden dialog lets touches pass; a visible one forwards them to its buttons and
		// consumes every touch.
		if (!isVisible()){
			return false;
		}
		super.onTouchEvent(event);
		return true;
	}

	public void step(float passed){
		// validate points
		if (points_c<points && points>10){
			points_c+=points/10;
		}else{
			points_c = points;
		}
		aPoints.set(""+points_c);
		// Same with rank
		if (rating_c<rating && rating>10){
			rating_c+= rating/10;
		}else{
			rating_c = rating;
		}
		aRank.set(""+rating_c);
		if (time_c<time && time>10){
			time_c+= time/10;
		}else{
			time_c = time;
		}
		// Time is formatted by DBUtil.getTimeString on every step.
		aTime.set(""+DBUtil.getTimeString(time_c));
		// Total points
		if (total_points_c<total_points && total_points>10){
			total_points_c+= total_points/10;
		}else{
			total_points_c = total_points;
		}
		aTotalPoints.set(""+total_points_c);
		// total rating
		if (total_rank_c<total_rank && total_rank>10){
			total_rank_c+= total_rank/10;
		}else{
			total_rank_c = total_rank;
		}
		aTotalRating.set(""+total_rank_c);
		// The star fraction has no size threshold: it always grows by a tenth of mGrid.rate and
		// then snaps.
		if (rate_c<mGrid.rate){
			rate_c+= mGrid.rate/10f;
		}else{
			rate_c = mGrid.rate;
		}
		
		doDraw = true;
		super.step(passed);
	}
	
	
	@Override
	public void itemPressed(int id, ScanWordGrid grid) {
		// Only id 0 triggers an action, switching the scan UI to the next scanword; every id then
		// removes the dialog from its parent if it still has one.
		switch (id){
			case 0: Game.mScanUI.setAction(JustScanwords.GameAction.GoNextScanword); break;
		}
		if (getParent()!=null){getParent().removeObject(this);}
	}

}
