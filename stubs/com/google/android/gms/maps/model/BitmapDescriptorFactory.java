// Stand-in for the Google Maps BitmapDescriptorFactory of Google Play services.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory
{
	public static final float HUE_GREEN = 120.0f;
	
	public static BitmapDescriptor fromResource(int resourceId)
	{
		return new BitmapDescriptor();
	}
	
	public static BitmapDescriptor defaultMarker(float hue)
	{
		return new BitmapDescriptor();
	}
}
