/*
 * Has no layout of its own: onCreate starts the purchase with this activity as listener, and
 * onPurchaseFinished records a purchase in the application, then finishes. The screen therefore
 * ends whichever answer comes.
 */
package com.lanvoria.wallpaper.sound.utility;

import android.app.Activity;
import android.os.Bundle;

import com.lanvoria.wallpaper.sound.MusicApplication;
import com.lanvoria.wallpaper.sound.setting.CONSTANTS;

import store.Store;

/**
 * Asks the store for the full version; a purchased answer turns it on, then the screen closes.
 */
public class BillingActivity extends Activity implements Store.PurchaseListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Store.purchase(this, CONSTANTS.SKU_FULL_VERSION, this);
	}

	@Override
	public void onPurchaseFinished(boolean purchased) {
		if (purchased) {
			((MusicApplication) getApplication()).setFullVesionSupport();
		}
		finish();
	}
}
