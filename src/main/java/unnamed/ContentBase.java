package unnamed;

import java.io.Serializable;

// Plain object for Banner content data
abstract class ContentBase extends BannerContent implements Serializable
{
	private static final long serialVersionUID = 1L;

	
	private String title;    
    private String description;
    private String clickUrl;
    private String imageUrl;

    /**
     * This is a boxed Long, so it stays null until it is set; unboxing it before then throws.
     */
    private Long expireTime;
    
    private String content;
    private String url;
    private String mimeType;
    private int width;
    
    private String baseUrl;
    
    private String fileName;
    /**
     * A Boolean, so getLoaded can return null as well as true or false.
     */
    private Boolean loaded;
    
    private String version;
    
    private String etag;
	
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

	public Long getExpireTime() 
	{
		return expireTime;
	}

	public void setExpireTime(Long expireTime) 
	{
		this.expireTime = expireTime;
	}

	public String getContent() 
	{
		return content;
	}

	public void setContent(String content) 
	{
		this.content = content;
	}

	/**
	 * The HTML and script wrappers read the markup itself through this getter, and the URL wrapper
	 * overwrites it with the fetched body.
	 */
	public String getUrl() 
	{
		return url;
	}

	public void setUrl(String url) 
	{
		this.url = url;
	}

	public String getMimeType() 
	{
		return mimeType;
	}

	public void setMimeType(String mimeType) 
	{
		this.mimeType = mimeType;
	}

	public int getWidth() 
	{
		return width;
	}

	public void setWidth(int width) 
	{
		this.width = width;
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
	 * @return the loaded
	 */
	@Override
	public Boolean getLoaded()
	{
		return loaded;
	}

	/**
	 * @param loaded the loaded to set
	 */
	@Override
	public void setLoaded(Boolean loaded)
	{
		this.loaded = loaded;
	}
	
	/**
	 * @return the version
	 */
	@Override
	public String getVersion()
	{
		return version;
	}

	/**
	 * @param version the version to set
	 */
	@Override
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * @return the etag
	 */
	@Override
	public String getEtag()
	{
		return etag;
	}

	/**
	 * @param etag the etag to set
	 */
	@Override
	public void setEtag(String etag)
	{
		this.etag = etag;
	}
}
