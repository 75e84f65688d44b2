// Stand-in for the game's ad module (banner and full-screen ads). No ad network is built in:
// useAdNetwork stays 0, the banner takes no height, and showing or hiding ads changes nothing.
package com.obnevo.scanwords;

public class AdModule {
	public static int useAdNetwork = 0;

	public static float adHeight() {
		return 0;
	}

	public void showAd() {
	}

	public void hideAd() {
	}

	public void showAdLater(int seconds) {
	}

	public void hideAdLater(int seconds) {
	}
}
