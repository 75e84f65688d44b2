/*
 * Requests one location fix each from the network and GPS providers through the platform's
 * single-update call, with callbacks on the main looper. The factory fills the inherited fields
 * and sets both listener states to false. Each request method runs only when its permission was
 * granted and its provider is enabled, then marks that listener as active.
 */
package unnamed;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

/**
 * The annotation only silences lint for the GINGERBREAD-level single-update call; it adds no
 * runtime version check.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class SingleUpdateLocationProvider extends BannerProvider {

    public static BannerProvider create(Context context) {

        final BannerProvider provider = new SingleUpdateLocationProvider();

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
        // Plain listeners are enough here because a single-update request ends after one fix.
        provider.networkListener = new NetworkLocationListener(provider);
        provider.gpsListener = new GpsLocationListener(provider);

        // prepare map for listener states
        provider.listenerStates.put(provider.gpsListener, false);
        provider.listenerStates.put(provider.networkListener, false);

        return provider;
    }

    @Override
    protected final void requestNetworkUpdates() {
        if (hasCoarsePermission && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // The system delivers one fix and then drops the request, so no time or distance
            // limits are passed.
            locationManager.requestSingleUpdate(
                    LocationManager.NETWORK_PROVIDER,
                    networkListener,
                    Looper.getMainLooper()
            );
            listenerStates.put(networkListener, true);
        }
    }

    @Override
    protected final void requestGpsUpdates() {
        // GPS requires fine permission and an enabled GPS provider; otherwise nothing is requested
        // and the state stays false.
        if (hasFinePermission && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestSingleUpdate(
                    LocationManager.GPS_PROVIDER,
                    gpsListener,
                    Looper.getMainLooper()
            );
            listenerStates.put(gpsListener, true);
        }
    }
}
