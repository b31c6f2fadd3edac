/*
 * Robolectric test of how CaltedorActivity starts. After setup, the last load, read through
 * Screen, is Screen.LAUNCH_URL, the header is gone and the splash is shown. After six seconds of
 * main-looper time, the splash is gone and the last load is a javascript: URL that calls
 * returnGlobalDynamicVar for g_MajDate.
 */
package com.caltedor.proprete29services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startShowsLaunchPageThenHidesSplashAndAsksPage()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof UIApplication);
		CaltedorActivity activity = Robolectric.buildActivity(CaltedorActivity.class).setup().get();
		
		assertEquals(Screen.LAUNCH_URL, Screen.lastLoaded(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.lay_header).getVisibility());
		assertEquals(View.VISIBLE, Screen.splash(activity).getVisibility());
		
		// Runs every task posted to Robolectric's paused main looper within the next six seconds;
		// without this, the checks below would still see the state straight after setup.
		shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
		assertEquals(View.GONE, Screen.splash(activity).getVisibility());
		assertEquals("javascript:returnGlobalDynamicVar(\"g_MajDate\")", Screen.lastLoaded(activity));
	}
}
