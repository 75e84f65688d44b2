/*
 * Checked exception, extending Throwable, that marks a 204 No Content answer from the server.
 */
package unnamed;

public final class NoContentException extends Throwable {

}
