/*
 * Keeps three bundled JavaScript assets in step with a server, storing each in a content-provider
 * table with version and blob columns. checkForUpdates reads the current version of each asset
 * into a map and seeds empty tables from the app's bundled assets. When a day has passed since the
 * last recorded check, it builds a query address from that map and hands it to VersionUpdateTask.
 * That task fetches JSON off the main thread, then on the main thread starts one AssetDownloadTask
 * per listed asset and stores the check time in the shared sync preferences, which gates the next
 * check.
 */
package com.mad.controller.version;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.MadContract;
import unnamed.SyncKeys;
import unnamed.AdUtils;
import unnamed.AssetDownloadTask;

public final class VersionController {

	/**
	 * Sent as the native_sdk parameter of the update query.
	 */
	private static final String SDK_VERSION = "0.0.1";

	private static String ORMMA_FILE = "ormma.js";
    private static String ORMMA_BRIDGE_FILE = "ormma_bridge.js";
    private static String MRAID_FILE = "mraid.js";

    /**
     * Versions written by startInitialLoad; rows seeded through insertDefaultAsset or
     * queryOrInsertVersion get "0" instead.
     */
    private static String  ORMMA_VERSION = "1.7";
    private static String  ORMMA_BRIDGE_VERSION = "1.7";
    private static String  MRAID_VERSION = "1.6";

	static interface VersionColumns {
		public static final String[] columns = null;
		public static final int UNSET = 0;
		public static final boolean initialized = initColumns();

		public static boolean initColumns() {	
			(new String[1])[0] = "version";
			return true;
		}
	}

	/**
	 * putLocalVersion reads column 0 of the result, so the version column must stay first in each
	 * projection.
	 */
	static interface OrmmaColumns {
		public static final int VERSION_NONE = 0;
		static final String[] projection = {
			"version"
		};
	}

	static interface OrmmaBridgeColumns {
		public static final int VERSION_NONE = 0;
		static final String[] projection = {
			"version"
		};
	}

	static interface MraidColumns {
		public static final int VERSION_NONE = 0;
		static final String[] projection = {
			"version"
		};
	}

	Context context;

	/**
	 * Fallback for LOCAL_VERSION_KEY when the preferences hold no value yet.
	 */
	private static final int DEFAULT_VERSION = 0;
	private String cachedVersion;
	private String pendingVersion;

	public VersionController(Context context) {
		this.context = context;
	}

	/** 
     * This method checks to see if a sync should take place. In the case of 
     * missing assets, one of the three static files, or not updated in over 
     * a day we trigger a sync.
     */
    public final void checkForUpdates()
    {
        // VersionUpdateTask writes LAST_UPDATE_KEY into this same preferences file, so both must
        // use SYNC_PREFS_NAME.
        SharedPreferences pref = context.getSharedPreferences(SyncKeys.SYNC_PREFS_NAME, Context.MODE_PRIVATE);

        int localVersion = pref.getInt(SyncKeys.LOCAL_VERSION_KEY, DEFAULT_VERSION);

        ///////////////////////////////////
        // at Sync
        Map<String, String> namedVersions = new HashMap<String, String>();

        // Each call inserts a "0"-version row from the bundled asset when its table is empty, and
        // records "0" in the map for that asset.
        putLocalVersion(namedVersions, MadContract.OrmmaTable.contentUri, OrmmaColumns.projection, ORMMA_FILE);
        putLocalVersion(namedVersions, MadContract.OrmmaBridgeTable.contentUri, OrmmaBridgeColumns.projection, ORMMA_BRIDGE_FILE);
        putLocalVersion(namedVersions, MadContract.MraidTable.contentUri, MraidColumns.projection, MRAID_FILE);

        // "0" marks an asset with no row or a null version; startInitialLoad runs on its own
        // thread, so the query address below is built from the versions read before its inserts.
        if (hasMissingVersion(namedVersions)){
            startInitialLoad(pref);
        }

        /////////////////////////////////////
        //
        long lastUpdate = pref.getLong(SyncKeys.LAST_UPDATE_KEY, 0);
        // 24*60*60*1000 is 86,400,000 ms, one day. lastUpdate defaults to 0, so the first call
        // always checks. It is written only after a response carrying an update_data object, so
        // failed requests are retried on the next call.
        if (new Date().getTime() - lastUpdate >= 24*60*60*1000) {
            String url = buildUpdateUrl(namedVersions);
            new VersionUpdateTask(context).execute(url);
        }


    }

    private static boolean hasMissingVersion(Map<String, String> namedVersions)
    {
        for (Entry<String,String> entry: namedVersions.entrySet()){
            // Values come from putLocalVersion, which stores "0" instead of null, so equals is
            // never called on null here.
            if (entry.getValue().equals("0")){
                return true;
            }
        }
        return false;
    }

    private void startInitialLoad(final SharedPreferences pref)
    {
        // The asset reads and provider inserts run on a plain thread, off the caller's thread. The
        // preference write happens only after all three insertAsset calls return.
        new Thread(new Runnable(){

            @Override
            public void run()
            {
                insertAsset(ORMMA_FILE, MadContract.OrmmaTable.contentUri, ORMMA_VERSION);
                insertAsset(ORMMA_BRIDGE_FILE, MadContract.OrmmaBridgeTable.contentUri, ORMMA_BRIDGE_VERSION);
                insertAsset(MRAID_FILE, MadContract.MraidTable.contentUri, MRAID_VERSION);
                // Set to 1 even when an asset could not be opened or read, because insertAsset
                // swallows those cases.
                pref.edit().putInt(SyncKeys.LOCAL_VERSION_KEY, 1).commit();

            }

        }).start();
    }

    /**
     * A null stream or an IOException while reading leaves the table unchanged and raises nothing.
     */
    private void insertAsset(String fileName, Uri contentUri, String version)
    {
        InputStream contentStream = AdUtils.openAsset(fileName);

        if (contentStream != null){
            try {
                String contentBlob = AdUtils.readStream(contentStream);
                contentStream.close();

                ContentValues cv = new ContentValues();
                cv.put("version", version);
                cv.put("blob", contentBlob);

                context.getContentResolver().insert(contentUri, cv);
            } catch (IOException e) {

            }
        }
    }

    /**
     * Example: with ormma.js=0 and mraid.js=1.6 the query part becomes
     * native_sdk=0.0.1&ormma.js=0&mraid.js=1.6&client=android. The asset parameters follow HashMap
     * iteration order, which is not fixed.
     */
    private String buildUpdateUrl(Map<String, String> namedVersions)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("https://banner-emulator.appspot.com/needupdate?");
        sb.append("native_sdk=").append(SDK_VERSION);
        Iterator<Entry<String, String>> iter = namedVersions.entrySet().iterator();
        while (iter.hasNext()){
            Entry<String, String> entry = iter.next();
            appendParam(sb, entry.getKey(), entry.getValue());
        }

        appendParam(sb, "client", "android");
        return sb.toString();
    }

    private static void appendParam(StringBuilder builder, String key, Object value)
    {
        // A null value drops the whole key=value pair rather than sending the text null.
        if (value != null){
            builder.append("&").append(key).append("=").append(value);
        }
    }

	/**
	 * Query the current version for a named asset at server sync time.
	 *
	 * If no local version is present we insert the embedded template asset.
	 *
	 */
	private void putLocalVersion(Map<String, String> namedVersions, Uri contentUri, String[] columns, String fileName)
	{
		ContentResolver cr = context.getContentResolver();

		String currentVersion = null;
		// No selection or sort order is given, so every row comes back in the provider's own
		// order.
		Cursor cursor = cr.query(contentUri, columns, null, null, null);
		if (cursor == null || cursor.getCount() == 0){
            if (cursor != null) {
                cursor.close();
            }
            // currentVersion stays null on this path, so the map records "0" for the asset just
            // seeded.
            insertDefaultAsset(fileName, contentUri);
		}
		else {
			// The last row in the provider's order is taken as the current version.
			cursor.moveToLast();
			currentVersion = cursor.getString(0);
			cursor.close();
		}

        if (currentVersion == null){
            namedVersions.put(fileName, "0");
        } else {
            namedVersions.put(fileName, currentVersion);
        }
	}
	/**
     * Query the current version for a named asset. If it is not present, we
     * will insert a row using the embedded version and the starting version "0"
     *
     * @param contentUri the content URI that the version is found on
     * @param projection the type of version preference to load
     * @param fileName the name of the asset desired
     * @return the string of the current version, or null if none is found
     */

    private String queryOrInsertVersion(Uri contentUri, String[] projection,
            String fileName) {

        // Stays null on the insert path, so callers get null rather than the "0" just written.
        String currentVersion = null;

        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(contentUri, projection, null, null, null);

        if (cursor == null || cursor.getCount() == 0) {
            InputStream contentStream = AdUtils.openAsset(fileName);

            if (contentStream != null){
            	try {
                	String contentBlob = AdUtils.readStream(contentStream);
                	contentStream.close();

                    ContentValues cv = new ContentValues();
	                cv.put("version", "0");
	                cv.put("blob", contentBlob);

                    cr.insert(contentUri, cv);

				} catch (IOException e) {

				}
            }

        } else {
            cursor.moveToLast();
            currentVersion = cursor.getString(0);
            cursor.close();
        }

        return currentVersion;
    }

    /**
     * Same read-and-insert as insertAsset with the version fixed at "0", the value
     * hasMissingVersion treats as missing.
     */
    private void insertDefaultAsset(String fileName, Uri contentUri) {

    	InputStream contentStream = AdUtils.openAsset(fileName);

        if (contentStream != null){
        	try {
            	String contentBlob = AdUtils.readStream(contentStream);
            	contentStream.close();

                ContentValues cv = new ContentValues();
                cv.put("version", "0");
                cv.put("blob", contentBlob);

                context.getContentResolver().insert(contentUri, cv);

			} catch (IOException e) {

			}
        }

    }

	/**
	* An {@link android.os.AsyncTask} that gets the current version
	* info from the server
	*/

	static final class VersionUpdateTask extends AsyncTask<String, Void, JSONObject> {
	    /**
	     * Used to build AssetDownloadTask instances and to reach the sync preferences after the
	     * request completes.
	     */
	    private Context context;

	    VersionUpdateTask(Context context)
	    {
	        this.context = context;
	    }

		@Override
		protected final JSONObject doInBackground(String... params) {
			JSONObject jsonResult = null;
			Thread.currentThread().setName("Version Loader Async Task");

			// Only the first parameter is used; checkForUpdates passes exactly one address.
			String url = params[0];

			String responseBody = null;
			try {
				responseBody = downloadText(url);
				// A network or parse failure leaves jsonResult null, and applyUpdateData then does
				// nothing.
				jsonResult = new JSONObject(responseBody);
			} catch (IOException | JSONException e) {

			}

			return jsonResult;
		}

		@Override
		protected final void onPostExecute(final JSONObject jsonObjectResult) {
			// onPostExecute runs on the UI thread, so the AssetDownloadTask instances are created
			// and started from there.
			applyUpdateData(jsonObjectResult);
		}

		private void applyUpdateData(JSONObject jsonObject)
		{
			if (jsonObject != null) {
			    JSONObject data;
			    try {
                    // A missing update_data key returns early. A value that is not an object makes
                    // getJSONObject throw, which also returns early. Neither path touches
                    // LAST_UPDATE_KEY.
                    if (jsonObject.has("update_data")){
                        data = jsonObject.getJSONObject("update_data");
                    } else {
                        data = null;
                    }
                    if (data == null){
                        return;
                    }
                } catch (JSONException e) {
                    return;
                }

                try {
//метод применения обновления из ответа сервера
                    if (data.has(ORMMA_FILE)) {
                        // If one entry is not an array, downloadEntry throws and the remaining
                        // assets are skipped, but the check time below is still written.
                        downloadEntry(data, ORMMA_FILE, MadContract.OrmmaTable.contentUri);
                    }
                    if (data.has(ORMMA_BRIDGE_FILE)){
                        downloadEntry(data, ORMMA_BRIDGE_FILE, MadContract.OrmmaBridgeTable.contentUri);
                    }
                    if (data.has(MRAID_FILE)){
                        downloadEntry(data, MRAID_FILE, MadContract.MraidTable.contentUri);
                    }
				} catch (JSONException e) {
					e.printStackTrace();
				}

				SharedPreferences pref = context.getSharedPreferences(SyncKeys.SYNC_PREFS_NAME, 
						Context.MODE_PRIVATE);
				// Written even when no entry started a download, so the next check waits another
				// full day.
				pref.edit().putLong(SyncKeys.LAST_UPDATE_KEY,
						new Date().getTime()).commit();

			}
		}

        /**
         * Same per-asset dispatch as applyUpdateData, without writing the last-update time.
         */
        private void applyUpdateEntries(JSONObject data)
        {
            try {
                if (data.has(ORMMA_FILE)) {
                    downloadEntry(data, ORMMA_FILE, MadContract.OrmmaTable.contentUri);
                }
                if (data.has(ORMMA_BRIDGE_FILE)){
                    downloadEntry(data, ORMMA_BRIDGE_FILE, MadContract.OrmmaBridgeTable.contentUri);
                }
                if (data.has(MRAID_FILE)){
                    downloadEntry(data, MRAID_FILE, MadContract.MraidTable.contentUri);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void downloadEntry(JSONObject data, String entryName, Uri contentUri) throws JSONException
        {
            // getJSONArray throws JSONException when the entry is not an array, ending the
            // caller's dispatch loop.
            JSONArray entryUrlArray = data.getJSONArray(entryName);
            // A new task per asset, since an AsyncTask instance can be executed only once.
            AssetDownloadTask task = new AssetDownloadTask(context,  contentUri);
            executeDownload(entryUrlArray, task);
        }

        private static void executeDownload(JSONArray entryUrlArray, AssetDownloadTask task) throws JSONException
        {
            // The entry must be exactly [address, version]. For example, a two-element array with
            // the download address at index 0 and "1.7" at index 1 becomes task.execute(address,
            // "1.7"). Any other length is skipped without error.
            if (entryUrlArray.length() == 2) {
                String version = entryUrlArray.getString(1);
                String url = entryUrlArray.getString(0);
                task.execute(url, version);
            }
        }

		private static String downloadText(String url) throws IOException{

			String result = null;
			// Only spaces are escaped; other characters pass through unchanged.
			url = url.replaceAll(" ", "%20");
			// Only https addresses are fetched; any other address returns null without opening a
			// connection.
			if (!url.startsWith("https://")) return null;

				URL currentUrl = new URL(url);
				HttpURLConnection currentConnection = (HttpURLConnection) currentUrl.openConnection();
				currentConnection.setRequestMethod("GET");
				// Caching is off so a stored copy of the response is never returned.
				currentConnection.setUseCaches(false);
				try {
					result =  AdUtils.readStream(currentConnection.getInputStream());
				} finally {
					// Exceptions from disconnect are ignored so that an IOException from reading
					// still reaches doInBackground.
					try{
						currentConnection.disconnect();
					} catch (Exception e){
						//ignore
					}
				}

			return result;
		}
	}

}
