/*
 * Downloads a banner's markup from the address held in its url and hands it to BannerHtmlBuilder
 * to become a full page. Any IOException is logged and becomes a null result.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

final class UrlBannerWrapper 
{
	private static final String logTag = "UrlBannerWrapper";

	static String loadBanner(BannerContent content, Context context)
	{
		String result = null;
		
		String data = null;
		
		try
		{
			data = fetchContent(content.getUrl());
		}
		catch (IOException e)
		{
			Log.e(logTag, "Cant get banner content: " + e.getMessage());
		}
		
		if (data != null)
		{
			// Overwrites the address with the fetched text, so after this call getUrl returns
			// markup rather than the address.
			content.setUrl(data);
			
			result = BannerHtmlBuilder.buildFullHtml(content, context);
		}
		
		return result;
	}

	private static String fetchContent(String url) throws IOException
	{
		String result = null;
		
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("GET");
		connection.setUseCaches(false);
		connection.setDoInput(true);
		
		try
		{
			// getInputStream throws IOException on HTTP error statuses, and loadBanner logs that
			// exception.
			result = AdUtils.readStream(connection.getInputStream());
		}
		finally
		{
			try
			{
			    connection.disconnect();
			}
			catch(Exception ignored) {}
		}
		
		return result;
	}
}
