/*
 * Wraps a markup fragment, taken from the content's url, in a complete HTML page whose head
 * carries the viewport meta, title, three provider-stored script blobs and the body style. Every
 * head insertion goes right after "<head>", so the tag inserted last appears first. buildSkeleton
 * builds only that head, without the page wrappers.
 */
package unnamed;

import android.content.Context;

final class BannerHtmlBuilder
{
	static String buildFullHtml(BannerContent content, Context context)
	{
	    StringBuilder result = null;

		String source = content.getUrl();

		// A null url makes this constructor throw NullPointerException.
		result = new StringBuilder(source);
			
		StringBuffer buffer = new StringBuffer(BaseBannerWrapper.headOpen + BaseBannerWrapper.headClose);			
			
		buffer.insert(BaseBannerWrapper.headOpen.length(), BaseBannerWrapper.titleTag);
		// Inserted at the same offset as the title, so the viewport meta ends up ahead of it.
		// Final head order: style, bridge, ormma, mraid, viewport, title.
		buffer.insert(BaseBannerWrapper.headOpen.length(), BaseBannerWrapper.viewportMeta);
			
		buffer = BaseBannerWrapper.injectMraid(buffer, context);
		buffer = BaseBannerWrapper.injectOrmma(buffer, context);
		buffer = BaseBannerWrapper.injectOrmmaBridge(buffer, context);
			
		buffer = BaseBannerWrapper.injectBodyStyle(buffer);
		
		// Inserting each piece at 0, innermost first, yields html, head, body, div, then the
		// fragment. The appends close div, body and html in matching order.
		result.insert(0, BaseBannerWrapper.divOpen).insert(0, BaseBannerWrapper.bodyOpen).insert(0, buffer.toString()).insert(0, BaseBannerWrapper.htmlOpen);
		result.append(BaseBannerWrapper.divClose).append(BaseBannerWrapper.bodyClose).append(BaseBannerWrapper.htmlClose);
			
		return result.toString();
	}

	@SuppressWarnings("unused")
	private static StringBuffer buildSkeleton(Context context)
	{
	    StringBuffer result = new StringBuffer(BaseBannerWrapper.headOpen + BaseBannerWrapper.headClose);

		result.insert(BaseBannerWrapper.headOpen.length(), BaseBannerWrapper.titleTag);
		result.insert(BaseBannerWrapper.headOpen.length(), BaseBannerWrapper.viewportMeta);
				
		result = BaseBannerWrapper.injectMraid(result, context);
		result = BaseBannerWrapper.injectOrmma(result, context);
		result =  BaseBannerWrapper.injectOrmmaBridge(result, context);

		result = BaseBannerWrapper.injectBodyStyle(result);

		return result;
	}
}
