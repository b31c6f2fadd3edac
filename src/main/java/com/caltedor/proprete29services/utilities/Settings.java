/*
 * Loads settings.properties from the classpath once, into the single shared instance, and exposes
 * its keys. It also holds the latitude, longitude and push registration id set at run time.
 * generateJSON combines these with the app id into the body for the registration server, so the
 * setters should be called before it.
 */
package com.caltedor.proprete29services.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings
{
	private static Settings instance;
	
	private final Properties config = new Properties();
	private double latitude;
	private double longitude;
	private String regId;
	
	private Settings()
	{
		// The configuration ships with the app as settings.properties
		try
		{
			InputStream in = Settings.class.getResourceAsStream("/settings.properties");
			config.load(in);
			in.close();
		}
		catch (IOException e)
		{
			// After an IOException the error is only printed and config stays empty, so the
			// getters return null, or "" for the tracking id.
			e.printStackTrace();
		}
	}
	
	public static synchronized Settings getInstance()
	{
		if(instance == null)
			instance = new Settings();
		return instance;
	}
	
	public String getBaseUrl()
	{
		return config.getProperty("baseUrl");
	}
	
	public String getCaltedorAppId()
	{
		return config.getProperty("caltedorAppId");
	}
	
	public String getGATrackingId()
	{
		// Unlike the other keys, this one falls back to "" when it is absent.
		return config.getProperty("gaTrackingId", "");
	}
	
	public String getSenderId()
	{
		return config.getProperty("c2dmSenderId");
	}
	
	public String getRegServerUrl()
	{
		return config.getProperty("regServerUrl");
	}
	
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	
	public void setRegId(String regId)
	{
		this.regId = regId;
	}
	
	public static String getDeviceToken()
	{
		return getInstance().regId;
	}
	
	// The JSON posted to the push registration server
	public static JSONObject generateJSON()
	{
		Settings settings = getInstance();
		JSONObject json = new JSONObject();
		try
		{
			json.put("ApplicationID", settings.getCaltedorAppId());
			// While regId is still null, put removes the key, so DeviceToken is left out.
			json.put("DeviceToken", settings.regId);
			json.put("Platform", "ANDROID");
			// The coordinates are 0.0 until their setters run; put throws JSONException for NaN or
			// infinite doubles, which the catch below covers.
			json.put("Latitude", settings.latitude);
			json.put("Longitude", settings.longitude);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json;
	}
}
