package unnamed;

// Plain object for Banner content data
public final class DivContent extends ContentBase 
{
	public DivContent(){super();}

	private static final long serialVersionUID = 1L;
}
