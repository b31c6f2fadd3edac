package com.caltedor.proprete29services;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.caltedor.backend.CaltedorBackend;
import com.caltedor.proprete29services.maps.GoogleMapGeolocActivity;
import com.caltedor.proprete29services.utilities.Settings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

// What the tests and the launcher read of the main screen, and how they wait for the app's background work
class Screen
{
	static final String LAUNCH_URL = "file:///android_asset/www/index.html";
	
	// The backend stand-in, where the settings' base URL points
	static CaltedorBackend backend() throws IOException
	{
		// The backend listens on the base URL's port, so the app's requests reach it.
		return new CaltedorBackend(URI.create(Settings.getInstance().getBaseUrl()).getPort());
	}
	
	// CaltedorActivity's frame: the header and the web view in a column, then the splash on top
	static ViewGroup frame(CaltedorActivity activity)
	{
		// The first child of android.R.id.content is the activity's root frame.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}
	
	static WebView webView(CaltedorActivity activity)
	{
		// Found by position: header at 0, web view at 1 in the column. Reordering the layout
		// breaks every caller.
		return (WebView) ((ViewGroup) frame(activity).getChildAt(0)).getChildAt(1);
	}
	
	static View splash(CaltedorActivity activity)
	{
		// The splash is the frame's second child, drawn over the column.
		return frame(activity).getChildAt(1);
	}
	
	static String lastLoaded(CaltedorActivity activity)
	{
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}
	
	// Runs the main looper until the app's background threads have brought about the condition (10 s at most)
	static boolean waitFor(Callable<Boolean> condition) throws Exception
	{
		// At most 200 × 50 ms = 10 s of real time. The main looper is idled each round so results
		// posted by background threads are delivered.
		for(int i = 0; i < 200 && !condition.call(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, so false means a timeout. Callers assert it where it matters.
		return condition.call();
	}
	
	// The map of a map screen, once its tags are loaded (the loading dialog dismissed)
	static GoogleMap map(GoogleMapGeolocActivity activity) throws Exception
	{
		// A one-element array lets the anonymous callback hand back the map.
		final GoogleMap[] map = new GoogleMap[1];
		((MapView) activity.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				map[0] = googleMap;
			}
		});
		waitFor(new Callable<Boolean>()
		{
			@Override
			public Boolean call()
			{
				// Expects the map screen to have shown its loading dialog. With no dialog yet,
				// this line throws.
				return map[0] != null && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return map[0];
	}
}
