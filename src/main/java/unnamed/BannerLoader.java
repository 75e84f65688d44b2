/*
 * Background task that downloads a banner description with HTTP GET, parses it into a ContentGroup
 * and reports the outcome to a Handler as a message. Cookies are read from the WebView
 * CookieManager before the request, and response cookies are stored back, so the loader shares
 * cookies with web views. Message 1000 carries the group under "data", 1001 signals no usable
 * result and 1002 a 204 response. Subclasses can replace loadBanner to change where the group
 * comes from.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class BannerLoader extends AsyncTask<String, Void, Void> {

    private static final String TAG = "BannerLoader";
    private static final int HTTP_NO_CONTENT = 204;


    private Handler handler;
    private Context context;

    public BannerLoader(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }
    
    /**
     * A null body from fetchBody reaches the parser, which returns null for it, so any fetch
     * failure ends as a null group.
     */
    ContentGroup loadBanner(String url) throws NoContentException {
        String json = fetchBody(url, context);
        BannerParser parser = new BannerParser(json);
        return parser.parse();
    }

    /**
     * Returns null for a non-HTTP(S) URL, no connected network or an IOException; only a 204
     * status escapes, as NoContentException.
     */
    private String fetchBody(String url, Context context) throws NoContentException {
    	
		// The URL must be non-null, and one without an http or https prefix is rejected before the
		// network check.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return null;
		}
		
        HttpURLConnection conn = null;
        try {
        	if (!isNetworkAvailable())
        		return null;

        	URL urlObject = new URL(url);
        	conn = (HttpURLConnection) urlObject.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            String prevCookieString = readCookies(context, urlObject);

            if (prevCookieString != null) {
                conn.setRequestProperty("Cookie", prevCookieString);
            }

            conn.setRequestProperty("Accept-Language", AdUtils.getAcceptLanguage());
            conn.setRequestProperty("User-Agent", AdUtils.getUserAgent(context));

            conn.setDoInput(true);

            // Reading the header fields sends the request, so every request property must be set
            // above this line; setting one afterwards makes the connection throw.
            storeCookies(conn.getHeaderFields(), context, urlObject);

            Log.d(TAG, "Connection response code = " + conn.getResponseCode());
            // Throwing inside try still runs finally, so the connection is disconnected; the
            // IOException catch does not take it because NoContentException is not an IOException.
            if (conn.getResponseCode() == HTTP_NO_CONTENT) {
                throw new NoContentException();
            }

            return AdUtils.readStream(conn.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "Cannot execute GET: " + e.getMessage());
        } finally {
            if (conn != null) {
                try {
					conn.disconnect();
				} catch (Exception ignored) {}
            }
        }
        return null;
    }

    /**
     * Each Set-Cookie header is stored against the request URL and then synced to storage.
     */
    private static void storeCookies(Map<String, List<String>> headerFields, Context context, URL url) {
        if (headerFields != null) {
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    CookieSyncManager.createInstance(context);
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Session cookies are cleared before the new values are stored, one per call.
                    cookieManager.removeSessionCookie();
                    for (String s : header.getValue()) {
                        cookieManager.setCookie(url.toString(), s);
                    }
                    CookieSyncManager.getInstance().sync();
                }
            }
        }
    }

    /**
     * Creates the sync manager on first use, since getInstance throws IllegalStateException until
     * createInstance has been called.
     */
    private static String readCookies(Context context, URL url) {
        try {
            CookieSyncManager.getInstance();
        } catch (IllegalStateException ignored) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager instance = CookieManager.getInstance();
        return instance.getCookie(url.toString());
    }


    @Override
    protected Void doInBackground(String... params) {
        Thread.currentThread().setName("BannerLoader Async Task");
        // Only the first parameter is used; calling execute with no arguments throws here.
        String url = params[0];
        try {
			sendResult(loadBanner(url));
		} catch (NoContentException e) {
			Log.w(TAG, "Server return 204 connection code");
            handler.sendEmptyMessage(1002);
		}
        return null;
    }

    /**
     * The group travels in the message's data Bundle, so the receiver reads it back with
     * getSerializable("data").
     */
    private void sendResult(ContentGroup result) {
        if (result == null) {
            handler.sendEmptyMessage(1001);
        } else {
            Message message = handler.obtainMessage(1000);
            Bundle data = new Bundle();
            data.putSerializable("data", result);
            message.setData(data);
            handler.sendMessage(message);
        }
    }
    
	public final boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
				= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that exists but is not connected counts as unavailable.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
