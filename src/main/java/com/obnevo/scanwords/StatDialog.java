/*
 * Builds a modal rating table from comma-separated rows and draws it over a dimmed screen. The
 * constructor splits each row into four parallel text columns (rank, name, score, solved) and a
 * per-row arrow flag in rankUp. When the player is not among the rows, it appends a separator and
 * the player's own row, and it always puts the column header in the last slot. calcSizes, called
 * from added and surfaceChanged, sets the size, position and text scale that draw depends on. The
 * single OK button removes the dialog from its parent and shows the parent's btnRate.
 */
package com.obnevo.scanwords;

import android.content.Context;
import android.view.MotionEvent;

import com.angle.AngleString;
import com.angle.AngleSurfaceView;
import com.obnevo.R;

import javax.microedition.khronos.opengles.GL10;

public class StatDialog extends ScreenObject implements IPressButton {
	/**
	 * Sprite rectangles in the buttons texture: draw uses the third value as the width and the
	 * negated fourth value as the height, both multiplied by the screen scale.
	 */
	int[] step_up = new int[] { 706, 24, 24, -24 };
	int[] step_dw = new int[] { 706, 49, 24, -24 };
	int[] bcircle = new int[] { 642, 64, 64, -64 };
	int[] bStar = new int[] { 512, 128, 128, -128 };
	int[] bg = new int[] { 115, 215, 1, -1 };
	int tw = 520;
	int th = 440;
	int headIdx = 0;
	AngleString aTitle;
	AngleString aPlace;
	AngleString[] aResNum;
	AngleString[] aResName;
	AngleString[] aResPoints;
	AngleString[] aResDone;
	/**
	 * One flag per table slot: 1 draws the up arrow, -1 the down arrow, and 0 draws nothing, which
	 * is the default for the header and separator slots.
	 */
	byte rankUp[] = null;
	private SButton sOk;

	public StatDialog(AngleSurfaceView surface, Context context, String mine, String rlist[]) {

		String mine_name = Game.mDB.getParameter("username");

		aTitle = new AngleString(Game.headerFont30, Game.r.getString(R.string.rating_player_stats), 0, 0, 0);

		aPlace = new AngleString(Game.headerFont30, "", 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);
		// Stays true only when the own row has text and no listed row's first field matches the
		// stored username, ignoring case.
		boolean drawMine = mine != null && mine.length() > 0;
		for (int i = 0; i < rlist.length; i++) {
			String s = rlist[i];
			String inf[] = s.split(",");
			String name = inf[0];
			if (name.equalsIgnoreCase(mine_name))
				drawMine = false;
		}
		// Example: with 10 listed rows and the player not among them, there are 13 slots: rows 0
		// to 9, the separator at 10, the own row at 11 and the header at 12. If the player is
		// listed, there are 11 slots and the header is at 10.
		aResNum = new AngleString[rlist.length + 1 + (drawMine ? 2 : 0)];
		aResName = new AngleString[aResNum.length];
		aResPoints = new AngleString[aResNum.length];
		aResDone = new AngleString[aResNum.length];
		rankUp = new byte[aResNum.length];

		for (int i = 0; i < rlist.length; i++) {
			String s = rlist[i];
			String inf[] = s.split(",");
			// Fields are read as 0 name, 1 rank, 2 previous rank, 3 score and 5 solved count; a
			// row with fewer than six fields or with a non-numeric rank throws here.
			int rank = Integer.parseInt(inf[1]);
			int rankPrev = Integer.parseInt(inf[2]);

			// A smaller number is a better place, so previous 5 and current 3 gives 1 (up arrow),
			// while previous 3 and current 5 gives -1.
			if (rankPrev < rank)
				rankUp[i] = -1;
			else if (rankPrev > rank)
				rankUp[i] = 1;

			String name = inf[0];
			if (name.length() == 0)
				name = Game.r.getString(R.string.no_name);
			// The player's row gets the highlight colour, and its rank also goes into the badge
			// text aPlace.
			if (name.equalsIgnoreCase(mine_name)) {
				aResNum[i] = new AngleString(Game.headerFont30, inf[1], 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);
				aResName[i] = new AngleString(Game.headerFont30, name, 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);
				aResPoints[i] = new AngleString(Game.headerFont30, inf[3], 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);
				aResDone[i] = new AngleString(Game.headerFont30, inf[5], 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);
				aPlace.set(inf[1]);
			} else {
				aResNum[i] = new AngleString(Game.headerFont30, inf[1], 0, 0, 0);
				aResName[i] = new AngleString(Game.headerFont30, name, 0, 0, 0);
				aResPoints[i] = new AngleString(Game.headerFont30, inf[3], 0, 0, 0);
				aResDone[i] = new AngleString(Game.headerFont30, inf[5], 0, 0, 0);
			}
			// Tests the raw field rather than the substituted placeholder, so only rows whose name
			// was empty are greyed.
			if (inf[0].length() == 0) {
				aResName[i].color(.7f, .7f, .7f, 1);
			}
		}

		headIdx = aResNum.length - 1;

		// Fills the two slots just before the header: a row of dashes, then the player's own row
		// parsed from mine in the same field layout.
		if (drawMine) {
			int idx = aResNum.length - 3;
			aResNum[idx] = new AngleString(Game.headerFont30, "---", 0, 0, 0);
			aResName[idx] = new AngleString(Game.headerFont30, "---", 0, 0, 0);
			aResPoints[idx] = new AngleString(Game.headerFont30, "---", 0, 0, 0);
			aResDone[idx] = new AngleString(Game.headerFont30, "---", 0, 0, 0);
			idx++;
			String s = mine;
			String inf[] = s.split(",");

			aResNum[idx] = new AngleString(Game.headerFont30, inf[1], 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);
			aResName[idx] = new AngleString(Game.headerFont30, mine_name, 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);
			aResPoints[idx] = new AngleString(Game.headerFont30, inf[3], 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);
			aResDone[idx] = new AngleString(Game.headerFont30, inf[5], 0, 0, 0, 0.1f, 0.9f, 0, 1.0f);

			int rank = Integer.parseInt(inf[1]);
			int rankPrev = Integer.parseInt(inf[2]);

			if (rankPrev < rank)
				rankUp[idx] = -1;
			else if (rankPrev > rank)
				rankUp[idx] = 1;
			aPlace.set(inf[1]);
		}

		aResNum[headIdx] = new AngleString(Game.headerFont30, "#", 0, 0, 0, 0.51f, 0.9f, 1, 1.0f);
		aResName[headIdx] = new AngleString(Game.headerFont30, Game.r.getString(R.string.name), 0, 0, 0, 0.51f, 0.9f,
				1, 1.0f);
		aResPoints[headIdx] = new AngleString(Game.headerFont30, Game.r.getString(R.string.score), 0, 0, 0, 0.51f,
				0.9f, 1, 1.0f);
		aResDone[headIdx] = new AngleString(Game.headerFont30, Game.r.getString(R.string.resolved), 0, 0, 0, 0.51f,
				0.9f, 1, 1.0f);

		// The OK button calls back into itemPressed on this dialog.
		sOk = new SButton(surface, context, "", 0, 1, this);
		addObject(sOk);

	}

	@Override
	public float getWidth() {
		return AngleSurfaceView.roWidth;
	}

	@Override
	public float getHeight() {
		return AngleSurfaceView.roHeight;
	}

	@Override
	public void draw(GL10 gl) {
		if (!isVisible())
			return;
		// width stays 0 until calcSizes has run, so nothing is drawn before the dialog is added.
		if (width == 0)
			return;

		float s = AngleSurfaceView.rScale;

		G.bindTexture(Game.mButtonsTexture, gl, GL10.GL_NEAREST);

		// The half-transparent black sprite covers the whole screen and is then drawn again over
		// the dialog box, which makes the box darker than its surroundings.
		gl.glColor4f(0, 0, 0, 0.5f);
		G.draw(gl, bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		G.draw(gl, bg, x, y, width, height);

		gl.glColor4f(1, 1, 1, 1);
		// Two white one-pixel lines, offset by 2 scaled pixels, separate the header row from the
		// table.
		G.draw(gl, bg, x + 20 * s, y + 105 * s, width - 40 * s, 1);
		G.draw(gl, bg, x + 18 * s, y + 107 * s, width - 36 * s, 1);

		// The star and circle badge sprites are drawn with the source-one blend, and standard
		// alpha blending is restored for the text that follows.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, bStar, x - 30 * s, y - 50 * s, bStar[2] * s, -bStar[3] * s);
		G.draw(gl, bcircle, x + 3 * s, y - 13 * s, bcircle[2] * s, -bcircle[3] * s);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		for (int i = 0; i < rankUp.length; i++) {
			// Rank numbers longer than three characters shift the arrow and the name right by 20,
			// so they don't overlap. The rank numbers below use the same threshold.
			int rpos = aResNum[i].mString.length() > 3 ? 75 : 55;
			if (rankUp[i] == -1)
				G.draw(gl, step_dw, x + rpos * s, y + 127 * s + i * 40 * s, step_dw[2] * s, -step_dw[3]
						* s);
			else if (rankUp[i] == 1)
				G.draw(gl, step_up, x + rpos * s, y + 127 * s + i * 40 * s, step_up[2] * s, -step_up[3]
						* s);
		}

		G.drawString(gl, aTitle, x + width / 2 - aTitle.getWidth() / 2, y + 50 * s);
		G.drawString(gl, aPlace, x + 36 * s - aPlace.getWidth() / 2, y + 25 * s);

		// The header row sits at y+100 and table row i at y+150+i*40, which lines up with the
		// arrows drawn at y+127+i*40.
		for (int i = 0; i < aResNum.length; i++) {
			if (i == headIdx) {
				G.drawString(gl, aResNum[i], x + 50 * s - aResNum[i].getWidth(), y + 100 * s);
				G.drawString(gl, aResName[i], x + 85 * s, y + 100 * s);
				G.drawString(gl, aResPoints[i], x + 400 * s - aResPoints[i].getWidth(), y + 100 * s);
				G.drawString(gl, aResDone[i], x + 490 * s - aResDone[i].getWidth(), y + 100 * s);
			} else {
				if (aResNum[i].mString.length() > 3) {
					G.drawString(gl, aResNum[i], x + 70 * s - aResNum[i].getWidth(), y + 150 * s + i * 40
							* s);
					G.drawString(gl, aResName[i], x + 105 * s, y + 150 * s + i * 40 * s);
				} else {
					G.drawString(gl, aResNum[i], x + 50 * s - aResNum[i].getWidth(), y + 150 * s + i * 40
							* s);
					G.drawString(gl, aResName[i], x + 85 * s, y + 150 * s + i * 40 * s);
				}

				G.drawString(gl, aResPoints[i], x + 400 * s - aResPoints[i].getWidth(), y + 150 * s + i
						* 40
						* s);
				G.drawString(gl, aResDone[i], x + 490 * s - aResDone[i].getWidth(), y + 150 * s + i * 40
						* s);
			}
		}

		doDraw = false;
		super.draw(gl);
	}

	@Override
	public void surfaceChanged() {
		calcSizes();
		super.surfaceChanged();
	}

	@Override
	public void added() {
		setVisible(true);
		calcSizes();
		super.added();
	}

	public void calcSizes() {
		this.width = tw * AngleSurfaceView.rScale;
		this.height = th * AngleSurfaceView.rScale;

		// The row-based height replaces the value from th: for 13 slots it is 100+13*45 = 685
		// pixels before scaling.
		this.height = 100 * AngleSurfaceView.rScale + (aResNum.length * 45) * AngleSurfaceView.rScale;

		x = AngleSurfaceView.roWidth / 2 - width / 2;
		y = AngleSurfaceView.roHeight / 2 - height / 2;

		sOk.mBaseScale = AngleSurfaceView.rScale;
		sOk.x = AngleSurfaceView.roWidth / 2 - sOk.getWidth() / 2;
		// The button is centred on the bottom edge, half inside the box and half below it.
		sOk.y = y + height - sOk.getHeight() / 2;

		aTitle.mScale = AngleSurfaceView.rScale;
		aPlace.mScale = AngleSurfaceView.rScale;
		for (int i = 0; i < aResNum.length; i++) {
			aResNum[i].mScale = AngleSurfaceView.rScale;
			aResName[i].mScale = AngleSurfaceView.rScale;
			aResPoints[i].mScale = AngleSurfaceView.rScale;
			aResDone[i].mScale = AngleSurfaceView.rScale;
		}
	}

	@Override
	public void onDie() {
		setVisible(false);
		super.onDie();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once visible, every touch returns true after the children have seen it, even when no
		// child handled it.
		if (!isVisible())
			return false;

		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void step(float passed) {
		super.step(passed);
	}

	@Override
	public void itemPressed(int id, ScanWordGrid grid) {
		// Closing requires a parent, which is cast to SplashScreen so its rate button can be shown
		// again.
		if (getParent() != null) {
			getParent().removeObject(this);
			((SplashScreen) getParent()).btnRate.setVisible(true);
		}
	}
}
