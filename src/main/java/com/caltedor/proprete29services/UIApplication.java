/*
 * Runs at process start. It initializes and registers PushManager, then seeds the shared Settings
 * latitude and longitude from the last known location. It prefers the GPS provider over the
 * network provider and subscribes a listener that keeps those same two fields current.
 */
package com.caltedor.proprete29services;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.caltedor.proprete29services.push.PushManager;
import com.caltedor.proprete29services.utilities.Settings;

public class UIApplication extends Application
{
	/**
	 * Only location changes matter here; the provider and status callbacks do nothing.
	 */
	private LocationListener locationListener = new LocationListener() 
	{
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			
		}
		
		@Override
		public void onProviderEnabled(String provider) 
		{
			
		}
		
		@Override
		public void onProviderDisabled(String provider) 
		{
			
		}
		
		@Override
		public void onLocationChanged(Location location) 
		{
			// Settings is updated only when a fix is present.
			if(location != null)
			{
				Settings.getInstance().setLatitude(location.getLatitude());
				Settings.getInstance().setLongitude(location.getLongitude());
			}
		}
		
	};

	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// Se connecte a notre service de notification
		PushManager pm = PushManager.getInstance();
		// init is called before register on the same PushManager instance.
		pm.init(this);
		pm.register();
		
		try
		{
			final LocationManager locationManager 	= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			final boolean isGpsPositionEnabled 		= locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
			final boolean isNetworkPositionEnabled 	= locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
			
			// If neither provider is enabled, no listener is registered and the coordinates stay
			// as they were.
			if ( isGpsPositionEnabled || isNetworkPositionEnabled ) 
			{
				Location location;
				
				if ( isGpsPositionEnabled ) 
				{
					location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER  );
					// Updates are limited to at most one per 3,600,000 ms (60*60*1000, one hour)
					// and only after moving at least 100 meters.
					locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 60*60*1000, 100F, locationListener );
				} 
				else 
				{
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER );
					locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER , 60*60*1000, 100F, locationListener );
				}
				if ( location != null ) 
				{
					Settings.getInstance().setLatitude(location.getLatitude());
					Settings.getInstance().setLongitude(location.getLongitude());
				}
			}
		}
		catch (Exception e){}
	}
	
}
