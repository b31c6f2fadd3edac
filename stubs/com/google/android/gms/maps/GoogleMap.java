// Stand-in for the Google Maps GoogleMap of Google Play services, a renderer that can't run here: it draws
// nothing but keeps the markers added, the camera moves and the listeners, which a run or test reads.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public interface OnInfoWindowClickListener
	{
		void onInfoWindowClick(Marker marker);
	}
	
	public interface OnMarkerClickListener
	{
		boolean onMarkerClick(Marker marker);
	}
	
	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);
		
		View getInfoContents(Marker marker);
	}
	
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<CameraUpdate> cameraMoves = new ArrayList<CameraUpdate>();
	private InfoWindowAdapter infoWindowAdapter;
	private int markerCount;
	
	public UiSettings getUiSettings()
	{
		return uiSettings;
	}
	
	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
	}
	
	public void setOnMarkerClickListener(OnMarkerClickListener listener)
	{
	}
	
	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		infoWindowAdapter = adapter;
	}
	
	public InfoWindowAdapter getInfoWindowAdapter()
	{
		return infoWindowAdapter;
	}
	
	public void clear()
	{
		markers.clear();
	}
	
	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker("m" + markerCount++, options);
		markers.add(marker);
		return marker;
	}
	
	public List<Marker> getMarkers()
	{
		return markers;
	}
	
	public void moveCamera(CameraUpdate update)
	{
		cameraMoves.add(update);
	}
	
	public void animateCamera(CameraUpdate update)
	{
		cameraMoves.add(update);
	}
	
	public List<CameraUpdate> getCameraMoves()
	{
		return cameraMoves;
	}
}
