/*
 * Tests the splash screen through GameTestBase. It starts with buttons 0 to 3 and a non-empty grid
 * list, the exit button and Back finish the activity, and button 4 shows About in place of the
 * buttons until Back. A settings change made in SettingsActivity is applied when the game resumes.
 */
package com.obnevo.scanwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends GameTestBase {
	@Test
	public void startsToTheSplashWithItsButtons() {
		SplashScreen splash = find(SplashScreen.class);
		assertNotNull(screen(), splash);
		assertNotNull(Game.mSplashTexture);
		for (int id : new int[] { 0, 1, 2, 3 })
			assertNotNull("button " + id, button(splash, id));
		assertTrue(Game.mDB.listScanWordIDs().length > 0);
	}

	@Test
	public void exitButtonAndBackFinish() {
		// Button 2 sets should_exit and finishes the activity, so the game has to be started again
		// before Back can be checked.
		tap(button(find(SplashScreen.class), 2));
		assertTrue(Game.should_exit);
		assertTrue(game.isFinishing());

		startGame();
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(game.isFinishing());
	}

	@Test
	public void aboutOpensAndBackClosesIt() {
		SplashScreen splash = find(SplashScreen.class);
		Game.mDB.insertMessage(1, "Сообщение", 0, 0, ""); // a stored message stays unopened
		tap(button(splash, 4));
		assertNotNull(find(About.class));
		// About opens with no dialog, so the stored message does not pop up.
		assertNull(dialog());
		// While About is shown the splash buttons are gone, and Back brings them back without
		// finishing.
		assertNull(button(splash, 0));
		key(KeyEvent.KEYCODE_BACK);
		assertNull(find(About.class));
		assertNotNull(button(splash, 0));
		assertFalse(game.isFinishing());
	}

	@Test
	public void settingsChangedAreAppliedOnReturn() {
		assertEquals(0, Settings.KEYBOARD_TYPE);
		tap(button(find(SplashScreen.class), 1));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(Game.mSettingsRun);
		// Pausing before SettingsActivity is built and resuming after the value is set matches a
		// return from settings. The resume applies KEYBOARD_TYPE and clears mSettingsRun.
		controller.pause();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((ListPreference) s.findPreference("KEYBOARD_TYPE")).setValue("1");
		controller.resume();
		assertEquals(1, Settings.KEYBOARD_TYPE);
		assertFalse(Game.mSettingsRun);
	}
}
