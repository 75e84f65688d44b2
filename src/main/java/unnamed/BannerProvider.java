/*
 * Keeps a last-known location in shared preferences and refreshes it from network and GPS
 * listeners when the stored fix is fifteen minutes old or more. The subclass hooks
 * requestNetworkUpdates and requestGpsUpdates start the listeners. Each listener saves its fix,
 * unregisters itself and sets its listenerStates entry to false. The static updating flag is
 * recomputed from those entries and stays true only while some entry is true. A thirty-second
 * timer unregisters any listener still active.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Geolocation data fetcher
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public abstract class BannerProvider {
	protected static final Long FRESH_THRESHOLD;
	private static Long STALE_THRESHOLD = 1000 * 60 * 15L;;
	private static Long TIMER_DELAY = 1000 * 30L;	
	
	private static final String DATE_KEY = "date";
	private static final String LON_KEY = "lon";
	private static final String LAT_KEY = "lat";
	private static final String PREFS_NAME = "com.mad.ad.location_update";
	/**
	 * Static, so a single in-progress update is shared by every provider instance.
	 */
	private static boolean updating = false;
	private static boolean timerScheduled = false;
	
	protected Date lastFixTime;
	protected LocationManager locationManager;
	protected boolean gpsActive;
	protected boolean networkActive;
	protected HashMap<BaseLocationListener, Boolean> listenerStates;
	protected boolean hasCoarsePermission, hasFinePermission;
	protected GpsLocationListener gpsListener;
	protected NetworkLocationListener networkListener;
	protected Context context;
	
	static {
		// FRESH_THRESHOLD is ten minutes (900000 - 300000 = 600000 ms), five minutes short of the
		// fifteen-minute STALE_THRESHOLD.
		FRESH_THRESHOLD = STALE_THRESHOLD - 1000 * 60 * 5L;
	}
	
	protected BannerProvider() {
		listenerStates = new HashMap<BaseLocationListener, Boolean>();
	}
	
	public final void requestLocationUpdate() {
		if (isUpdating()) { return; }
		// With no stored location, this dummy age is roughly the current epoch time, far above the
		// threshold, so a missing fix counts as stale.
		final Long dummyValue = new Date().getTime() - STALE_THRESHOLD - 1;
		Location last = loadLocation(context);
		boolean fresh = (last != null ? new Date().getTime() - last.getTime()
				: dummyValue) < STALE_THRESHOLD;
		if(fresh){
			return;
		}
		// The flag is set before listeners are requested, and updateActiveState then recomputes
		// it. If no listener entry is true, the flag drops back to false and no timeout is
		// scheduled.
		setUpdating(true);
		requestNetworkUpdates();
		requestGpsUpdates();
		updateActiveState();
		if (isUpdating()) {
			scheduleTimeout();
		}
	}
	
	private synchronized void updateActiveState() {
		boolean isUpdating = false;
		 for (Map.Entry<BaseLocationListener, Boolean> item : listenerStates.entrySet()) {
			isUpdating |= item.getValue();
		}
		setUpdating(isUpdating);
	}
	
	private synchronized void setUpdating(boolean isUpdating) {
		BannerProvider.updating = isUpdating;
	}
	
	private synchronized boolean isUpdating() {
		return BannerProvider.updating;
	}
	
	private boolean isLocationFresh(){
		final Long dummyValue = new Date().getTime() - STALE_THRESHOLD - 1;
		Location last = loadLocation(context);
		return (last != null ? new Date().getTime() - last.getTime()
				: dummyValue) < STALE_THRESHOLD;
	}
		
	protected abstract void requestNetworkUpdates();
	
	protected abstract void requestGpsUpdates();
	
	/**
	 * Only one timer runs at a time; after thirty seconds it unregisters listeners still waiting
	 * for a fix and then cancels itself.
	 */
	private synchronized void scheduleTimeout() {
		if (timerScheduled) {
			return;
		}
		timerScheduled = true;
		Timer t = new Timer("Location timer");
		t.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (isUpdating()) {
					resetListeners();
				}
				timerScheduled = false;
				t.cancel();
			}
		}, TIMER_DELAY);
	}
	
	private void unregisterListener(BaseLocationListener listener) {
		locationManager.removeUpdates(listener);
		listenerStates.put(listener, false);
	}
	
	private void resetListeners() {
		for (BaseLocationListener listener : listenerStates.keySet()) {
			// put returns the previous value, so only listeners that were still active get
			// unregistered.
			if (listenerStates.put(listener, false)) {
				unregisterListener(listener);
				updateActiveState();
			}
		}
	}
	
	public static class NetworkLocationListener extends BaseLocationListener {

		public NetworkLocationListener(BannerProvider provider) {
			super(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			// set fake timestamp
			location.setTime(location.getTime() - FRESH_THRESHOLD);
			// Backdating by ten minutes makes a network fix look older than a GPS fix, so it goes
			// stale after five more minutes. Because saveLocation drops fixes older than the
			// stored one, a network fix taken five minutes after a saved GPS fix is stored as five
			// minutes before it and discarded.
			saveLocation(provider.context, location);
			super.onLocationChanged(location);
			provider.updateActiveState();
		}
		
	}
	
	public static class  GpsLocationListener extends BaseLocationListener {

		public GpsLocationListener(BannerProvider provider) {
			super(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			saveLocation(provider.context, location);
			super.onLocationChanged(location);
			provider.updateActiveState();
		}
		
	}
	
	public static abstract class BaseLocationListener implements LocationListener {

		protected BannerProvider provider;
		
		public BaseLocationListener(BannerProvider provider) {
			this.provider = provider;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// Each listener stops after its first fix and marks its entry false.
			provider.lastFixTime = new Date();
			provider.unregisterListener(this);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		
		@Override
		public void onProviderEnabled(String provider) {
			// requestLocationUpdate returns at once while an update is running or while the stored
			// fix is fresh.
			this.provider.requestLocationUpdate();
		}
		
		@Override
		public void onProviderDisabled(String provider) { }
		
	}
	
	public static Location getLastLocation(Context context) {
		return loadLocation(context);
	}
	
	protected static void saveLocation(Context context, Location location) {
		Location currentSaved = loadLocation(context);
		
		// A fix older than the stored one is ignored; a fix with an equal time overwrites it.
		if (currentSaved != null && currentSaved.getTime() > location.getTime()) {
			return;
		}		

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putLong(DATE_KEY, location.getTime()).putString(LAT_KEY, String.valueOf(location.getLatitude())).
			putString(LON_KEY, String.valueOf(location.getLongitude())).commit();
	}
	
	private static Location loadLocation(Context context) {
		Location ret = null;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String lat = prefs.getString(LAT_KEY, null);
		String lon = prefs.getString(LON_KEY, null);
		Long date = prefs.getLong(DATE_KEY, -1);
		
		// Returns a location only when latitude, longitude and a non-negative time are all stored;
		// the provider name is just a label.
		if (lat != null && lon != null && date >= 0) {
			ret = new Location("madent_provider_dummy");
			ret.setTime(date);
			ret.setLatitude(Double.valueOf(lat));
			ret.setLongitude(Double.valueOf(lon));
		}
		return ret;
	}
}
