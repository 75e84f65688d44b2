/*
 * Full-screen activity, meant to be subclassed, that shows an OrmmaView for the space id passed in
 * the launching intent, centered inside a ScrollView in a RelativeLayout. A close button that
 * finishes the activity is added at the right edge, either directly through addCloseButton or
 * after a delay through startTimer. On the delayed path the timer thread hands the work back to
 * the handler's thread. The root layout is the state these steps share, so onCreate must run
 * before any of them. Ad listeners are kept here and forwarded to the OrmmaView.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mad.ad.AdStaticView;
import com.mad.view.OrmmaView;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AdActivity extends Activity {
	
	/**
	 * Created in onCreate, and setAdListener and clearAdListener dereference it, so they must not
	 * be called before then.
	 */
	public OrmmaView ormmaView;
	private ImageView closeButton;
	private RelativeLayout rootLayout;
	/**
	 * Intent extra key; its string value is passed to OrmmaView as the space id.
	 */
	private static String SPACE_ID_KEY = "space_id";
	/**
	 * Sizes are in density-independent pixels and are turned into physical pixels in
	 * addCloseButton.
	 */
	private static final float CLOSE_BUTTON_SIZE = 32;
	private static final float CLOSE_BUTTON_MARGIN = 10;
	private AdStaticView.AdListener adListener;

	    @Override
	  public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     // Window features must be requested before setContentView or the platform throws, so this
	     // comes first.
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		 // The intent must carry extras with the space id; with no extras this is null and
		 // building the OrmmaView below fails.
		 Bundle extras = getIntent().getExtras(); 
		 rootLayout = new RelativeLayout(this);
         RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
         rootLayout.setLayoutParams(layoutParams);

         ScrollView scrollView = new ScrollView(this);
         layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
         layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
         scrollView.setLayoutParams(layoutParams);

         ormmaView = new OrmmaView(this, extras.getString(SPACE_ID_KEY), null);
         ormmaView.setLayoutParams(scrollView.getLayoutParams());
         scrollView.addView(ormmaView);

         rootLayout.addView(scrollView);
         setContentView(rootLayout);
	 }
	    
	 private View buildLayout(Bundle extras) {
		rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        rootLayout.setLayoutParams(layoutParams);
            
        ScrollView scrollView = new ScrollView(this);
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        scrollView.setLayoutParams(layoutParams);
            
        ormmaView = new OrmmaView(this, extras.getString(SPACE_ID_KEY), null);
        ormmaView.setLayoutParams(scrollView.getLayoutParams());
        scrollView.addView(ormmaView);

        rootLayout.addView(scrollView);
        return rootLayout;
	}

	/**
	 * Must run on the thread that owns the views, which is why the timer path posts it through a
	 * handler. The button is created only on the first call and finishes the activity when
	 * clicked; later calls only place it again.
	 */
	protected final void addCloseButton() {
		if (closeButton == null) {
			closeButton = new ImageButton(this);
			closeButton.setBackgroundDrawable(new BitmapDrawable(AdUtils.loadBitmap(this, "close.png", true)));
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					finish();
				} } );
		}
		
		// Convert close button size
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: with density 1.5 the size is
        // 32*1.5+0.5 = 48.5, cast to 48, and the margin is 10*1.5+0.5 = 15.5, cast to 15.
        final int adjustedCloseButtonSize = (int) (CLOSE_BUTTON_SIZE * scale + 0.5f);
        final int adjustedCloseButtonMargin = (int) (CLOSE_BUTTON_MARGIN * scale + 0.5f);

        // Prepare position close button
        RelativeLayout.LayoutParams adCloseLayoutParams = 
        		new RelativeLayout.LayoutParams(adjustedCloseButtonSize, adjustedCloseButtonSize);
        	adCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	adCloseLayoutParams.setMargins(adjustedCloseButtonMargin, adjustedCloseButtonMargin, adjustedCloseButtonMargin, adjustedCloseButtonMargin);

        // Add button on layout
        rootLayout.removeView(closeButton);
        rootLayout.addView(closeButton, adCloseLayoutParams);
    }

	/**
	 * The delay is in milliseconds, and a null value fails on unboxing. The Handler binds to the
	 * calling thread's looper, so call this from the UI thread for the button to be added there.
	 * Each call starts its own timer thread.
	 */
	public final void startTimer(Long duration) {
		Timer timer = new Timer("Interstitial timer");
    	Handler handler = new Handler();
    	timer.schedule(new InterstitialTimerTask(handler, timer), duration);
	}

	final class InterstitialTimerTask extends TimerTask {
		private Handler handler;
		
		private Timer timer;
		
		public InterstitialTimerTask(Handler handler, Timer timer) {
			this.handler = handler;
			this.timer = timer;
		}

		/**
		 * The timer runs on its own thread, so the view change is posted back through the handler;
		 * the timer is then cancelled so that its thread ends.
		 */
		@Override
		public final void run() {
			handler.post(new CloseButtonTask());
			timer.cancel();
		}
	}

	/**
	 * Runs on the handler's thread and only adds the close button.
	 */
	final class CloseButtonTask implements Runnable {
		@Override
		public final void run() {
			addCloseButton();
		}
	}
	
	@SuppressWarnings("unused")
	private void removeCloseButton() {
		rootLayout.removeView(closeButton);
	}
	
	@Override
	protected void onDestroy() {
		rootLayout.removeAllViews();
		super.onDestroy();
	}
	

	
	/**
	 * Kept in a field so clearAdListener can tell whether the view has a listener to remove.
	 */
	public void setAdListener(AdStaticView.AdListener listener) {
		this.adListener = listener;
		this.ormmaView.setAdListener(adListener);
	}
	
	public void clearAdListener() {
		// Only a listener set through this activity leads to removal on the view; with none set,
		// nothing happens.
		if (this.adListener != null) {
			this.adListener = null;
			this.ormmaView.removeAdListener();
		}
	}

}
