// Stand-in for the store's in-app billing service. The store itself is not here: the service
// only has to start; BillingHelper answers the purchase requests.
package com.obnevo.scanwords.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
