// Stand-in for the store billing's purchase record (the verified purchase a store reply gives).
package com.obnevo.scanwords.billing;

public class BillingSecurity {
	public static class VerifiedPurchase {
		public String notificationId, productId, orderId;
		private final boolean purchased;

		public VerifiedPurchase(String notificationId, String productId, String orderId, boolean purchased) {
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchased = purchased;
		}

		public boolean isPurchased() {
			return purchased;
		}
	}
}
