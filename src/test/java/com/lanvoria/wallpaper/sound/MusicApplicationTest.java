/*
 * Checks the purchase path under Robolectric. startBillingProcess opens BillingActivity as a new
 * task, and the store's answer finishes it. Only a purchased answer sets the full-version flag,
 * and a second MusicApplication on the same base context still sees that flag after onCreate.
 */
package com.lanvoria.wallpaper.sound;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.lanvoria.wallpaper.sound.utility.BillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MusicApplicationTest {
	private final MusicApplication app = (MusicApplication) RuntimeEnvironment.getApplication();

	@Test
	public void buyingOpensThePurchaseScreenAndTheStoreSaysNotPurchased() {
		app.startBillingProcess();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), intent.getComponent().getClassName());
		// An application context can start an activity only with this flag.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// create() runs onCreate, where the store answers at once, so the activity is already
		// finishing and nothing has been stored.
		BillingActivity activity = Robolectric.buildActivity(BillingActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		assertFalse(app.ismFullVersionSupported());
		assertFalse(app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("full_version"));
	}

	@Test
	public void aPurchasedAnswerSetsTheFlagThatTheNextStartReads() {
		// the store's answer that only a test gives
		Robolectric.buildActivity(BillingActivity.class).create().get().onPurchaseFinished(true);
		assertTrue(app.ismFullVersionSupported());

		MusicApplication fresh = new MusicApplication();
		// attachBaseContext is protected, so reflection gives the new application the running
		// app's context, and with it the same preferences, before onCreate.
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, fresh, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		fresh.onCreate();
		assertTrue(fresh.ismFullVersionSupported());
	}
}
