/*
 * Turns a BannerContent into an HTML string, choosing the build by the content's concrete class.
 * DivContent pages and fetched UrlContent pages are assembled by BannerHtmlBuilder. HtmlContent
 * markup gets scripts inserted into its own head, and ScriptContent text is placed in a freshly
 * built head. Every inject method inserts right after the first "<head>" and returns the same
 * buffer, so chained calls stack in reverse: the last tag injected appears first. The three blob
 * injectors read the last row of a content provider table through the Context's ContentResolver;
 * when no row exists they log an error and skip the insertion.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import unnamed.MadContract.*;

// Applies specific content wrapper depending on content type
public final class BaseBannerWrapper 
{
    private static final String logTag = "BaseBannerWrapper";
	
    public static String htmlOpen = "<html>";
	public static String htmlClose = "</html>";
	public static String headOpen = "<head>";
	public static String headClose = "</head>";
	/**
	 * Removes default margins and centres the body's children both horizontally and vertically
	 * using the -webkit-box flex model.
	 */
	private static String bodyStyle = "<style>" +
			"body{" +
				"margin:0;"+
				"padding:0;" +
				"display:-webkit-box;" +
				"-webkit-box-orient:horizontal;" +
				"-webkit-box-pack:center;" +
				"-webkit-box-align:center;" +
			"}" +
		"</style>";

	public static String viewportMeta = "<meta name=\"viewport\" content=\"user-scalable=no initial-scale=1.0 target-densitydpi=medium-dpi width=320\"/>";
		
	public static String titleTag = "<title>Advertisement</title>";
	private static String scriptOpen = "<script type=\"text/javascript\">";
	private static String scriptClose = "</script>";
	public static String bodyOpen = "<body style=\"margin:0; padding:0; overflow:hidden; background-color:transparent;\">";
	public static String bodyClose = "</body>";
	public static String divOpen = "<div align=\"center\">";
	public static String divClose = "</div>";

	private BannerContent content;
	private Context context;
	
	public BaseBannerWrapper(BannerContent content, Context context)
	{
		this.content = content;
		this.context = context;
	}
	
	/**
	 * Returns null when content is null or is none of the four content subclasses, and for
	 * UrlContent when the fetch fails.
	 */
	public final String buildHtml()
	{
		String result = null;

		if (content instanceof DivContent)
		{
			result = BannerHtmlBuilder.buildFullHtml(content, context);
		}
		else if (content instanceof HtmlContent)
		{
			// The calls run innermost first, so the finished head begins with body style, then
			// bridge, ormma, mraid, builder.js and event_reporter.js, followed by the document's
			// own head content.
			result = injectBodyStyle(
					injectOrmmaBridge(
					injectOrmma(
					injectMraid(
					injectBuilderScript(
					injectEventReporterScript(new StringBuffer(content.getUrl()))), context), context), context)).toString();
		}
		else if (content instanceof ScriptContent)
		{
			// builder stays empty until the wrappers are added, so the body holds only an empty
			// centred div; the script itself lives in the head.
			StringBuilder builder = new StringBuilder();
			StringBuilder scriptBuilder = new StringBuilder(content.getUrl());

			StringBuffer buffer = new StringBuffer(headOpen + headClose);
			buffer.insert(headOpen.length(), titleTag);
			buffer.insert(headOpen.length(), viewportMeta);
			
			// Wraps scriptBuilder in script tags in place and inserts it. The returned buffer is
			// the same object, so ignoring the return value loses nothing.
			injectScript(buffer, scriptBuilder);
			buffer = injectEventReporterScript(buffer);
			buffer = injectBuilderScript(buffer);
			buffer = injectMraid(buffer, context);
			buffer = injectOrmma(buffer, context);

			buffer = injectOrmmaBridge(buffer, context);
			buffer = injectBodyStyle(buffer);
			
			builder.insert(0, divOpen).insert(0, bodyOpen).insert(0, buffer.toString()).insert(0, htmlOpen);
			builder.append(divClose).append(bodyClose).append(htmlClose);
			
			result = builder.toString();
		}
		else if (content instanceof UrlContent)
		{
			// Fetches over the network synchronously, and the fetched text replaces the content's
			// url.
			result = UrlBannerWrapper.loadBanner(content, context);
		}
		
		return result;
	}
	
	public static StringBuffer injectOrmmaBridge(StringBuffer buffer, Context context)
	{
		String blob = null;
		// The offset is computed before the query. If the buffer lacks "<head>", indexOf gives -1
		// and the insert lands at offset 5.
		int index = buffer.indexOf(headOpen) + headOpen.length();

		// Queries every row of the bridge table, reading only the blob column; no selection or
		// sort order is passed.
		Cursor cursor = context.getContentResolver().query(
				MadContract.OrmmaBridgeTable.contentUri,
				new String[] { OrmmaBridgeColumns.blobColumn },
				null, null, null);

		// A null cursor or zero rows leaves the buffer unchanged; a non-null cursor is still
		// closed.
		if (cursor == null || cursor.getCount() == 0) {
			Log.e(logTag, "No data found for OrmmaBridge");
			if (cursor != null) {
				cursor.close();
			}
		} else {
			// With no sort order given, the "last" row is whatever the provider returns last, and
			// its blob is used as the script body.
			cursor.moveToLast();

			blob = cursor.getString(0);
			
			buffer.insert(index, 
					"<script type=\"text/javascript\"> " + blob + "</script>");

			cursor.close();
		}

		return buffer;
	}
	
	/*
	 * Injects the body style CSS
	 */
	public static StringBuffer injectBodyStyle(StringBuffer buffer)
	{
		int index = buffer.indexOf(BaseBannerWrapper.headOpen) + BaseBannerWrapper.headOpen.length();
		buffer.insert(index, bodyStyle);
		return buffer;
	}
	
	public static StringBuffer injectOrmma(StringBuffer buffer, Context context)
	{
		String blob = null;
		int index = buffer.indexOf(headOpen) + headOpen.length();

		Cursor cursor = context.getContentResolver().query(
				MadContract.OrmmaTable.contentUri,
				new String[] { OrmmaColumns.blobColumn },
				null, null, null);

		if (cursor == null || cursor.getCount() == 0) {
			Log.e(logTag, "No data found for Ormma");
			if (cursor != null) {
				cursor.close();
			}
		} else {
			cursor.moveToLast();

			blob = cursor.getString(0);
			
			buffer.insert(index, 
					"<script type=\"text/javascript\">" + blob + "</script>");

			cursor.close();
		}

		return buffer;
	}
	
	public static StringBuffer injectMraid(StringBuffer buffer, Context context)
	{
		String blob = null;
		int index = buffer.indexOf(headOpen) + headOpen.length();
				
		Cursor cursor = context.getContentResolver().query(
				MadContract.MraidTable.contentUri,
				new String[] { MraidColumns.blobColumn },
				null, null, null);

		if (cursor == null || cursor.getCount() == 0) {
			Log.e(logTag, "No data found for Mraid");
			if (cursor != null) {
				cursor.close();
			}
		} else {
			cursor.moveToLast();

			blob = cursor.getString(0);
			
			buffer.insert(index, 
					"<script type=\"text/javascript\">" + blob + "</script>");

			cursor.close();
		}

		return buffer;
	}

	@Deprecated
	public static StringBuffer injectBuilderScript(StringBuffer buffer)
	{
		// The relative src resolves against whatever base URL the page is loaded with.
		String script = "<script src=\"builder.js\" type=\"text/javascript\"></script>";
		int index = buffer.indexOf(BaseBannerWrapper.headOpen) + BaseBannerWrapper.headOpen.length();
		return buffer.insert(index, script);
	}
	
	public static StringBuffer injectEventReporterScript(StringBuffer buffer)
	{
		String script = "<script src=\"event_reporter.js\" type=\"text/javascript\"></script>";
		int index = buffer.indexOf(BaseBannerWrapper.headOpen) + BaseBannerWrapper.headOpen.length();
		return buffer.insert(index, script);
	}
		
	/**
	 * Mutates the passed builder by wrapping it in scriptOpen and scriptClose, so calling twice
	 * with the same builder nests the tags.
	 */
	public static StringBuffer injectScript(StringBuffer buffer, StringBuilder script)
	{
		script.insert(0, scriptOpen);
		script.append(scriptClose);
		
		int index = buffer.indexOf(BaseBannerWrapper.headOpen) + BaseBannerWrapper.headOpen.length();
		return buffer.insert(index, script.toString());
	}
}
