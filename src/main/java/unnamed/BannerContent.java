/*
 * Abstract type for one ad's content: a type-keyed factory plus paired getters and setters that
 * ContentBase implements with plain fields. create maps a type string to DivContent, HtmlContent,
 * ScriptContent or UrlContent. That concrete class alone later decides how
 * BaseBannerWrapper.buildHtml renders the content. The type is Serializable, so content can sit
 * inside Serializable holders such as ContentGroup.
 */
package unnamed;

import java.io.Serializable;

public abstract class BannerContent implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Matching is exact and case-sensitive: "script" yields ScriptContent, while "Script" throws
	 * UnknownContentException. A null type throws NullPointerException from equals before any
	 * branch is taken.
	 */
	public static BannerContent create(String type) throws UnknownContentException
	{
		ContentBase result = null;
		if (type.equals(ContentType.divType)) 
		{
			result = new DivContent();
		} 
		else if (type.equals(ContentType.htmlType))
		{
			result = new HtmlContent();
		}
		else if (type.equals(ContentType.scriptType))
		{
			result = new ScriptContent();
		}
		else if (type.equals(ContentType.urlType))
		{
			result = new UrlContent();
		}
		else
		{
			throw new UnknownContentException(type);
		}
		return result;
	}
	
	public abstract void setFileName(String arg);
	public abstract String getFileName();
	public abstract void setInnerOpen(Boolean innerOpen);
	public abstract Boolean getInnerOpen();
	
	public abstract void setActionType(String actionType);
	public abstract String getActionType();
	
	public abstract void setTitle(String title);
	public abstract String getTitle();
	
	public abstract void setDescription(String description);
	public abstract String getDescription();
	
	public abstract void setClickUrl(String clickUrl);
	public abstract String getClickUrl();
	
	public abstract void setImageUrl(String imageUrl);
	public abstract String getImageUrl();

	public abstract void setDuration(Long duration);
	public abstract Long getDuration();
	
	public abstract void setBugReportUrl(String bugReportUrl);
	public abstract String getBugReportUrl();
	
	public abstract void setUrl(String url);
	public abstract String getUrl();
	
	public abstract void setSourceType(String sourceType);
	public abstract String getSourceType();

	/**
	 * Primitive int, unlike the boxed duration and innerOpen, so it cannot be null and reads 0
	 * until set.
	 */
	public abstract void setRotationAnimation(int rotationAnimation);
	public abstract int getRotationAnimation();
	
	public abstract void setApi(String api);
	public abstract String getApi();
	
	/**
	 * Private tag-name strings; the nested class has no accessors, so only code within
	 * BannerContent can read them.
	 */
	public static final class ContentTags 
	{
		private static String mraidTag = "mraid";
		private static String htmlTag = "html";
		private static String htmlTags = "htmltags";
		private static String vendorTag = "vendor";
	}
	
    /**
     * Private action-name strings such as "open_url", readable only from within BannerContent.
     */
    public static final class ContentActions {
    	private static String installApp = "install_app";
    	private static String openUrl = "open_url";
    	private static String playVideo = "play_video";	
    	private static String playAudio = "play_audio";
    	private static String openMap = "open_map";
    	private static String makeCall = "make_call";
    	private static String sendMail = "send_mail";
    	private static String sendSms = "send_sms";	
    	private static String storePicture = "store_picture";
    	private static String createEvent = "create_event";
    }
    
    public abstract void setBaseUrl(String baseUrl);
    public abstract String getBaseUrl();
    /**
     * Private banner-kind literals; the first is spelled "standart", and that exact spelling is
     * the stored value.
     */
    private static String standardType = "standart";
    private static String interstitialType = "interstitial";
}
