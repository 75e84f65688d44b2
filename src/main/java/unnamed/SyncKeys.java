/*
 * Names the shared-preferences file and the keys for the local version, the last update time and
 * the cookie.
 */
package unnamed;

public interface SyncKeys {
	public static final String SYNC_PREFS_NAME = "mad_sync";
	public static final String LOCAL_VERSION_KEY = "local_version";
	public static final String LAST_UPDATE_KEY = "last_update";
	public static final String COOKIE_KEY = "mad_cookie";
}
