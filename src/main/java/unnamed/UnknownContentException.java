/*
 * Thrown by BannerContent.create for an unrecognised type. It extends Throwable directly, so catch
 * (Exception) does not catch it.
 */
package unnamed;

public final class UnknownContentException extends Throwable
{
	private static final long serialVersionUID = 1L;
	private String type;
	
	public UnknownContentException(String type)
	{
		super();
		
		this.type = type;
	}
	
	private String getType()
	{
		return type;
	}
}
