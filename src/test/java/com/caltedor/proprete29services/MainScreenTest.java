/*
 * Drives the main activity as its web page would. Each test calls the web view client's
 * shouldOverrideUrlLoading, its page callbacks and the Android JavaScript interface directly. The
 * results are checked through Robolectric shadows: started intents, dialogs, preferences, logs and
 * view visibility. start() builds a resumed activity before each test and clears what it started
 * at launch, so nextStarted() sees only what the test triggers. A nested content provider answers
 * contact lookups, and the position test reads the shared settings after a simulated GPS fix.
 */
package com.caltedor.proprete29services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caltedor.proprete29services.maps.GoogleMapGeolocActivity;
import com.caltedor.proprete29services.utilities.Settings;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

// The main screen: after load, links, contacts, PayPal pages, analytics and position; the test plays the web view, calling the client and the "Android" interface
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Prefix of the asset page URLs passed to the client.
	 */
	private static final String WWW = "file:///android_asset/www/";
	
	/**
	 * Kept to drive pause and resume, which the navigation tests rely on.
	 */
	private ActivityController<CaltedorActivity> controller;
	private CaltedorActivity activity;
	private WebView webView;
	private WebViewClient client;
	
	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(CaltedorActivity.class).setup();
		activity = controller.get();
		webView = Screen.webView(activity);
		// The client the activity set on its web view; its callbacks are what the tests call.
		client = shadowOf(webView).getWebViewClient();
		// The screens the tests look for come after the location permission's request
		shadowOf(activity).clearNextStartedActivities();
	}
	
	private boolean click(String url)
	{
		// True means the client handled the URL itself and the web view must not load it.
		return client.shouldOverrideUrlLoading(webView, url);
	}
	
	private Intent nextStarted()
	{
		// Pops the oldest started intent not yet read; null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}
	
	@Test
	public void openedBeforeGivesPageLastDateAndSavedLogin()
	{
		// The email and password are taken from the URL's query, and the URL counts as handled.
		assertTrue(click(WWW + "save_email_password?email=marie@proprete29.fr&password=secret"));
		// The first screen is paused before a second one starts, as when the app is left and
		// reopened.
		controller.pause();
		
		CaltedorActivity again = Robolectric.buildActivity(CaltedorActivity.class).setup().get();
		// 6 s of looper time lets the delayed hand-over to the page run. Its last call must pass
		// the saved login as two quoted strings.
		shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
		assertEquals("javascript:setEmailPasswordSaved(\"marie@proprete29.fr\",\"secret\")", Screen.lastLoaded(again));
	}
	
	@Test
	public void loginLackingAValueIsNotSaved()
	{
		// Four URLs, each lacking a value: an empty email, no query at all, no password parameter,
		// and a password with no value. None of them may store a password.
		click(WWW + "save_email_password?email=&password=secret");
		click(WWW + "save_email_password");
		click(WWW + "save_email_password?email=marie@proprete29.fr");
		click(WWW + "save_email_password?email=marie@proprete29.fr&password");
		assertFalse(activity.getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE).contains("password"));
	}
	
	@Test
	public void linksOpenOutside()
	{
		String[][] links = { { "https://www.facebook.com/proprete29", Intent.ACTION_VIEW }, { "https://twitter.com/proprete29", Intent.ACTION_VIEW },
				{ "https://www.youtube.com/proprete29", Intent.ACTION_VIEW }, { "http://www.proprete29.fr", Intent.ACTION_VIEW },
				{ "mailto:contact@proprete29.fr", Intent.ACTION_VIEW }, { "tel:0298000000", Intent.ACTION_DIAL } };
		for(String[] link : links)
		{
			// Pause and resume before each link, because after one navigation the screen starts
			// nothing more until it is resumed.
			controller.pause().resume();
			assertTrue(click(link[0]));
			Intent opened = nextStarted();
			// Web and mail links open with ACTION_VIEW and tel: opens the dialer with ACTION_DIAL.
			// The intent data is the URL unchanged.
			assertEquals(link[1], opened.getAction());
			assertEquals(link[0], opened.getDataString());
		}
	}
	
	@Test
	public void oneNavigationUntilResumed()
	{
		assertTrue(click(WWW + "geolocation.html"));
		assertEquals(GoogleMapGeolocActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Further links before a resume start nothing, whatever their kind.
		click(WWW + "geolocation.html");
		click("https://www.facebook.com/proprete29");
		assertNull(nextStarted());
		
		// The resume re-arms navigation.
		controller.pause().resume();
		click(WWW + "geolocation.html");
		assertEquals(GoogleMapGeolocActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
	
	// The device's contacts: a phone lookup finds a row when the number is one of the contacts
	public static class Contacts extends ContentProvider
	{
		/**
		 * Numbers that count as known contacts; they are filled through the instance
		 * setupContentProvider returns.
		 */
		final Set<String> numbers = new HashSet<String>();
		
		@Override
		public boolean onCreate()
		{
			return true;
		}
		
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// The columns follow the caller's projection, and a row holds three values.
			MatrixCursor cursor = new MatrixCursor(projection);
			// The number is the URI's last path segment. An unknown number gives an empty cursor,
			// which means a new contact.
			if(numbers.contains(uri.getLastPathSegment()))
				cursor.addRow(new Object[] { 1, uri.getLastPathSegment(), "Contact" });
			return cursor;
		}
		
		@Override
		public String getType(Uri uri)
		{
			// Only query is used by the tests; the other operations return null or 0.
			return null;
		}
		
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}
		
		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}
		
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
	
	private AlertDialog contactLink(String tel)
	{
		// Name and email are percent-encoded in the link, and the insert intent must carry them
		// decoded: %C3%A9 is é in UTF-8, %20 a space and %40 an at sign.
		assertTrue(click(WWW + "contact.html?nom=Propret%C3%A9%2029&tel=" + tel + "&email=contact%40proprete29.fr"));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	@Test
	public void newContactIsConfirmedThenInserted()
	{
		// The provider is registered with no known numbers, so the contact counts as new.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		AlertDialog confirm = contactLink("0298000000");
		assertEquals(activity.getString(R.string.add_contact), shadowOf(confirm).getMessage());
		
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's work is posted, so the looper is idled before the started intent
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent insert = nextStarted();
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		assertEquals("Propreté 29", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("0298000000", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
		assertEquals("contact@proprete29.fr", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
	}
	
	@Test
	public void knownContactOrInvalidNumberIsRefused()
	{
		// The number is registered as known, but READ_CONTACTS is not granted yet.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).numbers.add("0298000000");
		// Without the permission to read the contacts, the number is not looked up
		assertEquals(activity.getString(R.string.add_contact), shadowOf(contactLink("0298000000")).getMessage());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// With the permission granted, the lookup finds the number and the refusal message is
		// shown.
		assertEquals(activity.getString(R.string.err_contact), shadowOf(contactLink("0298000000")).getMessage());
		// Text that is not a phone number gets a separate message.
		assertEquals("Le numero de téléphone dans l'application est pas valide.", shadowOf(contactLink("inconnu")).getMessage());
		// No dialog was confirmed, so nothing was started.
		assertNull(nextStarted());
	}
	
	@Test
	public void paypalPageShowsLoadingAndHeader()
	{
		String paypal = "https://www.paypal.com/checkout";
		// False: the client lets the web view load this page itself.
		assertFalse(click(paypal));
		client.onPageStarted(webView, paypal, null);
		// onPageStarted shows a loading dialog and onPageFinished dismisses it.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client.onPageFinished(webView, paypal);
		assertFalse(loading.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_header).getVisibility());
		
		// The back button reloads the launch page. Its start shows the same dialog again, and its
		// finish hides the header.
		activity.findViewById(R.id.btn_back).performClick();
		assertEquals(Screen.LAUNCH_URL, Screen.lastLoaded(activity));
		client.onPageStarted(webView, Screen.LAUNCH_URL, null);
		assertTrue(loading.isShowing());
		client.onPageFinished(webView, Screen.LAUNCH_URL);
		assertEquals(View.GONE, activity.findViewById(R.id.lay_header).getVisibility());
	}
	
	/**
	 * Joins every GoogleAnalytics log message, one per line, so a hit can be found by substring.
	 */
	private String analyticsLog()
	{
		StringBuilder log = new StringBuilder();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics"))
			log.append(item.msg).append('\n');
		return log.toString();
	}
	
	@Test
	public void pageSendsAnalyticsHits()
	{
		// The opening hit is logged at start, as the screen name followed by category, action and
		// label in braces.
		assertTrue(analyticsLog().contains("screen=Accueil {category=Start, action=Ouvrir appli, label=navigation}"));
		((CaltedorActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android")).GA_SendTrackingHit("Actualites", "Menu", "Ouvrir", "news");
		assertTrue(analyticsLog().contains("screen=Actualites {category=Menu, action=Ouvrir, label=news}"));
	}
	
	/**
	 * Feeds one GPS fix through the shadow location manager, runs the posted work, then reads the
	 * settings' JSON, which must reflect that fix.
	 */
	private JSONObject positionAfter(double latitude, double longitude) throws Exception
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		return Settings.generateJSON();
	}
	
	@Test
	public void gpsPositionIsKept() throws Exception
	{
		// The main screen asks for the location permission at start and follows the GPS once it has it
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The main screen paused, the application's own listener keeps it
		controller.pause();
		// With a delta of 0 the longitude must come back as exactly -3.9.
		assertEquals(-3.9, positionAfter(48.5, -3.9).getDouble("Longitude"), 0);
		controller.resume();
		// Once resumed, the new latitude replaces the old one.
		assertEquals(47.99, positionAfter(47.99, -4.1).getDouble("Latitude"), 0);
	}
}
