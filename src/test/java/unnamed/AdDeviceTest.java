/*
 * Robolectric tests for device-side parts of the ad code: a stored location fix and the timeout on
 * a later request, the Wi-Fi address text, where the ad cache lives, the interstitial close
 * button, a key that does not match, and banner animations. Each test builds its object directly
 * on the shared Application. Shadows, main-looper idling and short sleeps bring each one to the
 * state it checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.mad.ad.AdStaticView;
import com.mad.ad.Dimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/** Location, cache directory, the close buttons and banner animation. */
@RunWith(RobolectricTestRunner.class)
public class AdDeviceTest {
    /**
     * Robolectric's application, used for system services, permissions, preferences and
     * activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void locationFixIsSavedAndReadBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the 30 s location timeout, shortened for the test
        Field timeout = BannerProvider.class.getDeclaredField("TIMER_DELAY");
        timeout.setAccessible(true);
        timeout.set(null, 100L);

        BannerProvider provider = LocationProviderFactory.getProvider(app);
        provider.requestLocationUpdate();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix so that it is stored before
        // getLastLocation reads it.
        shadowOf(Looper.getMainLooper()).idle();

        Location saved = BannerProvider.getLastLocation(app);
        assertEquals(55.75, saved.getLatitude(), 1e-9);
        assertEquals(37.62, saved.getLongitude(), 1e-9);
        // The fix time is kept as well as the coordinates.
        assertEquals(fix.getTime(), saved.getTime());

        // after the first timeout has passed, a request that gets no fix is given up at its own
        Thread.sleep(300);
        // The 300 ms sleep outlasts the 100 ms timeout. The location_update preferences are
        // cleared before the new request, which then registers exactly one listener.
        app.getSharedPreferences("com.mad.ad.location_update", 0).edit().clear().commit();
        provider.requestLocationUpdate();
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        // Polls up to 100 times at 20 ms, about two seconds, for the timeout to remove that
        // listener.
        for (int i = 0; i < 100 && !shadowOf(manager).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void wifiAddressReadsInOctetOrder() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        DhcpInfo dhcp = new DhcpInfo();
        // Worked value: 192 sits in the low byte, then 168, 1 and 5 toward the high byte, so
        // getIpAddress must print the bytes from low to high.
        dhcp.ipAddress = 5 << 24 | 1 << 16 | 168 << 8 | 192; // the platform's form of 192.168.1.5
        shadowOf(app.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
        assertEquals("192.168.1.5", AdUtils.getIpAddress(app));
    }

    @Test
    public void adCacheDirectoryOnlyOnWritableStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With mounted external storage the directory is external cache/ad/banners, and it exists
        // afterwards.
        File dir = RedirectHandler.createCacheDirectory(app).getAdCacheDirectory("banners");
        assertTrue(dir.isDirectory());
        assertEquals(new File(app.getExternalCacheDir(), "ad/banners"), dir);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage gives no directory.
        assertNull(RedirectHandler.createCacheDirectory(app).getAdCacheDirectory("banners"));
    }

    /** The caller's interstitial. */
    public static class Interstitial extends AdActivity { }

    @Test
    public void interstitialGetsCloseButtonWhenTimeIsUp() throws Exception {
        Intent intent = new Intent(app, Interstitial.class).putExtra("space_id", "space-1");
        Interstitial activity = Robolectric.buildActivity(Interstitial.class, intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Before the timer runs, the root holds only one child.
        assertEquals(1, root.getChildCount());

        // With a zero delay, the loop sleeps and idles the main looper up to 100 times until a
        // second child appears.
        activity.startTimer(0L);
        for (int i = 0; i < 100 && root.getChildCount() == 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The second child has a bitmap background of non-zero width.
        assertTrue(((BitmapDrawable) root.getChildAt(1).getBackground()).getBitmap().getWidth() > 0);
    }

    @Test
    public void unmatchedKeyShowsNoCloseButton() {
        AdStaticView view = new AdStaticView(app);
        view.mInitialDimension = new Dimension(320, 50);
        // The helper gets the view and a zero byte, and the cipher is bound to space-1.
        StringCipher cipher = new StringCipher(new StringCipher.CloseButtonHelper(view, (byte) 0), "space-1");

        // A key is granted, yet a different value is not granted, and the view stays without a
        // close button or children.
        cipher.grantKey("0123456789abcdef0123456789abcdef");

        assertFalse(cipher.isGranted("another"));
        assertFalse(view.mCloseButtonEnabled);
        assertNull(view.mCloseButton);
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void bannerSlidesByItsHeight() {
        BannerAnimator animator = new BannerAnimator(new Dimension(320, 50));
        // Vertical-up with a 500 ms duration keeps its end state because fill-after is on.
        Animation slide = animator.createAnimation(new BannerSettings(500, 30000, BannerSettings.AnimationType.ANIMATION_VERTICAL_UP), 0);
        assertEquals(500, slide.getDuration());
        assertTrue(slide.getFillAfter());
        // initialize and setStartTime(0) come before getTransformation, so the transform read at
        // 500 ms is the final one.
        slide.initialize(320, 50, 320, 50);
        slide.setStartTime(0);
        Transformation end = new Transformation();
        slide.getTransformation(500, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // The final shift is -50 on Y, the height from Dimension(320, 50).
        assertEquals(-50f, values[Matrix.MTRANS_Y], 0.01f);

        BannerSettings toast = new BannerSettings(500, 30000, BannerSettings.AnimationType.ANIMATION_TOAST_UP);
        assertTrue(animator.createAnimation(toast, 0) instanceof AlphaAnimation);
        // Toast-up gives an AlphaAnimation for 0 and null for 1.
        assertNull(animator.createAnimation(toast, 1));
    }
}
