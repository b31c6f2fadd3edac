// Stand-in for the Google Maps BitmapDescriptor of Google Play services: the stand-in map draws no marker image.
package com.google.android.gms.maps.model;

public class BitmapDescriptor
{
}
