package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends error reports of a banner to its bug report address (bugreport_url, which BannerParser keeps
 * in the content field).
 */
public final class ErrorReporter {

	/**
	 * Only the nested task is used; no instances.
	 */
	private ErrorReporter() { }

	/**
	 * execute(message, category) POSTs both as a form; banners without an http(s) address send nothing.
	 */
	public static final class ReportTask extends AsyncTask<String, Void, Void> {
		private final BannerContent adConfig;

		public ReportTask(Context context, BannerContent adConfig) {
			this.adConfig = adConfig;
		}

		@Override
		protected Void doInBackground(String... params) {
			// A null config or an address that is not http(s) sends nothing.
			String url = adConfig == null ? null : adConfig.getBugReportUrl();
			if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
				return null;
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				// Enabling output makes the request a POST.
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				// Both params must be non-null, because URLEncoder.encode throws on null; "a b"
				// becomes "message=a+b&category=...".
				out.write(("message=" + URLEncoder.encode(params[0], "UTF-8")
						+ "&category=" + URLEncoder.encode(params[1], "UTF-8")).getBytes("UTF-8"));
				out.close();
				// Reading the response code completes the request.
				Log.d("ErrorReporter", "report sent, response " + conn.getResponseCode());
				conn.disconnect();
			} catch (IOException e) {
				// Failures are only logged.
				Log.e("ErrorReporter", "Cannot send report: " + e.getMessage());
			}
			return null;
		}
	}
}
