/*
 * Exercises the catalog through GameTestBase, tapping, dragging and pressing keys on the offline
 * built-in data that each test starts fresh with. It covers stepping through folders, opening a
 * grid and backing out level by level, hiding a folder and restoring it from the settings screen,
 * deleting every grid of a folder through the native yes/no dialog, a catalog whose folders are
 * all hidden, and the folder slider scrolling on a small half-scale screen.
 */
package com.obnevo.scanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.obnevo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class CatalogTest extends GameTestBase {
	/**
	 * Button 3 on the splash opens the catalog; the screen dump is the failure message, and at
	 * least one folder must be listed.
	 */
	private Catalog openCatalog() {
		tap(button(find(SplashScreen.class), 3));
		frames(5);
		Catalog c = find(Catalog.class);
		assertNotNull(screen(), c);
		assertFalse(c.mFolders.isEmpty());
		return c;
	}

	/** A quick tap on the middle card opens its grid list. */
	private void openFolder(Catalog c) {
		tap(AngleSurfaceView.roWidth / 2f, AngleSurfaceView.roHeight / 2f);
		assertTrue(c.DETAIL_VIEW);
	}

	@Test
	public void browseFoldersOpenAGridAndComeBack() {
		Catalog c = openCatalog();
		Catalog.DFolder first = c.mCurrentFolder;
		// At either end of the list only one arrow is visible, and button returns null for a
		// hidden one.
		SButton side = button(c, 1) != null ? button(c, 1) : button(c, 0); // right or left
		tap(side);
		assertNotEquals(first, c.mCurrentFolder);
		openFolder(c);
		Catalog.DGrid g = c.mGrids.get(0);
		// The grid list must match the database query of up to 1000 grids of the folder, in
		// ascending id order.
		assertEquals(Game.mDB.getScanWords(1000, c.mCurrentFolder.f.id, "id", "asc").size(), c.mGrids.size());
		float r = AngleSurfaceView.rScale;
		// Aims at the first grid icon, using the layout offsets 100 and 50 scaled by rScale and
		// half of the icon's width and height.
		tap(100 * r + c.grid_icon[2] * r / 2, 50 * r - c.grid_icon[3] * r / 2);
		frames(10);
		assertEquals(g.g.mID, Game.mScanUI.mField.getScanId());
		assertNull(find(Catalog.class));
		// Back from an open grid returns to the catalog, not to the splash.
		key(KeyEvent.KEYCODE_BACK);
		frames(5);
		assertNotNull(find(Catalog.class));
		assertNull(find(ScanWordObject.class));
		key(KeyEvent.KEYCODE_BACK); // grid list, then folders, then the splash
		key(KeyEvent.KEYCODE_BACK);
		frames(5);
		assertNotNull(find(SplashScreen.class));
	}

	@Test
	public void folderHiddenThenShownAgainFromSettings() {
		Catalog c = openCatalog();
		int fid = c.mCurrentFolder.f.id;
		// Button 7 hides the current folder; the GL dialog confirms it and the folder drops out of
		// the list.
		tap(button(c, 7));
		assertEquals(Game.r.getString(R.string.just_hide_folder), dialog());
		for (Catalog.DFolder f : c.mFolders)
			assertNotEquals(fid, f.f.id);

		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CatalogListPreference p = (CatalogListPreference) s.findPreference("HIDDEN_SETS");
		assertTrue(p.isEnabled());
		// The settings list labels each hidden folder as the "set" string followed by its id.
		assertEquals(Game.r.getString(R.string.set) + fid, p.getEntries()[0]);
		p.setValue("" + fid);
		// Closing with OK after picking the folder unhides it; with no hidden folder left the
		// preference is disabled.
		p.onDialogClosed(true);
		assertFalse(p.isEnabled());

		startGame(); // the catalog lists folders anew on the next start
		c = openCatalog();
		boolean shown = false;
		for (Catalog.DFolder f : c.mFolders)
			shown |= f.f.id == fid;
		assertTrue(shown);
	}

	@Test
	public void deleteAllGridsOfAFolderAfterYes() {
		Catalog c = openCatalog();
		int fid = c.mCurrentFolder.f.id;
		openFolder(c);
		// Button 8 in the detail view asks through the native dialog; after yes the grids stay
		// listed but their data is empty.
		tap(button(c, 8));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		frames(5);
		assertFalse(c.DETAIL_VIEW);
		for (ScanWordGrid g : Game.mDB.getScanWords(1000, fid, "id", "asc"))
			assertEquals(0, Game.mDB.getScanWord(g.mID).mScanData.length);
	}

	@Test
	public void catalogWithEveryFolderHiddenStaysOnItsEmptyFolderView() {
		for (ScanFolder f : Game.mDB.getScanFoldersReverse(-1)) // hidden by the user before
			game.getPreferences(0).edit().putBoolean("hide_" + f.id, true).commit();
		tap(button(find(SplashScreen.class), 3));
		Catalog c = find(Catalog.class);
		assertTrue(c.mFolders.isEmpty());
		tap(AngleSurfaceView.roWidth / 2f, AngleSurfaceView.roHeight / 2f); // the double tap that opens a card
		assertFalse(c.DETAIL_VIEW);
		// Vertical middle of the slider strip, where the drag runs.
		float y = c.mSlider.y + c.mSlider.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, 100, y); // a drag along the folder slider
		touch(MotionEvent.ACTION_MOVE, 200, y);
		touch(MotionEvent.ACTION_UP, 200, y);
		frames(5);
		assertNotNull(find(Catalog.class));
	}

	@Test
	@Config(qualifiers = "ru-rRU-w300dp-h512dp-port-mdpi")
	public void sliderDraggedPastItsTenSlotsScrollsOnOnAHalfScaleScreen() {
		// Ten more folders, so the slider has more entries than its ten visible slots.
		for (int id = 100; id < 110; id++)
			Game.mDB.insertFolder(id, -1, "Выпуск " + id, "", 1);
		Catalog c = openCatalog();
		Slider s = c.mSlider;
		float y = s.y + s.getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, 100, y); // picks the third slot
		touch(MotionEvent.ACTION_MOVE, 290, y); // right of the ten slots (272 px at scale 0.5)
		// Frames run while the finger is held past the slots, giving the strip time to scroll.
		frames(10);
		touch(MotionEvent.ACTION_UP, 290, y);
		// the strip scrolled on, the picked folder moving with it, instead of picking the slot under the finger
		assertTrue(s.mScroll > 0);
		// The third slot was picked, so the chosen folder's index stays scroll + 2; after a scroll
		// of 3, for example, it is folder 5.
		assertEquals(s.mScroll + 2, c.mFolders.indexOf(c.mCurrentFolder));
	}
}
