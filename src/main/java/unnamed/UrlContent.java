package unnamed;

// Plain object for Banner content data
public final class UrlContent extends ContentBase 
{
	public UrlContent(){super();}

	private static final long serialVersionUID = 1L;
}
