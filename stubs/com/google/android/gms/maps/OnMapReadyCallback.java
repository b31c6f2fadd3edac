// Stand-in for Google Maps of Google Play services (a map renderer): see GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
	void onMapReady(GoogleMap googleMap);
}
