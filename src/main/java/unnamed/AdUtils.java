/*
 * Collects device, network and display details and turns identifiers into lowercase hex digests.
 * Getters that need a permission check it first and return null when it is missing. The hashing
 * variants pass that null through, and also return null when hashing throws. sha1Hex and md5Hex
 * share toHex, and buildUuid joins its parts, SHA-1 hashes them and reshapes the digest with
 * formatUuid into a UUID-shaped string. Bitmaps and assets are read straight out of the archive
 * that holds this class, which is located through its class loader.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.mad.ad.Dimension;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class AdUtils {
	/**
	 * Preferences file and key under which a user agent string is stored; this class only reads
	 * them, in getUserAgent and readUserAgentPref.
	 */
	private static final String USER_AGENT_PREFS = "MadOrmmaViewUserAgent";
	private static final String USER_AGENT_KEY = "MadUA";
	
	/**
	 * Density bucket names returned by getDensityName, which loadBitmap then uses as the folder
	 * prefix of a resource path.
	 */
	private static final String DENSITY_LDPI = "ldpi";
	private static final String DENSITY_MDPI = "mdpi";
	private static final String DENSITY_HDPI = "hdpi";
	private static final String DENSITY_XHDPI = "xhdpi";
	
	/**
	 * Logical density of the default display, where 1.0 is the 160 dpi baseline and 1.5
	 * corresponds to 240 dpi.
	 */
	public static float getDensity(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.density;
	}
	
	// Checks whether the build fingerprint contains "generic".
    @SuppressWarnings("unused")
    private static boolean isEmulator() {
        return android.os.Build.FINGERPRINT.contains("generic");
    }
	
	/**
	 * Maps the density to the lowest bucket whose bound it does not exceed, and treats values
	 * within 0.01 of a bound as equal. So 0.75 gives ldpi, 1.005 gives mdpi and 1.33 gives hdpi,
	 * while 2.0 or anything above about 1.51 gives xhdpi.
	 */
	public static String getDensityName(Context context) {
		// The initial value is always replaced by one of the branches below.
		String density = "xhdpi";
		float fdensity = getDensity(context);
		if (approxEquals(fdensity, 0.75f) || fdensity < 0.75f) {
			density = DENSITY_LDPI;
		} else if (approxEquals(fdensity, 1.0f) || fdensity < 1.0f) {
			density = DENSITY_MDPI;
		} else if (approxEquals(fdensity, 1.5f) || fdensity < 1.5f) {
			density = DENSITY_HDPI;
		} else {
			density = DENSITY_XHDPI;
		}
		
		return density;
	}
	
	/**
	 * compares two float with precision == 0.01 => fin1 == fin2 if abs(fin1 - fin2) < 0.01
	 */
	private static boolean approxEquals(float fin1, float fin2) {
		return Math.abs(fin1 - fin2) < 0.01; 
	}
	
	/**
	 * MD5 hex of the Wi-Fi MAC, or null when the MAC is unavailable; md5Hex also returns null if
	 * MD5 is missing.
	 */
	public static String getHashedMacAddress(Context context){
		String md5 = null;
		String mac = getMacAddress(context);
		if(mac != null){
			md5 = md5Hex(mac);
		}
		return md5;
	}
	
	/**
	 * SHA-1 hex of the raw MAC; any hashing exception is turned into null.
	 */
	public static String getSha1MacAddress(Context context){
		String sha1 = null;
		String mac = getMacAddress(context);
		if(mac != null){
			try{
				sha1 = sha1Hex(mac);
			}
			catch (Exception e) {
				sha1 = null;
			}
		}
		return sha1;
	}
	
	/**
	 * Hashes twice: SHA-1 is taken over the 32-character MD5 hex string from getHashedMacAddress,
	 * not over the MAC itself.
	 */
	public static String getSha1HashedMac(Context context){
		String sha1 = null;
		String hashedMac = getHashedMacAddress(context);
		if(hashedMac != null){
			try{
				sha1 = sha1Hex(hashedMac);
			}
			catch (NoSuchAlgorithmException e) {}
			catch (UnsupportedEncodingException e) {}
		}
		return sha1;
	}
	
	/**
	 * Returns null without ACCESS_WIFI_STATE; otherwise returns the MAC reported by the current
	 * Wi-Fi connection info.
	 */
	private static String getMacAddress(Context context) {
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wifiManager.getConnectionInfo();
		return wi.getMacAddress();
	}

	/**
	 * Returns null without READ_PHONE_STATE, and getSha1DeviceId and getMd5DeviceId pass that null
	 * through.
	 */
	public static String getDeviceId(Context context) {
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getDeviceId();
	}
	
	public static String getSha1DeviceId(Context context){
		String sha = null;
		String deviceId = getDeviceId(context);
		if(deviceId != null){
			try{
				sha = sha1Hex(deviceId);
			}
			catch (Exception e) {
				sha = null;
			}
		}
		return sha;
	}
	
	/**
	 * Follows the same pattern as getSha1DeviceId but with MD5; a missing permission and a hashing
	 * failure both give null.
	 */
	public static String getMd5DeviceId(Context context){
		String md5 = null;
		String deviceId = getDeviceId(context);
		if(deviceId != null){
			try{
				md5 = md5Hex(deviceId);
			}
			catch (Exception e) {
				md5 = null;
			}
		}
		return md5;
	}
	
	/**
	 * Fills exactly ten slots joined by "::", so the hashed string always has nine separators and
	 * a null or absent part leaves its slot empty. For ("a", "b") the string is "a::b" followed by
	 * eight more "::". More than ten parts throw ArrayIndexOutOfBoundsException, and a hashing
	 * failure returns null.
	 */
	public static String buildUuid(String... parts){
		if(parts.length > 10){
			throw new ArrayIndexOutOfBoundsException();
		}
		StringBuilder builder = new StringBuilder();
		String uuid = null;
		for(int i = 0; i < 10; i++){
			if(i < parts.length){
				if(parts[i] != null){
					// The last slot gets no trailing separator, so a tenth part ends the string.
					if(i != 9){
						builder.append(parts[i]).append("::");
					}
					else{
						builder.append(parts[i]);
					}
				}
				else if(i != 9){
					builder.append("::");
				}
			}
			else if(i != 9){
				builder.append("::");
			}
		}
		try {
			// The 40-character SHA-1 hex is longer than the 30 characters formatUuid needs.
			String sha1 = sha1Hex(builder.toString());
			uuid = formatUuid(sha1);
		}
		catch (NoSuchAlgorithmException e) {}
		catch (UnsupportedEncodingException e) {}
		return uuid;
	}
	
	/**
	 * Returns "MANUFACTURER,BRAND", the brand alone when the manufacturer is null, or null when
	 * both are null.
	 */
	public static String getDeviceModel(){
		String model = null;
		if(android.os.Build.MANUFACTURER != null){
			model = Build.MANUFACTURER;
			if(Build.BRAND != null){
				model = model + "," + Build.BRAND;
			}
		}
		else{
			if(android.os.Build.BRAND != null){
				model = Build.BRAND;
			}
		}
		return model;
	}
	
	/**
	 * Reshapes a hex string of at least 30 characters into the 8-4-4-4-12 layout. It takes
	 * characters 0-7, then 8-11, then a fixed "4" plus 12-14, then a variant digit plus 15-17,
	 * then 18-29. Shorter input gives null.
	 */
	private static String formatUuid(String uid){
		String uuid = null;
		if(uid.length() < 30){
			uuid = null;
		}
		else{
			String timeLow = uid.substring(0, 8);
			String timeMid = uid.substring(8, 12);
			String timeHiAndVersion = "4" + uid.substring(12, 15);
			String clockSeq = "";
			String lastSymbol = uid.substring(uid.length() - 1);
			// The last input digit picks the variant digit from 8, 9, a or b, so its top two bits
			// read 10 as the standard UUID variant requires; for example, a last digit "e" gives
			// "b". Any other character leaves the group three digits long, but toHex only emits
			// 0-9 and a-f.
			if(lastSymbol.equals("0") || lastSymbol.equals("1") ||
					lastSymbol.equals("2") || lastSymbol.equals("3")){
				clockSeq = "8";
			}
			else if(lastSymbol.equals("4") || lastSymbol.equals("5") ||
					lastSymbol.equals("6") || lastSymbol.equals("7")){
				clockSeq = "9";
			}
			else if(lastSymbol.equals("8") || lastSymbol.equals("9") ||
					lastSymbol.equals("a") || lastSymbol.equals("b")){
				clockSeq = "a";
			}
			else if(lastSymbol.equals("c") || lastSymbol.equals("d") ||
					lastSymbol.equals("e") || lastSymbol.equals("f")){
				clockSeq = "b";
			}
			clockSeq = clockSeq + uid.substring(15, 18);
			String node = uid.substring(18, 30);
			uuid = timeLow + "-" + timeMid + "-" + timeHiAndVersion + "-" + clockSeq + "-" + node;
		}
		return uuid;
	}
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first, so the result is twice the
	 * array length. For example, 0x3f gives "3f", and the byte -1 gives "ff" because the & 0x0f
	 * mask drops the sign-extended bits.
	 */
	private static String toHex(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            for (int j = 0; j < 2; j++) {
                // high nibble first, then low nibble
                int half = (b >>> ((1 - j) * 4)) & 0x0f;
                buf.append((char) (half >= 0 && half <= 9 ? '0' + half : 'a'
                        + (half - 10)));
            }
        }
        return buf.toString();
    }
	
	/**
	 * ISO-8859-1 encodes one byte per character, so input.length() equals the byte count;
	 * characters outside Latin-1 are encoded as a replacement byte before hashing.
	 */
	public static String sha1Hex(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
		byte[] bytes = input.getBytes("iso-8859-1");
		mDigest.update(bytes, 0, input.length());
		String hash = toHex(mDigest.digest());
		return hash;
	}
	
	/**
	 * Returns null when no user agent has been stored under the key.
	 */
	public static String getUserAgent(Context context) {
		return context.getSharedPreferences(USER_AGENT_PREFS, Context.MODE_PRIVATE)
				.getString(USER_AGENT_KEY, null);
	}
	
	public static String getPackageName(Context context) {
        return context
                .getApplicationContext().getPackageName();
    }
	
	private static String readUserAgentPref(Context context) {
		return context.getSharedPreferences(USER_AGENT_PREFS, Context.MODE_PRIVATE)
				.getString(USER_AGENT_KEY, null);
	}

	/**
	 * Returns null without ACCESS_WIFI_STATE. For example, an int of 0x0100A8C0 is read lowest
	 * byte first and yields 192.168.0.1.
	 */
	public static String getIpAddress(Context context) {
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getDhcpInfo().ipAddress;
		// The platform keeps the first octet in the low byte.
		String ipAddress = Integer.toString(ip & 0xff) + "."
				+ Integer.toString((ip >> 8) & 0xff) + "."
				+ Integer.toString((ip >> 16) & 0xff) + "."
				+ Integer.toString((ip >> 24) & 0xff);
		return ipAddress;
	}

	public static String getNetworkOperatorName(Context context) {
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tManager.getNetworkOperatorName();
	}
	
	/**
	 * Splits the operator code after three characters into two integers: "310260" gives "310-260",
	 * and "25001" gives "250-1" because parsing drops leading zeros. A code of three or fewer
	 * characters, or one that is not numeric, throws inside the try and gives null.
	 */
	public static String getMccMnc(Context context){
		if(context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
			return null;
		}
		TelephonyManager tManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String mccmnc = tManager.getNetworkOperator();
		String mccmnc_readable = null;
		if(mccmnc != null){
			try{
				int mcc = Integer.parseInt(mccmnc.substring(0, 3));
				int mnc = Integer.parseInt(mccmnc.substring(3));
				mccmnc_readable = mcc + "-" + mnc;
			}
			catch(Exception e){
				mccmnc_readable = null;
			}
		}
		return mccmnc_readable;
	}

	/**
	 * Read without any permission check, unlike the telephony and Wi-Fi identifiers.
	 */
	public static String getAndroidId(Context context){
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String getSha1AndroidId(Context context) {
		String sha1 = null;
		String android_id = getAndroidId(context);
		if(android_id != null){
			try{
				sha1 = sha1Hex(android_id);
			}
			catch (Exception e) {
				sha1 = null;
			}
		}
		return sha1;
	}
	
	public static String getMd5AndroidId(Context context){
		String md5 = null;
		String android_id = getAndroidId(context);
		if(android_id != null){
			try{
				md5 = md5Hex(android_id);
			}
			catch (Exception e) {
				md5 = null;
			}
		}
		return md5;
	}

	/**
	 * Returns the Java locale form such as "en_US", while getAcceptLanguage returns the language
	 * tag "en-US".
	 */
	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getAcceptLanguage() {
		return Locale.getDefault().toLanguageTag();
	}

	/**
	 * Reports "wifi" only when the active network's type name equals wifi in any case, and
	 * "carrier" for any other type, such as MOBILE. It returns null without ACCESS_NETWORK_STATE
	 * or when there is no active network.
	 */
	public static String getConnectionType(Context context) {
		if (context
				.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		final ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager
				.getActiveNetworkInfo();
		String connectionType = null;
		if (networkInfo != null) {
			String networkName = networkInfo.getTypeName();
			if (networkName != null) {
				connectionType = networkName.equalsIgnoreCase("wifi") ? "wifi"
						: "carrier";
			}
		}
		return connectionType;
	}

	public static Dimension getScreenSize(Context context) {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);
		return new Dimension(displayMetrics.widthPixels,
				displayMetrics.heightPixels);
	}

	/**
	 * Returns the screen width and height in dip.
	 */
	public static Dimension getScreenSizeDp(Context context) {
		// Pixels are divided by density and truncated: 1080 x 1920 at density 3.0 gives 360 x 640.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);
		float density = getDensity(context);
		return new Dimension((int) (displayMetrics.widthPixels / density),
				(int) (displayMetrics.heightPixels / density));
	}

	/**
	 * Returns false straight away when no network is connected or connecting, so no request is
	 * made offline. Only a 200 response counts as reachable; any IOException, including a connect
	 * that exceeds one second, gives false. The connection is disconnected in every case.
	 */
	public static boolean isUrlReachable(Context context, String url) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnectedOrConnecting()) {
			return false;
		}
		boolean result = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(1000);
			conn.connect();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
			}
		} catch (IOException e) {
			result = false;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	/**
	 * Decodes with the platform default charset and ends every line, including the last, with a
	 * newline. An empty stream therefore gives an empty string. The stream is not closed here.
	 */
	public static String readStream(InputStream stream) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				stream));
		StringBuilder builder = new StringBuilder();
		String str = null;
		while ((str = reader.readLine()) != null) {
			builder.append(str).append("\n");
		}
		return builder.toString();
	}

	/**
	 * Builds the path "<density bucket>/<name>", e.g. "hdpi/close.png" at density 1.5, with no
	 * fallback to another bucket.
	 */
	public static Bitmap loadBitmap(Context context, String name, boolean extract) {
		StringBuilder builder = new StringBuilder();
		builder.append(getDensityName(context)).append("/");
		builder.append(name);
		return loadBitmapFromJar(builder.toString());
	}
	
	/**
	 * Returns null and logs the message when the resource is missing or any step fails; the entry
	 * stream and the jar are closed in every case.
	 */
	private static Bitmap loadBitmapFromJar(String name){
		Bitmap ret = null;
		InputStream is = null;
		JarFile jarFile = null;
		try {
            URL url = AdUtils.class.getClassLoader().getResource(name);
            if (url == null) {
                return ret;
            }
            // For a jar URL the file part looks like "file:/path/app.apk!/hdpi/x.png"; stripping
            // "file:" and cutting at "!" leaves the archive path "/path/app.apk".
            String fileName = url.getFile();
            if(fileName == null) {
                return ret;
            }
            if(fileName.startsWith("file:")) {
                fileName = fileName.substring(5);
            }
            int index = fileName.indexOf("!");
            if(index > 0) {
                fileName = fileName.substring(0, index);
            }
            jarFile = new JarFile(fileName);
            // A missing entry makes getInputStream throw, and the catch below turns that into a
            // null result.
            JarEntry jarEntry = jarFile.getJarEntry(name);
            is = jarFile.getInputStream(jarEntry);
            ret = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Log.e("Util", "Cannot extract bitmap: " + e.getMessage());
        }
		finally {
		    if(is != null) {
		        try {
                    is.close();
                } catch (Exception e) {}
		    }
		    if(jarFile != null) {
		        try {
                    jarFile.close();
                } catch (Exception e) {}
		    }
		}
		return ret;
	}
	
	/**
	 * Same lookup as loadBitmapFromJar without decoding. Null on any failure, and the caller must
	 * close a non-null stream, which closes the jar it was read from.
	 */
	public static InputStream openResourceStream(String name){
		InputStream stream = null;
		JarFile jarFile = null;
		try {
		    URL url = AdUtils.class.getClassLoader().getResource(name);
            if (url == null) {
                return stream;
            }
            String fileName = url.getFile();
            if(fileName == null) {
                return stream;
            }
            if(fileName.startsWith("file:")) {
                fileName = fileName.substring(5);
            }
            int index = fileName.indexOf("!");
            if(index > 0) {
                fileName = fileName.substring(0, index);
            }
            jarFile = new JarFile(fileName);
            JarEntry jarEntry = jarFile.getJarEntry(name);
            final JarFile jar = jarFile;
            // Closing the stream closes the jar, and with it the entry stream.
            stream = new FilterInputStream(jarFile.getInputStream(jarEntry)) {
                @Override
                public void close() throws IOException {
                    jar.close();
                }
            };
		}
		catch (Exception e) {
			Log.e("Util", "Cannot extract bitmap: " + e.getMessage());
			// On failure no returned stream owns the jar, so it has to be closed here.
			if (jarFile != null) {
				try {
					jarFile.close();
				} catch (Exception ignored) {}
			}
		}
		return stream;
	}

	public static InputStream openAsset(String name) {
		// Assets live under the archive's "assets/" folder, so openAsset("a.html") opens
		// "assets/a.html".
		return openResourceStream("assets/" + name);
	}

	/**
	 * Uses the platform default charset, unlike sha1Hex, which uses ISO-8859-1; returns null only
	 * when MD5 is unavailable.
	 */
	public static String md5Hex(String text) {
		MessageDigest digest = null;
		String ret = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(text.getBytes());
			ret = toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Throws IllegalStateException when either INTERNET or ACCESS_NETWORK_STATE is not granted;
	 * these two are the only permissions tested.
	 */
	public static void checkPermissions(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			throw new IllegalStateException(
					"You should specify at least INTERNET, ACCESS_NETWORK_STATE, WRITE_EXTERNAL_STORAGE permissions to use mAd SDK!");
		}
	}

	private static String readDeviceId(Context context) {
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		return ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
	
	/**
	 * Throws IllegalStateException when the provider class cannot be loaded by its fully qualified
	 * name, for example after it has been renamed.
	 */
	public static void checkProviderClass(){
		try{
			Class.forName("com.mad.provider.MadProvider");
		}
		catch(ClassNotFoundException e){
			throw new IllegalStateException("com.mad.provider.MadProvider class is not found. Probably it was renamed by Proguard. Please, add all MADNET library to proguard exclusion");
		}
	}
}
