/*
 * Tests the map activity against a local CaltedorBackend that is started and stopped around each
 * test, with tags added before the screen opens. open() builds the activity and uses Screen.map to
 * wait for both the map and the closing of the loading dialog, so markers are read only after
 * loading. Tests then check the markers, the info window view, the first camera move's bounds, the
 * route and dial intents the screen starts, and its behaviour when the backend has no tags.
 */
package com.caltedor.proprete29services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.caltedor.backend.CaltedorBackend;
import com.caltedor.proprete29services.maps.GoogleMapGeolocActivity;
import com.caltedor.proprete29services.utilities.Settings;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// The map screen on the map stand-in, with its tags from the backend stand-in
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest
{
	/**
	 * Application id the tags are added under.
	 */
	private static final String APP_ID = Settings.getInstance().getCaltedorAppId();
	
	private final Application application = RuntimeEnvironment.getApplication();
	private CaltedorBackend backend;
	private GoogleMapGeolocActivity activity;
	private GoogleMap map;
	
	@Before
	public void startBackend() throws Exception
	{
		backend = Screen.backend();
	}
	
	@After
	public void stopBackend()
	{
		backend.stop();
	}
	
	// Opens the map screen and waits until the tags are loaded
	private void open() throws Exception
	{
		activity = Robolectric.buildActivity(GoogleMapGeolocActivity.class).setup().get();
		map = Screen.map(activity);
	}
	
	private void openWithTwoTags() throws Exception
	{
		// Two tags: Siège has a phone number and an HTML snippet, Agence has no phone. Between
		// them they set the expected bounds.
		backend.addTag(APP_ID, 1, "Siège", "<b>Quimper</b>", 48.0, -4.1, "0298000000");
		backend.addTag(APP_ID, 2, "Agence", "Brest", 48.4, -4.5, "");
		open();
	}
	
	@Test
	public void tagsBecomeMarkersWithToolTip() throws Exception
	{
		openWithTwoTags();
		assertEquals(2, map.getMarkers().size());
		// Markers keep the tags' order, so index 0 is Siège.
		Marker siege = map.getMarkers().get(0);
		View toolTip = map.getInfoWindowAdapter().getInfoWindow(siege);
		assertEquals("Siège", ((TextView) toolTip.findViewById(R.id.ballon_tv_tile)).getText().toString());
		// The snippet's HTML is rendered, so the text view holds the plain word without the bold
		// tags.
		assertEquals("Quimper", ((TextView) toolTip.findViewById(R.id.ballon_tv_snippet)).getText().toString());
		
		// The first camera move frames every marker. Southwest takes the smallest latitude and
		// longitude, 48.0 and -4.5; northeast takes the largest, 48.4 and -4.1, each drawn from a
		// different tag.
		LatLngBounds shown = map.getCameraMoves().get(0).bounds;
		assertEquals(48.0, shown.southwest.latitude, 0);
		assertEquals(-4.5, shown.southwest.longitude, 0);
		assertEquals(48.4, shown.northeast.latitude, 0);
		assertEquals(-4.1, shown.northeast.longitude, 0);
	}
	
	// The device knows its position, and the app may read it
	private void positionKnown()
	{
		// Granted on the application before the route is asked for.
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(47.9);
		here.setLongitude(-4.0);
		// A last known fix is enough; no location updates are sent.
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}
	
	@Test
	public void routeGoesFromPositionToClickedMarker() throws Exception
	{
		openWithTwoTags();
		positionKnown();
		// Clicking a marker picks the route's destination.
		activity.onMarkerClick(map.getMarkers().get(0));
		activity.findViewById(R.id.btn_route).performClick();
		Intent directions = shadowOf(activity).getNextStartedActivity();
		// saddr is the position 47.9,-4.0 and daddr the clicked marker 48.0,-4.1, with the doubles
		// written as Java prints them.
		assertEquals("http://maps.google.com/maps?saddr=47.9,-4.0&daddr=48.0,-4.1", directions.getDataString());
		// The intent is aimed at the Google Maps app package.
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
	}
	
	@Test
	public void routeWithoutPositionAsksPermissionAndShowsError() throws Exception
	{
		openWithTwoTags();
		// With no permission and no position, the click shows the error toast and requests fine
		// location.
		activity.findViewById(R.id.btn_route).performClick();
		assertEquals(activity.getString(R.string.error_route), ShadowToast.getTextOfLatestToast());
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}
	
	@Test
	public void infoWindowClickCallsMarkersPhone() throws Exception
	{
		openWithTwoTags();
		// Clicking the info window dials the tag's phone number as a tel: URI.
		activity.onInfoWindowClick(map.getMarkers().get(0));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:0298000000", call.getDataString());
	}
	
	@Test
	public void serverErrorShowsNoMarkers() throws Exception
	{
		// The backend holds no tags for the application: it answers 404
		open();
		// A failed load leaves the map empty but does not close the screen.
		assertTrue(map.getMarkers().isEmpty());
		assertFalse(activity.isFinishing());
		// No destination to route to
		positionKnown();
		activity.findViewById(R.id.btn_route).performClick();
		// A known position alone starts no route while no marker has been clicked.
		assertNull(shadowOf(activity).getNextStartedActivity());
		
		activity.findViewById(R.id.btn_back).performClick();
		// The back button finishes the screen.
		assertTrue(activity.isFinishing());
	}
}
