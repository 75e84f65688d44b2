/*
 * Mutable holder that implements every abstract accessor of BannerContent with a plain field, and
 * is shared by the four concrete content classes. The subclasses add no state, so which one an
 * object is matters only to the instanceof checks in BaseBannerWrapper.buildHtml. The meaning of
 * the url field shifts with that class: body markup for DivContent, a full document for
 * HtmlContent, script text for ScriptContent, and a fetch address for UrlContent, which
 * UrlBannerWrapper overwrites with the fetched text. Setters store values as given, with no
 * checks.
 */
package unnamed;

import java.io.Serializable;

// Plain object for Banner content data
abstract class ContentBase extends BannerContent implements Serializable
{
	/**
	 * Fixed value, so serialized instances stay readable across builds as long as the field layout
	 * is compatible.
	 */
	private static final long serialVersionUID = 1L;

	
	/**
	 * The constructor sets nothing, so every field starts null, except rotationAnimation, which
	 * starts at 0.
	 */
	private String title;    
    private String description;
    private String clickUrl;
    private String imageUrl;

    /**
     * Boxed, so an unset duration reads as null rather than 0.
     */
    private Long duration;
    
    private String bugReportUrl;
    private String url;
    private String sourceType;
    private int rotationAnimation;
    
    private String baseUrl;
    
    private String fileName;
    /**
     * A Boolean, so getInnerOpen can return null as well as true or false.
     */
    private Boolean innerOpen;
    
    private String actionType;
    
    private String api;
	
	public ContentBase(){}
	
	public String getTitle() 
	{
		return title;
	}

	public void setTitle(String title) 
	{
		this.title = title;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public String getClickUrl() 
	{
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) 
	{
		this.clickUrl = clickUrl;
	}

	public String getImageUrl() 
	{
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) 
	{
		this.imageUrl = imageUrl;
	}

	public Long getDuration() 
	{
		return duration;
	}

	public void setDuration(Long duration) 
	{
		this.duration = duration;
	}

	public String getBugReportUrl() 
	{
		return bugReportUrl;
	}

	public void setBugReportUrl(String bugReportUrl) 
	{
		this.bugReportUrl = bugReportUrl;
	}

	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	public String getSourceType() 
	{
		return sourceType;
	}

	public void setSourceType(String sourceType) 
	{
		this.sourceType = sourceType;
	}

	public int getRotationAnimation() 
	{
		return rotationAnimation;
	}

	public void setRotationAnimation(int rotationAnimation) 
	{
		this.rotationAnimation = rotationAnimation;
	}

	public String getBaseUrl() 
	{
		return baseUrl;
	}
	
	public void setBaseUrl(String baseUrl) 
	{
		this.baseUrl = baseUrl;
	}

	public String getFileName() 
	{
		return fileName;
	}

	public void setFileName(String fileName) 
	{
		this.fileName = fileName;
	}

	/**
	 * @return the innerOpen
	 */
	@Override
	public Boolean getInnerOpen()
	{
		return innerOpen;
	}

	/**
	 * @param innerOpen the innerOpen to set
	 */
	@Override
	public void setInnerOpen(Boolean innerOpen)
	{
		this.innerOpen = innerOpen;
	}
	
	/**
	 * @return the actionType
	 */
	@Override
	public String getActionType()
	{
		return actionType;
	}

	/**
	 * @param actionType the actionType to set
	 */
	@Override
	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}

	/**
	 * @return the api
	 */
	@Override
	public String getApi()
	{
		return api;
	}

	/**
	 * @param api the api to set
	 */
	@Override
	public void setApi(String api)
	{
		this.api = api;
	}
}
