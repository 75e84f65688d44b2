// Stand-in for the store's in-app billing helper. Billing is reported as supported, and every
// purchase request is answered unpaid. Only a test's own call to storeAnswer(..., true) can mark
// a purchase paid; nothing in the app calls it.
package com.obnevo.scanwords.billing;

import android.content.Context;
import android.os.Handler;

public class BillingHelper {
	public static BillingSecurity.VerifiedPurchase latestPurchase;
	private static Handler mCompletedHandler;
	private static int mOrders = 0;

	public static void setCompletedHandler(Handler h) {
		mCompletedHandler = h;
	}

	public static boolean isBillingSupported() {
		return true;
	}

	public static void requestPurchase(Context activity, String itemId) {
		storeAnswer(itemId, false);
	}

	public static void confirmTransaction(String[] notificationIds) {
	}

	/** The store's answer to a purchase: it is recorded first, then the handler is told. */
	public static synchronized void storeAnswer(String itemId, boolean paid) {
		mOrders++;
		latestPurchase = new BillingSecurity.VerifiedPurchase("n" + mOrders, itemId, "order" + mOrders, paid);
		if (mCompletedHandler != null)
			mCompletedHandler.sendEmptyMessage(0);
	}
}
