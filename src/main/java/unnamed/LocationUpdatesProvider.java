/*
 * Builds a location source that registers network and GPS listeners for continuous updates and
 * makes each listener unregister itself after its first fix, so every listener delivers at most
 * one location. The static factory must run first: it fills the inherited context, location
 * manager, permission flags, listeners and listener-state map that both request methods read. Each
 * request method registers only when the matching permission was granted and that provider is
 * enabled, and then marks its listener as active in the shared state map.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

public final class LocationUpdatesProvider extends BannerProvider {

    /**
     * Permission flags are read once here, so a permission granted after creation is not seen by
     * this instance.
     */
    public static BannerProvider create(Context context) {

        final BannerProvider provider = new LocationUpdatesProvider();

        provider.context = context;
        provider.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        provider.hasCoarsePermission =
                context
                        .checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
        provider.hasFinePermission =
                context
                        .checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
        // Each listener keeps the provider so it can later unregister through the same location
        // manager.
        provider.networkListener = new OneShotNetworkListener(provider);
        provider.gpsListener = new OneShotGpsListener(provider);

        // prepare map for listener states
        provider.listenerStates.put(provider.gpsListener, false);
        provider.listenerStates.put(provider.networkListener, false);

        return provider;
    }

    @Override
    protected final void requestNetworkUpdates() {
        // The network provider needs only coarse permission; if that or the provider is missing,
        // nothing is registered and the listener's state stays false.
        if (hasCoarsePermission && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Zero minimum time and distance ask for every fix the provider produces; the one-shot
            // listener cuts this down to one.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0,
                    .0f,
                    networkListener,
                    Looper.getMainLooper()
            );
            listenerStates.put(networkListener, true);
        }
    }

    @Override
    protected final void requestGpsUpdates() {
        // GPS needs fine permission; otherwise this is skipped and the state stays false.
        if (hasFinePermission && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0,
                    .0f,
                    gpsListener,
                    Looper.getMainLooper()
            );
            listenerStates.put(gpsListener, true);
        }
    }

    final static class OneShotNetworkListener extends NetworkLocationListener {

        public OneShotNetworkListener(BannerProvider provider) {
            super(provider);
        }

        @Override
        public final void onLocationChanged(Location location) {
            super.onLocationChanged(location);
            // The superclass handles the fix before removal, which turns the continuous request
            // into a single delivery.
            provider.locationManager.removeUpdates(this);
        }
    }

    final static class OneShotGpsListener extends GpsLocationListener {

        public OneShotGpsListener(BannerProvider provider) {
            super(provider);
        }

        @Override
        public final void onLocationChanged(Location location) {
            super.onLocationChanged(location);
            provider.locationManager.removeUpdates(this);
        }
    }
}
