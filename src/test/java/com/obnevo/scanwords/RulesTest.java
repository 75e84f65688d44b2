/*
 * Tests game rules and error paths through the GameTestBase helpers: each test opens a grid or the
 * splash, drives it with taps, keys and settings, and then checks the screen, the stored grid rows
 * or DBUtil results. Several tests change preferences or database rows and then call startGame or
 * pause and resume, so the game reads the new values before the assertions that follow.
 */
package com.obnevo.scanwords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Rules and error paths the offline jobs rest on. */
public class RulesTest extends GameTestBase {
	@Test
	public void hardwareLatinKeysTypeRussianLetters() {
		open(gridOfType(0));
		ScanItem w = scan().mScanWords.get(0);
		// Tapping the start cell of the first word selects it, and s keeps that selected item for
		// the key checks.
		tapCell(w.mX, w.mY);
		ScanItem s = scan().mSelectedWord;
		// On the default layout F types А and ';' types Ю. Only the first two letters are compared
		// because the rest of the word is untouched.
		key(KeyEvent.KEYCODE_F);
		key(KeyEvent.KEYCODE_SEMICOLON);
		assertEquals("АЮ", s.getWord().substring(0, 2));

		// the other layout puts Ж on ';'; with double letters a second O on the same cell gives Х
		settings().edit().putString("DEBUG_HARDKEY_LAYOUT", "1").putBoolean("DEBUG_HARDKEY_DOUBLELETTER", true)
				.putBoolean("SCAN_JUMP_OVER_LETTER", false).commit();
		// Pause and resume so the changed hard-key settings are in force before typing.
		controller.pause().resume();
		// The cursor moves back to the first cell, since the earlier keys advanced it.
		s.pointCursor(0);
		key(KeyEvent.KEYCODE_SEMICOLON);
		key(KeyEvent.KEYCODE_O);
		key(KeyEvent.KEYCODE_O); // the cursor stays on the last cell
		key(KeyEvent.KEYCODE_O);
		// Traced: ';' puts Ж in cell 0 and the first O puts Щ in cell 1. The second O puts Щ in
		// cell 2, and the third O on that same last cell turns it into Х.
		assertEquals("ЖЩХ", s.getWord());
	}

	@Test
	public void clueFieldsAndRussianLetterCount() {
		open(gridOfType(2)); // words of 3 and 5 letters
		for (ScanItem w : scan().mScanWords)
			assertTrue(w.getDescrText(), w.getDescrText().endsWith("\n( " + w.mLen + (w.mLen < 5 ? " буквы. )" : " букв. )")));
		ScanItem w = scan().mScanWords.get(0);
		// Takes an encrypted clue of semicolon-separated fields. The next check expects the
		// hyphen-ended field joined to the following one and capitalized, and the long field cut
		// short with "...".
		assertTrue(w.setWordData(w.mScanLine.word, DBUtil.encrypt("пере-;ход;;;;длинное поле")));
		assertTrue(w.getDescrText().startsWith("Переход    длинноеп... \n("));
		// Text that is not encrypted is refused.
		assertFalse(w.setWordData(w.mScanLine.word, "not a clue"));
	}

	@Test
	public void timeStringAndCipher() {
		// Zero prints as an empty string. Once a larger unit appears, the smaller units print even
		// when they are zero, so one hour gives 1ч 0м 0с.
		assertEquals("", DBUtil.getTimeString(0));
		assertEquals("5с", DBUtil.getTimeString(5000));
		assertEquals("1ч 0м 0с", DBUtil.getTimeString(3600000));
		// Worked value: ((2*24+3)*60+4)*60000 ms is 2 days 3 hours 4 minutes, and the added 5000
		// ms gives the 5 seconds.
		assertEquals("2д 3ч 4м 5с", DBUtil.getTimeString(((2 * 24 + 3) * 60 + 4) * 60000L + 5000));
		String clue = "Домашний мурлыка;кот";
		// The same key decrypts what it encrypted, both for the device key and for the old fixed
		// id.
		assertEquals(clue, DBUtil.decrypt(DBUtil.encrypt(clue, DBUtil.androidKey()), DBUtil.androidKey()));
		assertEquals(clue, DBUtil.decrypt(DBUtil.encrypt(clue, Game.OLD_ANDROID_ID), Game.OLD_ANDROID_ID));
		// Text from the one-argument encrypt gives null under the device key, not garbled text.
		assertNull(DBUtil.decrypt(DBUtil.encrypt(clue), DBUtil.androidKey()));
		assertNull(DBUtil.decrypt(null));
	}

	/**
	 * Taps splash button 3, runs five frames, and reports whether the Catalog lists a folder with
	 * this id.
	 */
	private boolean catalogLists(int folder) {
		tap(button(find(SplashScreen.class), 3));
		frames(5);
		for (Catalog.DFolder f : find(Catalog.class).mFolders)
			if (f.f.id == folder)
				return true;
		return false;
	}

	@Test
	public void completedFolderIsListedOnlyWhenSetToShow() {
		int folder = Game.mDB.getScanWordNoData(gridOfType(2)).mFolderId;
		assertTrue(catalogLists(folder));
		// Every grid in the folder of a type-2 grid is stored as 100 percent done. The listing is
		// capped at 1000 rows.
		for (ScanWordGrid l : Game.mDB.getScanWords(1000, folder, "id", "asc")) {
			ScanWordGrid g = Game.mDB.getScanWord(l.mID);
			g.percent = 100;
			Game.mDB.update(g);
		}
		// After a restart the completed folder stays hidden until SHOW_COMPLETE_SETS is true.
		startGame();
		assertFalse(catalogLists(folder));
		settings().edit().putBoolean("SHOW_COMPLETE_SETS", true).commit();
		startGame();
		assertTrue(catalogLists(folder));
	}

	@Test
	public void gridWithAPictureOverItsEdgeOpens() {
		int id = gridOfType(0);
		// Changes the picture fields of the lowest-id row of this grid. Opening it must still show
		// no dialog and load the grid.
		Game.mDB.myDB.execSQL("update sdata set ix = 3, iy = 0, ic = 2, ir = 1, iname = 'p.png'"
				+ " where id = (select min(id) from sdata where c_id = ?)", new Object[] { id });
		open(id);
		assertNull(dialog());
		assertEquals(id, scan().mGrid.mID);
	}

	@Test
	public void startImportKeepsZipEntriesInsideAndSkipsACutBin() throws Exception {
		// Grid ids before the import, so the check below can show that the bad archive adds none.
		int[] ids = Game.mDB.listScanWordIDs();
		String bin = DBUtil.mRootPath + File.separator + DBUtil.mBinPath;
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(bin + "a.zip"));
		// The entry name climbs out of the bin folder, and the import must not create that file.
		z.putNextEntry(new ZipEntry("../escaped.bin"));
		z.write(1);
		z.putNextEntry(new ZipEntry("cut.bin")); // header of a grid with 3 words, then cut in the first word
		DataOutputStream d = new DataOutputStream(z);
		// Each int is byte-reversed, so DataOutputStream writes it little-endian.
		d.writeInt(Integer.reverseBytes(500));
		d.writeShort(0x0505);
		for (int v : new int[] { 3, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF })
			d.writeInt(Integer.reverseBytes(v));
		d.write("Имя\nАвтор\nПуть\n|\0\0".getBytes("windows-1251"));
		z.close();
		// Restarting runs the import of a.zip.
		startGame();
		assertFalse(new File(bin + "../escaped.bin").exists());
		assertArrayEquals(ids, Game.mDB.listScanWordIDs());

		ScanWordGrid g = Game.mDB.getScanWord(ids[0]); // what is stored afterwards is kept
		g.percent = 50;
		Game.mDB.update(g);
		// A second start keeps the 50 percent saved in between.
		startGame();
		assertEquals(50, Game.mDB.getScanWordNoData(ids[0]).percent);
	}
}
