/*
 * Loader variant that sends no request: the given URL becomes the single UrlContent of a new
 * group, so the handler always receives message 1000.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

public final class FallbackBannerLoader extends BannerLoader {

	public FallbackBannerLoader(Handler handler, Context context) {
		super(handler, context);
	}

	@Override
	final ContentGroup loadBanner(String url) {
        BannerContent urlContent = new UrlContent();
			urlContent.setUrl(url);
		
		ContentGroup contentGroup = new ContentGroup();
		contentGroup.addContent(urlContent);
		return contentGroup;
	}

}
