/*
 * Tests push handling by sending from the test the C2DM broadcasts the app listens for. The
 * registration test reads the REGISTER service intent started at launch, then delivers a
 * registration id and waits until the local backend has received the device's JSON. Message tests
 * send RECEIVE broadcasts carrying message and id extras. With no running task set, a notification
 * is expected; with the main screen's task in front, a dialog whose positive button opens a page
 * in the web view is expected instead. The last two tests check the delayed dialog shown when the
 * app is opened from a notification, and that an unknown action shows nothing.
 */
package com.caltedor.proprete29services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;

import com.caltedor.backend.CaltedorBackend;
import com.caltedor.proprete29services.utilities.Settings;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

// C2DM registration and push messages; the test sends the broadcasts Google's C2DM service would
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private final Application application = RuntimeEnvironment.getApplication();
	
	private Intent message(String text)
	{
		// An id of 7 lets the tests check that it is passed on to the notification's intent.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", text).putExtra("id", "7");
	}
	
	// The app's task in front, as when its main screen is shown
	private CaltedorActivity inFront()
	{
		// A single running task topped by the main activity, as the system reports it while the
		// main screen is shown.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(application, CaltedorActivity.class);
		shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		return Robolectric.buildActivity(CaltedorActivity.class).setup().get();
	}
	
	@Test
	public void registrationIdIsKeptAndPosted() throws Exception
	{
		// The REGISTER request is started with the application, so it is already queued before the
		// test body runs.
		Intent register = shadowOf(application).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(Settings.getInstance().getSenderId(), register.getStringExtra("sender"));
		// The app PendingIntent identifies the application to the C2DM service.
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
		
		// The backend is built only after the REGISTER checks and stopped in finally, so a failing
		// assertion does not leave it on its port.
		final CaltedorBackend backend = Screen.backend();
		try
		{
			// A latitude is set before registering, so the posted JSON can be seen to carry the
			// settings' current position.
			Settings.getInstance().setLatitude(48.0);
			application.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
			assertTrue(Screen.waitFor(new Callable<Boolean>()
			{
				@Override
				public Boolean call()
				{
					// waitFor polls, idling the looper, until the backend has received one
					// registration.
					return !backend.registrations.isEmpty();
				}
			}));
			assertEquals("reg-1", Settings.getDeviceToken());
			JSONObject posted = new JSONObject(backend.registrations.get(0));
			assertEquals("reg-1", posted.getString("DeviceToken"));
			assertEquals(Settings.getInstance().getCaltedorAppId(), posted.getString("ApplicationID"));
			assertEquals(48.0, posted.getDouble("Latitude"), 0);
		}
		finally
		{
			backend.stop();
		}
	}
	
	@Test
	public void messageInBackgroundIsNotified()
	{
		application.sendBroadcast(message("Nouvelle offre"));
		// The broadcast is delivered through the main looper, so the looper is idled before the
		// notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		
		// No tasks are set, so the app is not in front and the message goes to a notification.
		Notification notification = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(application.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Nouvelle offre", shadowOf(notification).getContentText());
		// Tapping the notification opens the main screen with the message as the alert extra and
		// the same id.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(CaltedorActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("Nouvelle offre", opens.getStringExtra("alert"));
		assertEquals("7", opens.getStringExtra("id"));
	}
	
	@Test
	public void messageInFrontShowsDialogWhoseButtonOpensPage()
	{
		CaltedorActivity activity = inFront();
		// The message's first word picks the page: a NEWS message leads to news, a FLYER message
		// to flyer.
		String[][] cases = { { "NEWS du jour", "javascript:goToInnerPage('news')" }, { "FLYER de mai", "javascript:goToInnerPage('flyer')" } };
		for(String[] messageAndPage : cases)
		{
			application.sendBroadcast(message(messageAndPage[0]));
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(messageAndPage[0], shadowOf(dialog).getMessage());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The button's work is posted too, so the looper is idled before reading the web view.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(messageAndPage[1], Screen.lastLoaded(activity));
		}
		// While the app is in front, neither message posts a notification.
		assertTrue(shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
	
	@Test
	public void openedFromNotificationShowsDialogAfter8s()
	{
		Intent fromNotification = new Intent(application, CaltedorActivity.class).putExtra("alert", "Bonjour");
		Robolectric.buildActivity(CaltedorActivity.class, fromNotification).setup();
		// After 7 s of looper time the dialog is not yet due; one more second brings it, showing
		// the alert extra.
		shadowOf(Looper.getMainLooper()).idleFor(7, TimeUnit.SECONDS);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("Bonjour", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
	
	@Test
	public void otherActionShowsNothing()
	{
		inFront();
		// onReceive is called directly, so no broadcast dispatch is needed.
		new NotificationReceiver().onReceive(application, new Intent("com.google.android.c2dm.intent.UNREGISTER"));
		shadowOf(Looper.getMainLooper()).idle();
		// An action other than registration or message shows neither a dialog nor a notification.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
