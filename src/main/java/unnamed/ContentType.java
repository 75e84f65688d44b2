/*
 * String keys that BannerContent.create maps to the four content subclasses.
 */
package unnamed;

interface ContentType 
{
	String divType = "div";
	String htmlType = "html";
	String scriptType = "script";
	String urlType = "url";
}
