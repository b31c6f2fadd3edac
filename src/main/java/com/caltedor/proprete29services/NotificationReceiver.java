/*
 * Handles the push-messaging broadcasts this receiver gets. On a registration broadcast it stores
 * the registration id in the shared Settings singleton, then posts Settings.generateJSON() to the
 * registration server on a new thread. On a received message it either shows a system notification
 * that opens CaltedorActivity, or rebroadcasts the text to the running app, depending on whether
 * the app is in front and the screen is on. Any other action is only logged.
 */
package com.caltedor.proprete29services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.caltedor.proprete29services.push.PushManager;
import com.caltedor.proprete29services.utilities.HTTPUtil;
import com.caltedor.proprete29services.utilities.Settings;
import com.caltedor.proprete29services.utilities.WSException;

import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver 
{
	private static final String LOG_TAG = "NotificationReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent) 
    { 
    	final Settings settings = Settings.getInstance();
        String action = intent.getAction(); 
        if (action.equals("com.google.android.c2dm.intent.REGISTRATION"))
        { 
            // The id is stored on the Settings singleton before the post thread starts.
            settings.setRegId(intent.getStringExtra("registration_id"));
             
            // Server registration should be performed in a background thread 
            Thread postThread = new Thread(
            		new Runnable()
            		{
						public void run() 
						{
							JSONObject jsonObj = Settings.generateJSON();
							try 
							{
								HTTPUtil.postData(jsonObj, settings.getRegServerUrl());
								Log.i(LOG_TAG, "Registered device [JSON = " + jsonObj + "]" );
							} 
							catch (WSException e) 
							{
								// A failed post is only printed; nothing retries the registration.
								e.printStackTrace();
							}
						}
            		}
            );
            postThread.start();
        } 
        else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) 
        { 
        	PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        	// A system notification is shown only when the app is in the background or the screen
        	// is off; otherwise the app in front gets an internal broadcast instead.
        	if (PushManager.isApplicationSentToBackground(context) || !powerManager.isScreenOn() )
        	{
		        long when = System.currentTimeMillis(); 
		        String text = intent.getStringExtra("message");
		        NotificationManager notificationManager = 
		                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE); 	 
		        CharSequence title = context.getString(R.string.app_name);

		        Intent notificationIntent = 
		            new Intent(context, CaltedorActivity.class);
		        // CLEAR_TOP with SINGLE_TOP brings back an existing CaltedorActivity instead of
		        // stacking a new one on top of it.
		        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        // The notification path and the in-app path both use this action with the message
		        // under "alert", so one handler can serve both.
		        notificationIntent.setAction("com.caltedor.android.notif");
		        notificationIntent.putExtra("alert", text);

		        // Every push extra is copied as a string; getStringExtra yields null for an extra
		        // that is not a String.
		        for(String key : intent.getExtras().keySet() )
		        { 
		        	if(intent.hasExtra(key))
		        		notificationIntent.putExtra(key, intent.getStringExtra(key));
		        }
		        
		        // The random value is both the PendingIntent request code and the notification id,
		        // so each notification gets its own PendingIntent and keeps its own extras; with
		        // flags 0 an equal request code would reuse an earlier PendingIntent.
		        int notificationID = new Random().nextInt() + 1;
	        	PendingIntent appIntent = PendingIntent.getActivity(
		            context, notificationID, notificationIntent, 0); 
		        
		        // Build the notification
		        NotificationCompat.Builder builder = new NotificationCompat.Builder( context );
		        
		        Notification notification = 
			        builder
			        		.setContentTitle( title )
			        		.setContentText( text )
			        		.setSmallIcon( R.drawable.icon )
			        		.setLargeIcon( BitmapFactory.decodeResource(context.getResources(),R.drawable.icon))
			        		.setContentIntent( appIntent )
			        		.setNumber(notificationID)
			        		.build();
		        // Tapping dismisses the notification, and the default sound is added to it.
		        notification.flags |= Notification.FLAG_AUTO_CANCEL; 
		        notification.defaults |= Notification.DEFAULT_SOUND;
		        notificationManager.notify(notificationID, notification);
        	}
        	else
        	{
        		Intent internalIntent = new Intent() ;
        		internalIntent.setAction("com.caltedor.android.notif");
        		internalIntent.putExtra("alert", intent.getStringExtra("message"));
        		
        		// Goes to any registered receiver for this action, with no notification shown.
        		context.sendBroadcast(internalIntent);
        	}
        	// The extras are logged in both branches.
        	logPushExtras(intent);
        } 
        else
        { 
            Log.d(LOG_TAG, "Other action [" + action + "]"); 
        } 
    }
    
	/**
	 * Writes one info log line per extra key, reading each value as a string.
	 */
	private void logPushExtras(Intent intent)
	{
		Set<String> set = intent.getExtras().keySet();
		for(String key : set)
	    	Log.i(LOG_TAG, "Push Notification Extra: [" + key + " : " + intent.getStringExtra(key) + "]" );
	}
}
