/*
 * Content class whose url carries a whole HTML document that buildHtml injects into.
 */
package unnamed;

public final class HtmlContent extends ContentBase 
{
	public HtmlContent(){super();}

	private static final long serialVersionUID = 1L;
}
