/*
 * Handles a click URL for an OrmmaView. processUrl first lets handleSpecialAction act on the ad's
 * configured click action. Otherwise it follows HTTP redirects one hop at a time and routes the
 * final URL by the extension it contains to an image activity, a video player, an audio player or
 * plain URL opening. resolveRedirects and resolveLocation recurse into each other, and
 * openConnection records each URL's protocol and authority for relative Location headers.
 * openConnection also exchanges cookies with the WebView cookie store on every hop. The hops field
 * must be zeroed before each resolution, which processUrl does.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.mad.ad.ImageActivity;
import com.mad.view.OrmmaView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class RedirectHandler {
	
	private static final String LOG_TAG = "OrmmaRedirectManager";
    private static final String LOCATION_HEADER = "Location";
    private static final String DOMAIN_HEADER = "Domain";
    private static final int NO_RESPONSE_CODE = -1;
    /** A chain of more hops than this, as a redirect cycle gives, resolves to null. */
    private static final int MAX_HOPS = 20;
    
    /* extras */
    private static final String EXTRA_URL_TO_LOAD = "url_to_load";
    
    OrmmaView ormmaView;
    
    String url;
    
    /**
     * protocol and host (the authority, so with any port) are overwritten on every openConnection
     * call, so a relative Location is resolved against the URL opened last.
     */
    String protocol;
    
    String host;
    
    /** Hops followed since processUrl started resolving. */
    int hops;
    
    /**
     * Uses the platform external cache directory on Froyo and later, and builds the equivalent
     * path by hand on older releases.
     */
    public static CacheDirectory createCacheDirectory(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new ExternalCacheDirectory(context) : new PackageCacheDirectory(context);
    }
    
    public RedirectHandler(){
		
	}
	
	public RedirectHandler(OrmmaView ormmaView, String url){
		this.url = url;
		this.ormmaView = ormmaView;
	}
	
	/**
	 * Order of tests matters: .3gp and .mp4 match both isVideoUrl and isMediaUrl, so the video
	 * test runs first and playMedia only receives .mp3 or .ogg URLs. A null result, from failure,
	 * too many hops or an unsupported scheme, opens nothing.
	 */
	protected void processUrl() {
		if (handleSpecialAction()) return;
		hops = 0;
		String resolvedUrl = resolveRedirects(url);
		if (resolvedUrl == null) return;
		if (isImageUrl(resolvedUrl)) {
			openImage(resolvedUrl);
		} else {
			if(isVideoUrl(resolvedUrl)) {
				playVideo(resolvedUrl);
			} else {
				if(isMediaUrl(resolvedUrl)) {
					playMedia(resolvedUrl);
				} else {
					openUrl(resolvedUrl);
				}
			} 		
		}
		
		
	}

	/**
	 * Acts only when the ad format is set and is not "mraid". A null click action counts as
	 * open_url. It returns true once an action is handled, so processUrl skips redirect
	 * resolution.
	 */
	boolean handleSpecialAction() {
		boolean processed = false;
		if (ormmaView.adProperties.getAdFormat() != null && 
			!ormmaView.adProperties.getAdFormat().equals("mraid")) {
			String action = ormmaView.adProperties.getClickAction();
			if (action == null) action = "open_url";
			if (action.equals("open_url") || action.equals("open_map")) {
				// Full mode defaults to the view's do-not-track flag, and an explicit openExternal
				// value overrides it.
				boolean full;
				if(ormmaView.isDoNotTrack()){
					full = true;
				} else {
					full = false;
				}
				
				if(ormmaView.adProperties.getOpenExternal() != null){
					full = ormmaView.adProperties.getOpenExternal().booleanValue();
				}
				
				ormmaView.openUrlWithMode(url, true, true, true, full);
				processed = true;
			}
			
			// track copies openExternal and is true when that is unset. store_picture opens the
			// image activity when track is true. install_app is handled here only when track is
			// false; otherwise it falls through to redirect resolution.
			boolean track;
			
			if(ormmaView.adProperties.getOpenExternal() == null){
				track = true;
				
			} else {
				track = ormmaView.adProperties.getOpenExternal().booleanValue();
			}
			
			if (action.equals("play_audio")) {
				ormmaView.playAudio(url, true, true, false, false, "fullscreen", "exit");
				processed = true;
			}
			if (action.equals("play_video")) {
				ormmaView.playVideo(url, false, true, true, false, null, "fullscreen", "exit");
				processed = true;
			}
			
			if (action.equals("store_picture")) {
				if(track){
					openImage(url);
					processed = true;
				} else {
					ormmaView.openUrlWithMode(url, true, true, true, track);
					processed = true;
				}				
			}
			
			if (action.equals("install_app")) {
				if(!track){
					ormmaView.openUrlWithMode(url, true, true, true, false);
					processed = true;
				} 				
			}
			
		}
		return processed;
	}
	
	void openUrl(String resolvedUrl) {
		ormmaView.openUrl(resolvedUrl, true, true, true);
	}

	void playMedia(String resolvedUrl) {
		ormmaView.playAudio(resolvedUrl, true, true, false, false, "fullscreen", "exit");
	
	}

	/**
	 * lastIndexOf finds the extension anywhere in the URL, so "a.mp4?x=1" also counts, as does a
	 * host or path containing ".mp3".
	 */
	boolean isMediaUrl(String resolvedUrl) {
		return (findLastIndex(resolvedUrl,".3gp") != -1) ||
				 (findLastIndex(resolvedUrl,".mp4") != -1) ||
				 (findLastIndex(resolvedUrl,".mp3") != -1) ||
				 (findLastIndex(resolvedUrl,".ogg") != -1);
	}

	void playVideo(String resolvedUrl) {
		ormmaView.playVideo(resolvedUrl, false, true, true, false, null, "fullscreen", "exit");
		
	}

	boolean isVideoUrl(String resolvedUrl) {
		return (findLastIndex(resolvedUrl,".3gp") != -1) ||
				(findLastIndex(resolvedUrl,".mp4") != -1);
	}

	/**
	 * Does nothing when the view has no context. The URL is passed in the url_to_load extra.
	 */
	void openImage(String resolvedUrl) {
		Intent intent = null;
		if(ormmaView.getContext() != null){
			intent = new Intent(ormmaView.getContext(), ImageActivity.class);			
			intent.putExtra(EXTRA_URL_TO_LOAD, resolvedUrl);
			ormmaView.getContext().startActivity(intent);
		}		
	}
	
	boolean isImageUrl(String resolvedUrl) {
		return (findLastIndex(resolvedUrl, ".gif") != -1) ||
			   (findLastIndex(resolvedUrl, ".jpeg") != -1) ||
			   (findLastIndex(resolvedUrl, ".jpg") != -1) ||
			   (findLastIndex(resolvedUrl, ".png") != -1) ||
			   (findLastIndex(resolvedUrl, ".bmp") != -1);
	}
	
	static int findLastIndex(String url, String pattern){
		return url.lastIndexOf(pattern);
	}
	
	
	/**
	 * Returns the final URL, or null for null input, an I/O failure or more than MAX_HOPS hops.
	 * Each 301 or 302 recurses through resolveLocation. Any other code ends the chain and returns
	 * the URL that answered, unchanged.
	 */
	String resolveRedirects(String fromUrl) {
		String result = null;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(fromUrl);
            if (connection == null) {
                result = null;
            } else {
                // Codes of 400 and above make getInputStream in openConnection throw IOException,
                // so such URLs resolve to null. A 3xx arrives here because redirects are switched
                // off.
                int responseCode = connection.getResponseCode();
                Log.w(LOG_TAG, "redirect response code = " + responseCode);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_MOVED_TEMP: {
                        result = resolveLocation(connection);
                        break;
                    }
                    case HttpURLConnection.HTTP_MOVED_PERM: {
                        result = resolveLocation(connection);
                        break;
                    }
                    default: {
                        result = fromUrl;
                        String contentType = connection.getHeaderField("Content-Type");
                        Log.w(LOG_TAG, "Content-Type = " + contentType);
                        break;
                    }
                }
            }
        } catch(IOException ex) {
            Log.e(LOG_TAG, "coversion on " + fromUrl + " failed");
            result = null;
            ex.printStackTrace();
        } catch (RedirectException e) {
        	Log.e(LOG_TAG, "FinalRedirectUriHandledButNotRecognizedByHttpConnectionException invoked");
        	// special schemes are passed on unchanged, anything else is reported
        	result = fromUrl;
        	if(!isSpecialScheme(result)){
        		new ErrorReporter.ReportTask(ormmaView.getContext(), ormmaView.adConfig).execute("Not supported redirect url = " + result, "Redirect");  
                result = null;
        	}
		} finally {
			// Each hop's connection stays open until the deeper hops reached through
			// resolveLocation return; it is closed here on every path.
			if (connection != null) connection.disconnect();
		}
		return result;
	}
	
	/**
	 * Substring match anywhere in the URL, so a path that merely contains "market" or "sms" also
	 * counts as special.
	 */
	static boolean isSpecialScheme(String result){
		boolean skip = false;
		if (result != null) {
			if (result.contains("tel")) {
				skip = true;
			} else if (result.contains("mailto")) {
				skip = true;
			} else if (result.contains("sms")) {
				skip = true;
			} else if (result.contains("market")) {
				skip = true;
			}    			
		}
		
		return skip;
	}
	
	String resolveLocation(HttpURLConnection connection) {
		String result = null;
        String location = connection.getHeaderField(LOCATION_HEADER);
        // The pre-increment counts this hop before the limit check, so the 21st redirect in a
        // chain gives null. A missing Location header also gives null.
        if (location == null || ++hops > MAX_HOPS) {
            result = null;
        } else {
        	if (location.startsWith("/")) {
				String domain = connection.getHeaderField(DOMAIN_HEADER);
				if (domain == null) {
					domain = protocol + "://" + host;
				} else if (!domain.startsWith("http://")
						&& !domain.startsWith("https://")) {
					domain = protocol + "://" + domain;
				}
				location = domain + location;
			}
            result = resolveRedirects(location);
        }
        return result;
	}
	
	HttpURLConnection openConnection(String url) throws IOException,
			RedirectException {
		HttpURLConnection connection;
		if (url == null) {
			connection = null;
		} else {
			try {
				URL u = new URL(url);
				host = u.getAuthority();
				protocol = u.getProtocol();
				connection = (HttpURLConnection) u.openConnection();
				CookieManager cookieManager = CookieManager.getInstance();
				// Cookies the WebView store holds for this URL are sent with the request.
				// syncCookies then stores any Set-Cookie values from the reply, so cookies set at
				// one hop reach the next.
				String cookie = cookieManager.getCookie(u.toString());
				if (cookie != null) {
					connection.setRequestProperty("Cookie", cookie);
				}

				// Redirects are disabled so each 3xx comes back to resolveRedirects, which counts
				// hops and handles cookies per hop. getInputStream is what sends the request.
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(false);
				connection.setDoInput(true);
				connection.getInputStream();

				Map<String, List<String>> headerFields = connection.getHeaderFields();
				syncCookies(headerFields, ormmaView.getContext(), u);
			} catch (MalformedURLException e) {
				throw new RedirectException(this);
			}
		}
		return connection;
	}
	
	/**
	 * Each Set-Cookie value is stored with its own setCookie call. Session cookies are removed
	 * before each response's values are stored.
	 */
	static void syncCookies(Map<String, List<String>> headerFields, Context context, URL url) {
		// A null header map is ignored. CookieSyncManager is created before the store is touched
		// and synced afterwards, so WebViews see the new cookies.
		if (headerFields != null) {
			for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
				if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
					CookieSyncManager.createInstance(context);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeSessionCookie();
					for (String string : header.getValue()) {
						cookieManager.setCookie(url.toString(), string);
					}
					CookieSyncManager.getInstance().sync();
				}
			}
		}		
	}

	/**
	 * Reads the same cookie store that openConnection uses for the Cookie request header.
	 */
	static String getCookies(URL u) {
		CookieManager cookieManager = CookieManager.getInstance();
		return cookieManager.getCookie(u.toString());
	}
	
}
