// Stand-in for the Google Maps UiSettings of Google Play services: the stand-in map has no controls to set.
package com.google.android.gms.maps;

public class UiSettings
{
	public void setRotateGesturesEnabled(boolean enabled)
	{
	}
	
	public void setScrollGesturesEnabled(boolean enabled)
	{
	}
	
	public void setZoomControlsEnabled(boolean enabled)
	{
	}
	
	public void setZoomGesturesEnabled(boolean enabled)
	{
	}
	
	public void setMyLocationButtonEnabled(boolean enabled)
	{
	}
	
	public void setMapToolbarEnabled(boolean enabled)
	{
	}
}
