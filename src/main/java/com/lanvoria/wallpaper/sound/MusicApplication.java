/*
 * Keeps an app-wide full-version flag, stored in the private "MyPrefs" preferences under
 * "full_version", and launches BillingActivity. onCreate opens the preferences and loads the flag,
 * so it must run before setFullVesionSupport touches the static field.
 */
package com.lanvoria.wallpaper.sound;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanvoria.wallpaper.sound.setting.CONSTANTS;
import com.lanvoria.wallpaper.sound.utility.BillingActivity;

public class MusicApplication extends Application implements
																	CONSTANTS {
	private boolean mFullVersionSupported = false;
	private static SharedPreferences sharedpreferences;


	public boolean ismFullVersionSupported() {
		return mFullVersionSupported;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		sharedpreferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

		checkVersionSupported();
	}


	private void checkVersionSupported() {
		this.mFullVersionSupported = sharedpreferences.getBoolean("full_version", false);
	}


	/**
	 * Sets the flag and saves it with commit, which writes synchronously. Nothing here sets it
	 * back to false.
	 */
	public void setFullVesionSupport() {
		mFullVersionSupported = true;

		SharedPreferences.Editor editor = sharedpreferences.edit();

		editor.putBoolean("full_version", mFullVersionSupported);

		editor.commit();

	}


	public void startBillingProcess() {

		Intent myIntent = new Intent(this, BillingActivity.class);

		// Needed because the activity is started from the application context, not from an
		// activity.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(myIntent);

	}

}
