/*
 * Content class whose url holds bare script text, which buildHtml wraps and places in a new head.
 */
package unnamed;

public final class ScriptContent extends ContentBase 
{
	public ScriptContent(){super();}
	
	private static final long serialVersionUID = 1L;
}
