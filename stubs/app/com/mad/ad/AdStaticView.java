// Stand-in for the ad library's missing com.mad.ad.AdStaticView: the banner view group that
// StringCipher.CloseButtonHelper adds the close button to; only the members its callers use.
package com.mad.ad;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import unnamed.AdUtils;

public class AdStaticView extends FrameLayout {

	/** Listener for the ad's events (AdActivity hands it to OrmmaView). */
	public interface AdListener { }

	public Dimension mInitialDimension;
	public boolean mCloseButtonEnabled;
	public View mCloseButton;

	public AdStaticView(Context context) {
		super(context);
	}

	/** The bundled close.png (looked up by density, as AdActivity does); clicking hides the view. */
	public static View createCloseButton(final AdStaticView view) {
		ImageButton button = new ImageButton(view.getContext());
		button.setBackgroundDrawable(new BitmapDrawable(AdUtils.loadBitmap(view.getContext(), "close.png", true)));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				view.setVisibility(GONE);
			}
		});
		return button;
	}

	/** 32 dp square in the top right corner. */
	public static ViewGroup.LayoutParams createCloseButtonLayoutParams(AdStaticView view) {
		int size = (int) (32 * view.getResources().getDisplayMetrics().density + 0.5f);
		return new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
	}
}
