/*
 * Tests the in-grid submenu: menuItem opens it with the Menu key, hides it, calls itemPressed with
 * an id and runs ten frames. A grid id opens that grid and records it as recent. -1 asks before
 * erasing the open grid, and -2 asks before deleting it, refusing built-in grids.
 */
package com.obnevo.scanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.obnevo.R;

import org.junit.Test;

/** The in-grid submenu (Menu key); its items call JustScanwords.itemPressed as SubMenu does. */
public class SubMenuTest extends GameTestBase {
	private void menuItem(int id) {
		key(KeyEvent.KEYCODE_MENU);
		assertNotNull(find(SubMenu.class));
		Game.mScanUI.mSubMenu.hide();
		Game.mScanUI.itemPressed(id, null);
		// Ten frames let the chosen action take effect before the checks.
		frames(10);
	}

	@Test
	public void recentGridOpens() {
		int first = gridOfType(0), other = gridOfType(3);
		open(first);
		menuItem(other);
		assertEquals(other, Game.mScanUI.mField.getScanId());
		assertEquals(other, game.getPreferences(0).getInt("recent", 0));
	}

	@Test
	public void eraseAfterYesClearsTheGrid() {
		int id = gridOfType(0);
		open(id);
		// down is the word in the other direction that starts on the same cell as w, so the erase
		// is checked on a shared cell.
		ScanItem w = scan().mScanWords.get(0), down = null;
		for (ScanItem v : scan().mScanWords)
			if (v.mHorizontal != w.mHorizontal && v.mX == w.mX && v.mY == w.mY)
				down = v;
		for (ScanItem v : new ScanItem[] { w, down })
			for (int i = 0; i < v.mLen; i++)
				fill(v, i, v.mScanLine.word.charAt(i));
		assertTrue(w.checkFinished() && down.checkFinished());
		menuItem(-1);
		assertEquals(Game.r.getString(R.string.sure_erase), dialog());
		answer(true);
		// After yes, the shared start cell is 0 and the stored percent is 0.
		assertEquals(0, scan().mCharMatrix[w.mX][w.mY]);
		assertEquals(0, Game.mDB.getScanWordNoData(id).percent);
		fill(w, 0, w.mScanLine.word.charAt(0)); // an erased crossing takes letters again
		assertEquals(w.mScanLine.word.charAt(0), scan().mCharMatrix[w.mX][w.mY]);
	}

	@Test
	public void deleteIsRefusedForABuiltInGridOnly() {
		int id = gridOfType(0);
		open(id);
		menuItem(-2);
		assertEquals(Game.r.getString(R.string.can_not_delete_embeded), dialog());
		answer(true);
		assertNull(dialog());
		// The refusal leaves the grid open and its data stored.
		assertEquals(id, Game.mScanUI.mField.getScanId());
		assertNotNull(Game.mDB.getScanWord(id).mScanData);

		menuItem(11); // the one grid that is not built in
		menuItem(-2);
		assertEquals(Game.r.getString(R.string.delete_warning), dialog());
		answer(true);
		assertNull(find(ScanWordObject.class));
		assertNotNull(find(SplashScreen.class));
		// Deletion keeps the row but leaves it with zero-length data, and the game returns to the
		// splash.
		assertEquals(0, Game.mDB.getScanWord(11).mScanData.length);
		tap(button(find(SplashScreen.class), 0)); // Continue: the first listed grid, no notice
		frames(10);
		assertNull(dialog());
		assertEquals(Game.mDB.listScanWordIDs()[0], Game.mScanUI.mField.getScanId());
	}
}
