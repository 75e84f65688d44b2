package unnamed;

/**
 * Thrown by RedirectHandler.openConnection when java.net.URL rejects an address (a scheme it has no
 * handler for). Checked, and not an IOException, so resolveRedirects catches it on its own.
 */
final class RedirectException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message carries handler.url, the rejected address.
	 */
	RedirectException(RedirectHandler handler) {
		super("Not an http(s) url: " + handler.url);
	}
}
