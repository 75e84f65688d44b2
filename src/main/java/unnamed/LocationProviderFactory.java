package unnamed;

import android.content.Context;
import android.os.Build;

final public class LocationProviderFactory {

	private LocationProviderFactory() { }
	
	/**
	 * Make appropriate version of LocationProvider depending on OS API
	 * 
	 * @return Corresponding update strategy dependent on current OS API level
	 */
	public static BannerProvider getProvider(Context context) {		
		// API level 9 and below gets LocationUpdatesProvider; later levels get
		// SingleUpdateLocationProvider.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
			return LocationUpdatesProvider.create(context);
		}
		return SingleUpdateLocationProvider.create(context);
	}

}
