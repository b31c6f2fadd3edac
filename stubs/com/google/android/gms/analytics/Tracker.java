// Stand-in for the Google Analytics Tracker of Google Play services: logs each hit it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker
{
	private final String trackingId;
	private String appName;
	private String appVersion;
	private String screenName;
	
	Tracker(String trackingId)
	{
		this.trackingId = trackingId;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}
	
	/**
	 * Ignores its flag, unlike the real Tracker, which turns advertising-id collection on or off.
	 */
	public void enableAdvertisingIdCollection(boolean enabled)
	{
	}
	
	public void enableAutoActivityTracking(boolean enabled)
	{
	}
	
	public void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}
	
	public void send(Map<String, String> hit)
	{
		Log.i("GoogleAnalytics", trackingId + " " + appName + " " + appVersion + " screen=" + screenName + " " + hit);
	}
}
