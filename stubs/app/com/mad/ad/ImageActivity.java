// Stand-in for the ad library's missing com.mad.ad.ImageActivity: shows the image at the URL
// that RedirectHandler passes in the "url_to_load" extra.
package com.mad.ad;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ImageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView view = new WebView(this);
		setContentView(view);
		view.loadUrl(getIntent().getStringExtra("url_to_load"));
	}
}
