/*
 * Downloads a text resource in the background and stores it with a version label through a content
 * provider. The task takes a URL and a version and fetches the body with fetchContent. A non-null
 * body goes to saveVersion, which updates the constructor's URI. Network and provider errors are
 * swallowed.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class AssetDownloadTask extends
		AsyncTask<String, Void, Void> {
	private static final String TAG = "UpdateVersionTask";

	private Context context;
	private Uri uri;

	public AssetDownloadTask(Context context, Uri uri) {
		super();
		this.uri = uri;
		this.context = context;
	}

	@Override
	protected Void doInBackground(String... params) {
		Thread.currentThread().setName("Update Async Task");
		// params must hold the URL first and the version second.
		String baseUrl = params[0];
		String version = params[1];
		try {
			String blob = fetchContent(baseUrl);
			if (blob != null) {
				saveVersion(blob, version, uri);
			}
		} catch (IOException e) {
		} catch (RemoteException e) {
		}
		return null;
	}

	private static String fetchContent(String baseUrl) throws IOException {
		String content = null;
		baseUrl = baseUrl.replaceAll(" ", "%20");
		if (!baseUrl.startsWith("https://") && !baseUrl.startsWith("http://")) {
			return content;
		}
		URL url = new URL(baseUrl);
		// Open the input stream
		HttpURLConnection urlConnection = (HttpURLConnection) url
				.openConnection();
		if (urlConnection != null) {
			urlConnection.setRequestMethod("GET");
			urlConnection.setUseCaches(false);
			try {
				InputStream is = urlConnection.getInputStream();
				content = AdUtils.readStream(is);
			} finally {
				try {
					urlConnection.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return content;
	}

	private void saveVersion(String blob, String version, Uri contentUri)
			throws RemoteException {
		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("blob", blob);
		ContentResolver resolver = context.getContentResolver();
		// No selection is passed, so the provider decides which rows the URI covers.
		resolver.update(contentUri, values, null, null);
	}

}
