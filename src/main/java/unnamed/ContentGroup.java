/*
 * Serializable holder that pairs an ad space id and a refresh time with an ordered list of
 * BannerContent. getContents returns the list itself, so changes made by callers alter the group.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// Plain object to group banner content and display data
public final class ContentGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long spaceId;
    private long refreshTime;
	
	private List<BannerContent> contents = new ArrayList<BannerContent>();

	private long getSpaceId() 
	{
		return spaceId;
	}

	public final void setSpaceId(long spaceId) 
	{
		this.spaceId = spaceId;
	}

	public final long getRefreshTime() 
	{
		return refreshTime;
	}

	public final void setRefreshTime(long refreshTime) 
	{
		this.refreshTime = refreshTime;
	}

	public final List<BannerContent> getContents() 
	{
		return contents;
	}
	
	@SuppressWarnings("unused")
	private void setContents(List<BannerContent> contents) 
	{
		this.contents = contents;
	}

	public final void addContent(BannerContent content)
	{
		contents.add(content);
	}
	
	private void removeContent(BannerContent content)
	{
		// Matches by equals, which none of the content classes override, so only the identical
		// object is removed, and only its first occurrence.
		if (contents.contains(content))
		{
			contents.remove(content);
		}
	}
	
	private void removeContentAt(int index)
	{
		// Indexes outside 0 to size-1 are ignored rather than throwing.
		if (index < contents.size() && index >= 0)
		{
			contents.remove(index);
		}
	}
	
	private BannerContent getContentAt(int index)
	{
		BannerContent result = null;
		
		// An out-of-range index returns null instead of throwing.
		if (index < contents.size() && index >= 0)
		{
			result = contents.get(index);
		}
		
		return result;
	}
}
