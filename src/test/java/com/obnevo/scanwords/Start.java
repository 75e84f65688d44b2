package com.obnevo.scanwords;

import org.junit.Test;

/**
 * The start: starts the game-server stand-in on 127.0.0.1 and points DBUtil.mDownloadURL at it,
 * launches Game, runs its frames, prints the screen, then continues the last grid and prints that
 * screen too. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends GameTestBase {
	@Override
	protected boolean online() {
		return true;
	}

	@Override
	protected String serverURL() {
		return startServer();
	}

	@Test
	public void start() {
		// 100 frames give the start and its first server round trip time to finish.
		frames(100);
		System.out.println("=== Splash screen ===\n" + screen());
		// Button 0 is Continue.
		tap(button(find(SplashScreen.class), 0));
		frames(100);
		System.out.println("=== After Continue ===\n" + screen());
	}
}
