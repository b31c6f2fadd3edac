// Stand-in for the Google Maps CameraUpdate of Google Play services: the bounds to show, or the zoom to take.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate
{
	public final LatLngBounds bounds;
	public final float zoom;
	
	CameraUpdate(LatLngBounds bounds, float zoom)
	{
		this.bounds = bounds;
		this.zoom = zoom;
	}
}
