// Stand-in for Google Analytics of Google Play services, which needs Play services on a device:
// it hands out Trackers that log the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics
{
	private static GoogleAnalytics instance;
	
	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if(instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}
	
	public void setLocalDispatchPeriod(int seconds)
	{
	}
	
	public Tracker newTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}
}
