// Stand-in for the Caltedor backend, which can't be had here: a small HTTP server on this machine (the JDK's
// com.sun.net.httpserver) that answers the calls the app makes from the modules and map tags a run or test
// puts in it, and records the devices and push registrations it is sent.
package com.caltedor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaltedorBackend
{
	private final HttpServer server;
	private final String baseUrl;
	private final Map<String, JSONArray> modules = new HashMap<String, JSONArray>();
	private final Map<String, JSONArray> tags = new HashMap<String, JSONArray>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	
	// What the app sent: each request's path and query, the devices' query parameters, the push registrations' JSON
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	public final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
	
	public CaltedorBackend(int port) throws IOException
	{
		baseUrl = "http://localhost:" + port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				answer(exchange);
			}
		});
		server.start();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	// A module's background image, changed at insertDate (in seconds); a null image is not on the server
	public synchronized void addModule(String applicationId, int moduleId, long insertDate, byte[] image) throws JSONException
	{
		String path = "/Images/" + applicationId + "/" + moduleId + ".png";
		if(image != null)
			files.put(path, image);
		list(modules, applicationId).put(new JSONObject().put("ModuleID", moduleId).put("InsertDate", insertDate).put("FilePath", baseUrl + path));
	}
	
	public synchronized void addTag(String applicationId, int id, String title, String description, double latitude, double longitude, String telephone) throws JSONException
	{
		list(tags, applicationId).put(new JSONObject().put("ID", id).put("Title", title).put("Description", description)
				.put("Latitude", latitude).put("Longitude", longitude).put("Telephone", telephone));
	}
	
	private static JSONArray list(Map<String, JSONArray> lists, String applicationId)
	{
		if(!lists.containsKey(applicationId))
			lists.put(applicationId, new JSONArray());
		return lists.get(applicationId);
	}
	
	private synchronized void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		Map<String, String> parameters = parse(query);
		String body = new String(read(exchange.getRequestBody()), "UTF-8");
		String applicationId = parameters.get("ApplicationID");
		
		byte[] answer = null;
		if(path.equals("/Services/SyncDownloads.aspx"))
		{
			devices.add(parameters);
			answer = "OK".getBytes("UTF-8");
		}
		else if(path.equals("/Services/PushRegistration.aspx"))
		{
			registrations.add(body);
			answer = "OK".getBytes("UTF-8");
		}
		else if(path.equals("/Services/GetModulesUpdates.aspx") && modules.containsKey(applicationId))
		{
			answer = changedSince(modules.get(applicationId), parameters.get("MajDate")).toString().getBytes("UTF-8");
		}
		else if(path.equals("/Services/GetMapTags.aspx") && tags.containsKey(applicationId))
		{
			answer = tags.get(applicationId).toString().getBytes("UTF-8");
		}
		else
		{
			answer = files.get(path);
		}
		
		if(answer == null)
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream output = exchange.getResponseBody();
			output.write(answer);
			output.close();
		}
		exchange.close();
	}
	
	// The modules changed on or after the day majDate (yyyy/MM/dd); all of them for an empty date
	private static JSONArray changedSince(JSONArray all, String majDate) throws IOException
	{
		try
		{
			long since = majDate == null || majDate.isEmpty() ? 0 : new SimpleDateFormat("yyyy/MM/dd").parse(majDate).getTime() / 1000;
			JSONArray changed = new JSONArray();
			for(int i = 0; i < all.length(); i++)
			{
				if(all.getJSONObject(i).getLong("InsertDate") >= since)
					changed.put(all.getJSONObject(i));
			}
			return changed;
		}
		catch (ParseException | JSONException e)
		{
			throw new IOException(e);
		}
	}
	
	private static Map<String, String> parse(String query) throws IOException
	{
		Map<String, String> parameters = new HashMap<String, String>();
		if(query != null)
		{
			for(String pair : query.split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			}
		}
		return parameters;
	}
	
	private static byte[] read(InputStream input) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while((read = input.read(buffer)) != -1)
			bytes.write(buffer, 0, read);
		return bytes.toByteArray();
	}
}
