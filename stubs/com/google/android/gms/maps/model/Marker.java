// Stand-in for the Google Maps Marker of Google Play services: a marker the stand-in map keeps.
package com.google.android.gms.maps.model;

public class Marker
{
	private final String id;
	private final MarkerOptions options;
	
	public Marker(String id, MarkerOptions options)
	{
		this.id = id;
		this.options = options;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getTitle()
	{
		return options.title;
	}
	
	public String getSnippet()
	{
		return options.snippet;
	}
}
