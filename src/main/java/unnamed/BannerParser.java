/*
 * Turns the JSON body of a banner response into a ContentGroup with one BannerContent per usable
 * banner. The top-level space id and refresh time go onto the group, and the refresh time also
 * sets each banner's default duration. Entries with an unknown source type are skipped, while any
 * JSON type error discards the whole result. The nested LoadCallback interface supplies JSON key
 * names and other string constants, along with load callbacks.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser {
    private static final String LOG_TAG = BannerParser.class.getSimpleName();

    public interface LoadCallback {
		String URL_KEY = "url";
		String ORMMA_VERSIONS_KEY = "ormma_versions";
		String ORMMA_BRIDGE_VERSIONS_KEY = "ormma_bridge_versions";
		String MRAID_VERSIONS_KEY = "mraid_versions";
		String EVENT_REPORTER_VERSIONS_KEY = "event_reporter_versions";
		String BUILDER_VERSIONS_KEY = "builder_versions";
		String VIDEO_3GP_EXTENSION = ".3gp";
		String VIDEO_MP4_EXTENSION = ".mp4";
		String AUDIO_MP3_EXTENSION = ".mp3";
		String AUDIO_OGG_EXTENSION = ".ogg";
		String IMAGE_GIF_EXTENSION = ".gif";
		String IMAGE_JPEG_EXTENSION = ".jpeg";
		String IMAGE_JPG_EXTENSION = ".jpg";
		String IMAGE_BMP_EXTENSION = ".bmp";
		String IMAGE_PNG_EXTENSION = ".png";
		String TEL_SCHEME = "tel";
		String SMS_SCHEME = "sms";
		String MAILTO_SCHEME = "mailto";
		String MARKET_SCHEME = "market";
		String VIDEO_3GP_EXTENSION_ALT = ".3gp";
		String VIDEO_MP4_EXTENSION_ALT = ".mp4";
		String RESPONSE_KEY = "response";
		String SPACE_ID_JSON_KEY = "spaceid";
		String BANNERS_KEY = "banners";
		String REFRESH_TIME_KEY = "refresh_time";
		String ROTATION_ANIM_KEY = "rotation_anim";
		String DURATION_TIME_KEY = "duration_time";
		String BUGREPORT_URL_KEY = "bugreport_url";
		String SRC_KEY = "src";
		String SOURCE_TYPE_KEY = "source_type";
		String VENDOR_KEY = "vendor";
		String API_KEY = "api";
		String INNER_OPEN_KEY = "inner_open";
		String ACTION_TYPE_KEY = "action_type";
		String ORMMA_SCRIPT = "ormma.js";
		String ORMMA_BRIDGE_SCRIPT = "ormma_bridge.js";
		String MRAID_SCRIPT = "mraid.js";
		String BUILDER_SCRIPT = "builder.js";
		String EVENT_REPORTER_SCRIPT = "event_reporter.js";
		String NATIVE_SDK_TYPE = "native_sdk";
		String MAD_SYNC_KEY = "mad_sync";
		String LOCAL_VERSION_KEY = "local_version";
		String LAST_UPDATE_KEY = "last_update";
		String MAD_COOKIE_KEY = "mad_cookie";
		
		String DIV_SOURCE_TYPE = "div";
		String HTML_SOURCE_TYPE = "html";
		String SCRIPT_SOURCE_TYPE = "script";
		
		void onLoaded();
		void onFailed();

	}

	private String json;

    public BannerParser(String json) {
        this.json = json;
    }

    /**
     * Returns null for null input, text that is not a JSON object, or a JSONException partway
     * through; a response without banners still gives a group with space id and refresh time but
     * no content.
     */
    public final ContentGroup parse() {
        if (json == null) return null;

        JSONObject data = null;
		try {
			data = new JSONObject(json);
		} catch (JSONException e) { return null; }

		ContentGroup result = null;
		try {
			result = new ContentGroup();

			// A missing "spaceid" is stored as -1.
			result.setSpaceId(data.has(LoadCallback.SPACE_ID_JSON_KEY)
							  ? data.getLong(LoadCallback.SPACE_ID_JSON_KEY)
							  : -1);
			
			// The value is read as seconds and stored as milliseconds, so 30 becomes 30000; a
			// missing value stays -1.
			result.setRefreshTime(data.has(LoadCallback.REFRESH_TIME_KEY)
							? 1000 * data.getLong(LoadCallback.REFRESH_TIME_KEY)
							: -1);
			
			JSONArray bannersArray = data.has(LoadCallback.BANNERS_KEY)
								   ? data.getJSONArray(LoadCallback.BANNERS_KEY)
								   : null;
			
			if (bannersArray == null || bannersArray.length() == 0)
				return result;

			// Integer division spreads the refresh time over the banners: 30000 over 3 banners
			// gives 10000 each. Without a refresh time, -1 divided by 2 or more gives 0, and one
			// banner gives -1.
			long defaultDuration = result.getRefreshTime() / bannersArray.length();
			
			for (int i = 0; i < bannersArray.length(); i++) {

				// getJSONObject throws for an element that is not an object, which reaches the
				// outer catch and discards the whole result.
				JSONObject bannerJson = bannersArray.getJSONObject(i);
				if (bannerJson == null) continue;

				// A banner without source_type is treated as div content.
				String contentSource = bannerJson.has(LoadCallback.SOURCE_TYPE_KEY)
									 ? bannerJson.getString(LoadCallback.SOURCE_TYPE_KEY)
									 : LoadCallback.DIV_SOURCE_TYPE;

				BannerContent contentHolder = null;
				try {
					// The factory picks the content class from the source type; an unknown type
					// drops only this banner.
					contentHolder = BannerContent.create(contentSource);
				} catch (UnknownContentException e) { continue; }

				// Zero and negative values count as missing: with no refresh_time the default is 0
				// or -1, so such a banner ends up with 60000.
				long duration = bannerJson.has(LoadCallback.DURATION_TIME_KEY)
							  ? bannerJson.getLong(LoadCallback.DURATION_TIME_KEY)
							  : -1;
				// Without an own duration a banner gets its share of the refresh time, or one minute
				if (duration <= 0) duration = defaultDuration <= 0 ? 1 * 60 * 1000 : defaultDuration;

				String bugreport = bannerJson.has(LoadCallback.BUGREPORT_URL_KEY)
								 ? bannerJson.getString(LoadCallback.BUGREPORT_URL_KEY)
								 : null;
				String src = bannerJson.has(LoadCallback.SRC_KEY)
						   ? bannerJson.getString(LoadCallback.SRC_KEY)
						   : null;
				int rotation = bannerJson.has(LoadCallback.ROTATION_ANIM_KEY)
							 ? bannerJson.getInt (LoadCallback.ROTATION_ANIM_KEY)
							 : -1;
				
				String api = bannerJson.has(LoadCallback.API_KEY)
						   ? bannerJson.getString(LoadCallback.API_KEY)
						   : null;
				String actionType = bannerJson.has(LoadCallback.ACTION_TYPE_KEY)
								  ? bannerJson.getString(LoadCallback.ACTION_TYPE_KEY)
								  : null;
				// Kept as a Boolean so an absent key stays null and is not confused with false.
				Boolean innerOpen = bannerJson.has(LoadCallback.INNER_OPEN_KEY)
								  ? bannerJson.getBoolean(LoadCallback.INNER_OPEN_KEY)
								  : null;

				contentHolder.setDuration(duration);
				contentHolder.setBugReportUrl(bugreport);
				contentHolder.setUrl(src);
				contentHolder.setSourceType(contentSource);
				contentHolder.setRotationAnimation(rotation);
				contentHolder.setApi(api);
				contentHolder.setInnerOpen(innerOpen);
				contentHolder.setActionType(actionType);
				
				// Banners are added in array order.
				result.addContent(contentHolder);
			}

		} catch (JSONException e) { result = null; }

		return result;
    }

}
