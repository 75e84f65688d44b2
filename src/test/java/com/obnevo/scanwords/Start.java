package com.obnevo.scanwords;

import com.obnevo.scanwords.server.GameServer;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * The start: starts the game-server stand-in on 127.0.0.1 and points DBUtil.mDownloadURL at it,
 * launches Game, runs its frames, prints the screen, then continues the last grid and prints that
 * screen too. Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends GameTestBase {
	private GameServer server;

	@Override
	protected boolean online() {
		return true;
	}

	@Override
	protected String serverURL() {
		try {
			server = new GameServer(new File("stubs/server/data.txt"));
			return server.start();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void start() {
		frames(100);
		System.out.println("=== Splash screen ===\n" + screen());
		tap(button(find(SplashScreen.class), 0));
		frames(100);
		System.out.println("=== After Continue ===\n" + screen());
	}
}
