/*
 * Plays the built-in grids the way a user would: Continue and Back, solving a grid of each of the
 * four types to its finish dialog and 100 percent, a keyword grid carrying a null record, letters
 * that stay fixed once correct, the long-press hint and its cooldown, the help key, zoom and
 * scroll kept across leaving, the key strip's glide after a fling, and entering a word by voice.
 */
package com.obnevo.scanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleSurfaceView;
import com.obnevo.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class GridTest extends GameTestBase {
	/**
	 * Back first closes the keyboard, as many times as it takes, and one more Back then leaves the
	 * grid.
	 */
	private void leave() {
		while (Game.mScanUI.mField.keyboardVisible())
			key(KeyEvent.KEYCODE_BACK);
		key(KeyEvent.KEYCODE_BACK);
		frames(5);
	}

	@Test
	public void continueOpensTheLastGridAndBackReturnsToTheSplash() {
		tap(button(find(SplashScreen.class), 0));
		int first = Game.mScanUI.mField.getScanId();
		// On a fresh start Continue opens the first listed grid, shown as 0% done.
		assertEquals(Game.mDB.listScanWordIDs()[0], first);
		assertTrue(screen().contains(Game.r.getString(R.string.scan_ready_for) + " 0%."));
		assertNull(find(SplashScreen.class));
		leave();
		assertNotNull(find(SplashScreen.class));
		assertNull(find(ScanWordObject.class));

		// Any grid other than the first: the keyword grid, unless it is the first one, then a
		// scanword.
		int other = gridOfType(2) == first ? gridOfType(0) : gridOfType(2);
		open(other);
		leave();
		// Continue now reopens the grid opened last, not the first one.
		tap(button(find(SplashScreen.class), 0));
		assertEquals(other, Game.mScanUI.mField.getScanId());
	}

	private void solveType(int type) {
		int id = gridOfType(type);
		open(id);
		// The grid found for the type must really be of that type before it is solved.
		assertEquals(type, scan().mGrid.type.ordinal());
		solve();
		assertNotNull(screen(), dialog());
		// Filling the last cell brings up the finish dialog, whose message starts with the
		// finish_for text.
		assertTrue(dialog(), dialog().startsWith(Game.r.getString(R.string.finish_for)));
		answer(true);
		assertNull(dialog());
		leave();
		// After the yes and leaving, the database records the grid as 100 percent done.
		assertEquals(100, Game.mDB.getScanWordNoData(id).percent);
	}

	@Test
	public void solveScanword() {
		solveType(0);
	}

	@Test
	public void solveAmerican() {
		solveType(1);
	}

	@Test
	public void solveKeyword() {
		solveType(2);
	}

	@Test
	public void solveCrossword() {
		solveType(3);
	}

	@Test
	public void keywordGridSkipsANullRecord() {
		int id = gridOfType(2);
		open(id);
		ScanWordGrid g = Game.mDB.getScanWord(id);
		int words = g.mScanData.length;
		// Arrays.copyOf pads the copy with null, so the grid gets one null record after its real
		// ones.
		g.mScanData = Arrays.copyOf(g.mScanData, words + 1);
		Game.mScanUI.mField.loadScan(g);
		// Loading skips the null record: the word count stays as it was.
		assertEquals(words, scan().mScanWords.size());
		ScanItem w = scan().mScanWords.get(0);
		fill(w, 0, w.mScanLine.word.charAt(0));
		assertEquals(w.mScanLine.word.charAt(0), w.getWord().charAt(0));
	}

	@Test
	public void correctLettersAreFixed() {
		open(gridOfType(0));
		ScanItem w = scan().mScanWords.get(0);
		for (int i = 0; i < w.mLen; i++)
			fill(w, i, w.mScanLine.word.charAt(i));
		assertTrue(w.checkFinished());
		// A letter sure to differ from the answer: 'Б' when the word starts with 'А', otherwise
		// 'А'.
		char wrong = w.mScanLine.word.charAt(0) == 'А' ? 'Б' : 'А';
		fill(w, 0, wrong);
		// Char 1 is the delete key; neither the wrong letter nor the delete may change a word that
		// is already right.
		type((char) 1); // delete
		assertEquals(w.mScanLine.word, w.getWord());
	}

	/**
	 * Keeps the finger down for 5300 ms of wall-clock time, ten frames per pass of the loop, then
	 * lifts it.
	 */
	private void hold(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		long t0 = System.currentTimeMillis();
		while (System.currentTimeMillis() - t0 < 5300)
			frames(10);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(5);
	}

	private void holdCell(ScanItem w) {
		ScanWordObject f = Game.mScanUI.mField;
		float k = f.getScale();
		// Centre of the word's first cell: cells are 64 units wide, so with mShift 10 and mX 2 the
		// x offset is 10 + 128 + 32 = 170, times the scale k.
		hold(f.getScreenX() + (scan().mShift + w.mX * 64 + 32) * k, f.getScreenY() + (scan().mShift + w.mY * 64 + 32) * k);
	}

	@Test
	public void longPressGivesAHintThenCoolsDown() {
		open(gridOfType(0));
		ScanItem w = scan().mScanWords.get(0), v = scan().mScanWords.get(scan().mScanWords.size() - 1);
		holdCell(w);
		// The first long press fills the word and shows no dialog.
		assertTrue(w.checkFinished());
		assertNull(dialog());
		holdCell(v);
		assertFalse(v.checkFinished());
		// A second press during the cooldown gives no letters and shows the cooldown message with
		// 5.
		assertEquals(String.format(Game.r.getString(R.string.help_cooldown), 5), dialog());
	}

	@Test
	public void helpKeyShowsTheRules() {
		open(gridOfType(0));
		ScanItem w = scan().mScanWords.get(0);
		tapCell(w.mX, w.mY);
		// Typing '?' in a scanword opens the rules instead of entering a letter.
		type('?');
		assertEquals(Game.r.getString(R.string.help_scanwords), dialog());
	}

	/**
	 * Drags from (200, 300) in ten equal moves one frame apart, then runs 100 frames for the
	 * motion to settle.
	 */
	private void drag(float dx, float dy) {
		touch(MotionEvent.ACTION_DOWN, 200, 300);
		for (int i = 1; i <= 10; i++) {
			frames(1);
			touch(MotionEvent.ACTION_MOVE, 200 + dx * i / 10, 300 + dy * i / 10);
		}
		touch(MotionEvent.ACTION_UP, 200 + dx, 300 + dy);
		frames(100);
	}

	@Test
	public void zoomAndScrollAreKeptAfterLeaving() {
		open(gridOfType(0));
		ScanWordObject f = Game.mScanUI.mField;
		float scale = f.getScale();
		key(KeyEvent.KEYCODE_VOLUME_UP);
		// Volume up zooms by a factor of 1.21, checked within 0.01.
		assertEquals(scale * 1.21f, f.getScale(), 0.01f);
		float x = f.getScreenX(), y = f.getScreenY();
		drag(-50, -50);
		assertNotEquals(x, f.getScreenX(), 1f);
		drag(0, 600); // a grid shorter than the view stops at its centred place, as across
		// Centred place: (view height - grid height × scale) / 2; a view of 800 with a grid of 726
		// scaled units gives 37.
		assertEquals((game.mGLSurfaceView.getHeight() - scan().h * f.getScale()) / 2, f.getScreenY(), 1f);
		scale = f.getScale();
		x = f.getScreenX();
		y = f.getScreenY();
		leave();
		tap(button(find(SplashScreen.class), 0));
		frames(20);
		// After leaving and continuing, scale and position come back within the tolerances.
		assertEquals(scale, f.getScale(), 0.001f);
		assertEquals(x, f.getScreenX(), 1f);
		assertEquals(y, f.getScreenY(), 1f);
	}

	@Test
	public void keyStripGlidesAfterAFling() {
		open(gridOfType(2));
		// Swipes the keyword panel from x 400 to 200 with only one frame between down and up, a
		// fast fling.
		float y = find(CrossKeywordPanel.class).getHeight() / 2;
		touch(MotionEvent.ACTION_DOWN, 400, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, 200, y);
		Game.mScanUI.step(AngleSurfaceView.FRAME_MS / 1000f); // a frame's step; the glide must ask to be drawn
		assertTrue(Game.mScanUI.hasDraw());
	}

	@Test
	public void voiceResultIsEntered() {
		// Voice on, the on-screen keyboard off; pause and resume make onResume reload these
		// settings.
		settings().edit().putBoolean("USE_VOICE", true).putBoolean("USE_KEYBOARD", false).putString("KEYBOARD_TYPE", "2").commit();
		controller.pause().resume();
		open(gridOfType(0));
		ScanItem w = scan().mScanWords.get(0);
		tapCell(w.mX, w.mY);
		ScanItem selected = scan().mSelectedWord;
		// Button 1 of the field starts the speech request.
		tap(button(Game.mScanUI.mField, 1));
		Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("шум", selected.mScanLine.word.toLowerCase())));
		shadowOf(game).receiveResult(request, Activity.RESULT_OK, result);
		frames(5);
		assertTrue(selected.checkFinished());
	}
}
