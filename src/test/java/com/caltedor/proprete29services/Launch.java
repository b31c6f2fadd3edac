/*
 * Runs the app through a full start as a manual scenario that prints what it shows at each step
 * instead of asserting. It fills the local backend with two modules, using the app icon as their
 * image, and one map tag. It starts the main activity from the package's launch intent and plays
 * the page's load, date answer and map link in turn, advancing the main looper's clock between
 * steps. It then opens the map screen from the intent the link started, and lists its markers and
 * the paths the backend received.
 */
package com.caltedor.proprete29services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.caltedor.backend.CaltedorBackend;
import com.caltedor.proprete29services.maps.GoogleMapGeolocActivity;
import com.caltedor.proprete29services.utilities.Settings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as Android does when its icon is tapped, with the backend stand-in of stubs/ on this machine,
// plays the page's part (no JavaScript runs here) and prints what the screen shows.
// Not a test: run it with  mvn test -Dtest=Launch
@RunWith(RobolectricTestRunner.class)
public class Launch
{
	@Test
	public void launch() throws Exception
	{
		String appId = Settings.getInstance().getCaltedorAppId();
		CaltedorBackend backend = Screen.backend();
		// The path is relative to the working directory, so the run must start from the project
		// root.
		byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		long now = System.currentTimeMillis() / 1000;
		backend.addModule(appId, 0, now, image);
		backend.addModule(appId, 1, now, image);
		backend.addTag(appId, 1, "Propreté 29 Services", "<b>Siège</b>, Quimper", 47.996, -4.102, "0298000000");
		
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.caltedor.proprete29services");
		final CaltedorActivity activity = Robolectric.buildActivity(CaltedorActivity.class, launcher).setup().get();
		WebView webView = Screen.webView(activity);
		// No page really loads, so onPageFinished is called by hand with the launch URL.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, Screen.LAUNCH_URL);
		print("started", activity);
		
		// Advances the main looper's clock by 6 s, so delayed posts due by then run before the
		// next print.
		shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
		print("after 6 s", activity);
		
		// The page answers returnGlobalDynamicVar("g_MajDate")
		((CaltedorActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).GetGlobalDinamicVar("");
		final File images = new File(activity.getFilesDir(), "backgroundImages");
		// The result is ignored, so the scenario goes on and prints whatever state it reached.
		Screen.waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				return Screen.lastLoaded(activity).contains("SavePathAndShowBackGroundOnIndex");
			}
		});
		// Another 7 s of looper time lets work delayed after the update run before the image list
		// is printed.
		shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
		print("background images " + String.join(", ", images.list()), activity);
		
		// The page's "Nous trouver" link opens the map screen
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "file:///android_asset/www/geolocation.html");
		// The link is expected to have started the map screen; that intent is reused to build it.
		Intent mapIntent = shadowOf(activity).getNextStartedActivity();
		GoogleMap map = Screen.map(Robolectric.buildActivity(GoogleMapGeolocActivity.class, mapIntent).setup().get());
		for(Marker marker : map.getMarkers())
			System.out.println("== map screen: marker " + marker.getTitle() + " (" + marker.getSnippet() + ")");
		System.out.println("backend saw: " + backend.requests);
		backend.stop();
	}
	
	private static void print(String moment, CaltedorActivity activity)
	{
		// Header and splash print as shown only when VISIBLE; INVISIBLE and GONE both print
		// hidden.
		System.out.println("== " + moment + ": page " + Screen.lastLoaded(activity)
				+ " | header " + (activity.findViewById(R.id.lay_header).getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ " | splash " + (Screen.splash(activity).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
	}
}
