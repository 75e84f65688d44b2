/*
 * Applies the same head injections as the HtmlContent branch of buildHtml, treating the content's
 * url as a full document that contains "<head>".
 */
package unnamed;

import android.content.Context;

/*
 * Injects the ad scripts and body style into the given html
 */
final class SimpleHtmlBuilder
{
	static String buildSimpleHtml(BannerContent content, Context context)
	{
	    StringBuffer result = null;

		String source = content.getUrl();

		result = new StringBuffer(source);
			
		result = BaseBannerWrapper.injectEventReporterScript(result);
		result = BaseBannerWrapper.injectBuilderScript(result);
						
		result = BaseBannerWrapper.injectMraid(result, context);
		result = BaseBannerWrapper.injectOrmma(result, context);
		result =  BaseBannerWrapper.injectOrmmaBridge(result, context);
			
		// Inserted last, so the style ends up first inside head, ahead of the bridge, ormma,
		// mraid, builder and event reporter tags.
		result = BaseBannerWrapper.injectBodyStyle(result);

		return result.toString();
	}
}
