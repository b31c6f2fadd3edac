/*
 * Sends POST requests to web services and returns the response body as text. Both public postData
 * overloads build a body and a content type, then hand them to the single private post. Any
 * IOException, or an HTTP status of 400 or more, becomes a WSException that carries the URL.
 */
package com.caltedor.proprete29services.utilities;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HTTPUtil
{
	/**
	 * Built once, when the class loads, from Settings' base URL; if baseUrl is absent, the string
	 * starts with "null".
	 */
	public static final String IMAGES_UPDATES_LINK = Settings.getInstance().getBaseUrl() + "/Services/GetModulesUpdates.aspx";
	public static final String MAP_TAGS_WS_LINK = Settings.getInstance().getBaseUrl() + "/Services/GetMapTags.aspx";
	
	// Posts the parameters as a form (an empty one for null) and returns the response body
	public static String postData(HashMap<String, String> parameters, String url) throws WSException
	{
		StringBuilder form = new StringBuilder();
		if(parameters != null)
		{
			for(Map.Entry<String, String> entry : parameters.entrySet())
			{
				// The separator goes only between pairs, so {a=1, b=x y} becomes "a=1&b=x%20y", in
				// HashMap iteration order rather than insertion order.
				if(form.length() > 0)
					form.append("&");
				form.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
			}
		}
		return post(url, "application/x-www-form-urlencoded", form.toString());
	}
	
	public static String postData(JSONObject json, String url) throws WSException
	{
		return post(url, "application/json", json.toString());
	}
	
	private static String post(String url, String contentType, String body) throws WSException
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			OutputStream output = connection.getOutputStream();
			output.write(body.getBytes("UTF-8"));
			output.close();
			
			// Reading the status sends the request, so a 404 is thrown as "answered HTTP 404" with
			// no cause, before any body is read.
			int status = connection.getResponseCode();
			if(status >= 400)
				throw new WSException(url + " answered HTTP " + status, null);
			
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			// The body is copied in 1 KB chunks until read returns -1, then decoded in one pass,
			// so a UTF-8 character split across chunks still decodes correctly.
			while((read = input.read(buffer)) != -1)
				response.write(buffer, 0, read);
			input.close();
			return response.toString("UTF-8");
		}
		catch (IOException e)
		{
			// The IOException is kept as the cause, with the URL as the message.
			throw new WSException(url, e);
		}
	}
}
