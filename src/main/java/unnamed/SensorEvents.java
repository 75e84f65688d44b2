/*
 * Holds the names of ten change events, from orientationChange to shake, along with a static
 * enabled flag and a listener field. Neither constructor sets anything, so listener is always
 * null.
 */
package unnamed;

public class SensorEvents 
{
	private static String ORIENTATION_EVENT = "orientationChange";
	private static String SIZE_EVENT = "sizeChange";
	private static String NETWORK_EVENT = "networkChange";
	private static String HEADING_EVENT = "headingChange";
	private static String KEYBOARD_EVENT = "keyboardChange";
	private static String LOCATION_EVENT = "locationChange";
	private static String SCREEN_EVENT =  "screenChange";
	private static String STATE_EVENT = "stateChange";
	private static String TILT_EVENT = "tiltChange";
	private static String SHAKE_EVENT = "shake";
	
	private static boolean enabled = true;
	private BannerAnimator listener;
	
	@SuppressWarnings("unused")
	private SensorEvents(BannerAnimator listener) 
	{
	}
	
	public SensorEvents()
	{
		
	}

}
