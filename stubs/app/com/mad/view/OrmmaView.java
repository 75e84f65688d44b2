// Stand-in for the ad library's missing com.mad.view.OrmmaView (the rich-media banner view):
// only the members AdActivity and RedirectHandler use. Opening and playing hand the URL to the
// system as an ACTION_VIEW intent.
package com.mad.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.mad.ad.AdStaticView;

import unnamed.BannerContent;

public class OrmmaView extends View {

	/** The banner's click settings (RedirectHandler.handleSpecialAction reads them). */
	public static class AdProperties {
		public String adFormat;
		public String clickAction;
		public Boolean openExternal;

		public String getAdFormat() { return adFormat; }
		public String getClickAction() { return clickAction; }
		public Boolean getOpenExternal() { return openExternal; }
	}

	public final AdProperties adProperties = new AdProperties();
	/** The banner shown; its bug report address receives ErrorReporter's reports. */
	public BannerContent adConfig;
	public boolean doNotTrack;
	private AdStaticView.AdListener adListener;

	/** The third argument is passed as null by every caller and is not used. */
	public OrmmaView(Context context, String spaceId, Object unused) {
		super(context);
	}

	public void setAdListener(AdStaticView.AdListener listener) { adListener = listener; }

	public void removeAdListener() { adListener = null; }

	public boolean isDoNotTrack() { return doNotTrack; }

	public void openUrlWithMode(String url, boolean a, boolean b, boolean c, boolean full) { view(url, null); }

	public void openUrl(String url, boolean a, boolean b, boolean c) { view(url, null); }

	public void playAudio(String url, boolean a, boolean b, boolean c, boolean d, String mode, String exit) {
		view(url, "audio/*");
	}

	public void playVideo(String url, boolean a, boolean b, boolean c, boolean d, Object unused, String mode, String exit) {
		view(url, "video/*");
	}

	private void view(String url, String type) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type);
		getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
