package store;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which cannot be had here: every purchase
 * answers "not purchased".
 */
public final class Store {

	public interface PurchaseListener {
		void onPurchaseFinished(boolean purchased);
	}

	public static void purchase(Activity activity, String productId, PurchaseListener listener) {
		listener.onPurchaseFinished(false);
	}
}
