/*
 * Global ad settings: a short name string and a startup interstitial switch, both publicly
 * mutable.
 */
package com.obnevo.scanwords.util;

public class AdBanner
{
	public static String SHORT_NAME = "Android_scanwords_opt";
	public static boolean showInterstitialOnStartup = true;
}
