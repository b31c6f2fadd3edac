/*
 * Keeps one shared Context and uses it to ask the C2DM service for a push registration id, and
 * separately checks whether another app's activity is in front. The answer to register arrives
 * later as a broadcast, not as a return value. init must run before register, because register
 * reads the stored Context.
 */
package com.caltedor.proprete29services.push;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.caltedor.proprete29services.utilities.Settings;

import java.util.List;

public class PushManager
{
	private static PushManager instance;
	
	private Context mContext;
	
	public static synchronized PushManager getInstance()
	{
		if(instance == null)
			instance = new PushManager();
		return instance;
	}
	
	public void init(Context context)
	{
		mContext = context;
	}
	
	// Asks Google's C2DM service for a registration id: it answers NotificationReceiver with a REGISTRATION broadcast
	public void register()
	{
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		// The "app" extra is a broadcast PendingIntent, which lets the service identify the
		// calling package.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", Settings.getInstance().getSenderId());
		mContext.startService(registrationIntent);
	}
	
	public static boolean isApplicationSentToBackground(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asking for one task gives at most the task in front.
		List<RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
		// Returns true when no task is listed, or when the front activity belongs to another
		// package.
		return tasks.isEmpty() || !context.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
	}
}
