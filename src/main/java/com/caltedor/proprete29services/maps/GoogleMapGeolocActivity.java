/*
 * Shows a Google map of service points fetched from a web service, and lets the user get
 * directions to one of them or phone it. Once the MapView delivers its map, initialiseMap starts
 * MarkerLoader, whose background request fills mListTags. displayMarkers then draws one marker per
 * entry, records each marker in mMarkerParirs and fits the camera. Marker and info-window clicks
 * look up that table to move destinationLocation. The route button combines destinationLocation
 * with the device's last known position from getLocation to open a directions view. Location
 * permission is asked for inside getLocation, so the first tap can yield no position until the
 * permission is granted.
 */
package com.caltedor.proprete29services.maps;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.caltedor.proprete29services.R;
import com.caltedor.proprete29services.utilities.HTTPUtil;
import com.caltedor.proprete29services.utilities.Settings;
import com.caltedor.proprete29services.utilities.WSException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both listener interfaces are registered on the map in initialiseMap and again in displayMarkers.
 */
public class GoogleMapGeolocActivity extends Activity implements
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {

	private GoogleMap mGMap;
	private MapView mMapView;
	/**
	 * Target of the route button; null until displayMarkers runs with at least one entry, then
	 * moved by marker or info-window clicks.
	 */
	private Location destinationLocation;
	/**
	 * Last position read by getLocation; when not null it is also included in the camera bounds.
	 */
	private Location mCurrentLocation;
	/**
	 * Entries from the last successful load; replaced only when MarkerLoader returns a non-null
	 * list.
	 */
	public List<MarkerInfo> mListTags;

	private MarkerToolTip mToolTip;
	private ProgressDialog mLoading;
	
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 100;

	/**
	 * Links each marker on the map to the entry it was built from; cleared and refilled together
	 * with the map in displayMarkers.
	 */
	private HashMap<Marker, MarkerInfo> mMarkerParirs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_map_geoloc);

		mMapView = (MapView) findViewById(R.id.map);
		// MapView needs the host's lifecycle calls forwarded, starting with this one before
		// getMapAsync; onResume, onPause, onDestroy and onLowMemory below forward the rest.
		mMapView.onCreate(savedInstanceState);

		// The map arrives asynchronously, so mGMap stays null until this callback runs, and later
		// uses of it either check for null or run after it.
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				mGMap = googleMap;
				initialiseMap();
			}

		});

		mLoading = new ProgressDialog(this);
		mLoading.setMessage("Attendez...");
		// Not cancelable, so the dialog covers the screen until MarkerLoader's onPostExecute
		// dismisses it.
		mLoading.setCancelable(false);
		
		mMarkerParirs = new HashMap<Marker, MarkerInfo>();
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_route).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The position is read again on each tap rather than cached, so a newly granted
				// permission or a fresh fix is picked up.
				mCurrentLocation = getLocation();

				if (mCurrentLocation == null) {
					Toast.makeText(GoogleMapGeolocActivity.this.getBaseContext(), R.string.error_route, Toast.LENGTH_LONG).show();
				} else if (destinationLocation != null) {

					// For example, a current position of 48.39,-4.49 and a destination of
					// 48.0,-4.1 give ...saddr=48.39,-4.49&daddr=48.0,-4.1; nothing happens when no
					// destination is set.
					String uri = "http://maps.google.com/maps?saddr="
							+ mCurrentLocation.getLatitude()
							+ ","
							+ mCurrentLocation.getLongitude() + "&daddr="
							+ destinationLocation.getLatitude() + ","
							+ destinationLocation.getLongitude();
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(uri));
					// Targets the Google Maps app first; if it is absent, the catch retries with
					// the same URI and no component so any viewer can handle it, and only then
					// shows a toast.
					intent.setClassName("com.google.android.apps.maps",
							"com.google.android.maps.MapsActivity");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
						try {
							Intent unrestrictedIntent = new Intent(
									android.content.Intent.ACTION_VIEW,
									Uri.parse(uri));
							startActivity(unrestrictedIntent);
						} catch (ActivityNotFoundException innerEx) {
							Toast.makeText(GoogleMapGeolocActivity.this.getBaseContext(),
									"Please install a maps application",
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	private void initialiseMap() {
		// Configures gestures and controls, then starts the load, so markers are fetched only once
		// the map exists.
		if (mGMap != null) {
			mGMap.getUiSettings().setRotateGesturesEnabled(true);
			mGMap.getUiSettings().setScrollGesturesEnabled(true);
			mGMap.getUiSettings().setZoomControlsEnabled(true);
			mGMap.getUiSettings().setZoomGesturesEnabled(true);
			mGMap.getUiSettings().setMyLocationButtonEnabled(true);
			mGMap.getUiSettings().setMapToolbarEnabled(true);
			mGMap.getUiSettings().setMyLocationButtonEnabled(false);
			mGMap.setOnInfoWindowClickListener(this);
			mGMap.setOnMarkerClickListener(this);

			new MarkerLoader().execute();
		}
	}

	/**
	 * Redraws the map from mListTags: clears old markers and pairs, adds one green marker per
	 * entry, installs the tooltip adapter and fits the camera. An empty or null list leaves the
	 * map cleared and the camera where it was.
	 */
	public void displayMarkers() {
		if (mGMap != null) {
			mGMap.clear();
			mMarkerParirs.clear();
			if (mListTags != null && mListTags.size() > 0) {
				for (MarkerInfo current : mListTags) {
					
					// Overwritten on each pass, so after the loop the destination is the last
					// entry's position until the user clicks a marker.
					destinationLocation = new Location("dummyprovider");
					destinationLocation.setLatitude(current.getLatitude());
					destinationLocation.setLongitude(current.getLongitude());
					
					Marker marker = mGMap.addMarker(new MarkerOptions()
							.position(current.getLocation())
							.title(current.getTitle())
							.snippet(current.getDescription())
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_action_location_place_green)));
					// The Marker returned by addMarker is the key that the click handlers later
					// match by id.
					mMarkerParirs.put(marker, current);
				}

				mToolTip = new MarkerToolTip(this);
				mGMap.setInfoWindowAdapter(mToolTip);

				mGMap.setOnInfoWindowClickListener(this);
				mGMap.setOnMarkerClickListener(this);

				zoomToShowAllMarkers();
			}
		}
	}

	/**
	 * Builds bounds that cover every entry, plus the current position when it is known, and moves
	 * the camera to them with 100 pixels of padding. Expects a non-empty mListTags, which
	 * displayMarkers ensures before calling.
	 */
	private void zoomToShowAllMarkers() {
		
        LatLngBounds.Builder bc = new LatLngBounds.Builder();

        for (MarkerInfo item : mListTags) {
            bc.include(item.getLocation());
        }
        
        if(mCurrentLocation != null){
        	bc.include(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
        }

		mGMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 100));
		
		// A single entry gives bounds around one point, or around that point and the user, so the
		// zoom is then set to level 17 instead of being left to the fit.
		if(mListTags.size() == 1){
			mGMap.animateCamera(CameraUpdateFactory.zoomTo(17));
		}
	}
	
	
	/**
	 * Returns the last known position from the first enabled provider that has one, in the order
	 * LocationManager lists them. Returns null when no provider has a fix or when neither location
	 * permission is held. Without permission it may start a request whose answer arrives later in
	 * onRequestPermissionsResult, so this call still returns null.
	 */
	public Location getLocation() {
		
		if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // No explanation is shown; the permission is not requested here.

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_LOCATION);
            }
        }else{
        	LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    		List<String> providers = lm.getProviders(true);

    		 Location l = null;

    		for (int i = 0; i < providers.size(); i++) {
    			l = lm.getLastKnownLocation(providers.get(i));
    			if (l != null) {
    				return l;
    			}
    		}

    		// Reached only when every provider returned null, so the result is null here too.
    		return l;
        }
		
		return null;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
		// After a grant getLocation is called again, but its result is not stored;
		// mCurrentLocation is set only by the route button or onMyLocationButtonClick.
		switch (requestCode) {
		case PERMISSIONS_REQUEST_ACCESS_LOCATION:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				if (ContextCompat.checkSelfPermission(this,
		                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		                || ContextCompat.checkSelfPermission(this,
		                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					getLocation();
				}
				
			} 
		}
	}

	/**
	 * Adds a green Current Location marker and refits the camera to include it. The marker is not
	 * entered in mMarkerParirs, so clicking it does not change the destination.
	 */
	public boolean onMyLocationButtonClick() {

		mCurrentLocation = getLocation();
		
		if (mCurrentLocation != null) {
			MarkerInfo current = new MarkerInfo(0, "Current Location", "", mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), null);
			
			mGMap.addMarker(new MarkerOptions().position(current.getLocation())
                    .title(current.getTitle()).snippet(current.getDescription())
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
			
			zoomToShowAllMarkers();
		}
		return false;
	}


	/**
	 * Finds the clicked marker's entry by comparing marker ids and moves the route destination to
	 * it. Returning false keeps the map's default handling, which centres the marker and opens its
	 * info window.
	 */
	@Override
    public boolean onMarkerClick(final Marker marker) {

		MarkerInfo oInfo = null;
		if(mMarkerParirs != null){
			for(Marker m : mMarkerParirs.keySet()){
				if(m.getId().equals(marker.getId())){
					oInfo = mMarkerParirs.get(m);
					break;
				}
			}
			
			if(oInfo != null){
				destinationLocation.setLatitude(oInfo.getLatitude());
				destinationLocation.setLongitude(oInfo.getLongitude());
			}
		}
		
        return false;
    }
	
	/**
	 * Does the same lookup as onMarkerClick, then opens the dialer with the entry's phone number
	 * when it has one; ACTION_DIAL only fills in the number and places no call.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		MarkerInfo oInfo = null;
		if(mMarkerParirs != null){
			for(Marker m : mMarkerParirs.keySet()){
				if(m.getId().equals(marker.getId())){
					oInfo = mMarkerParirs.get(m);
					break;
				}
			}
			
			if(oInfo != null){
				destinationLocation.setLatitude(oInfo.getLatitude());
				destinationLocation.setLongitude(oInfo.getLongitude());
			}
			
			if(!TextUtils.isEmpty(oInfo.getPhoneNumber())){
				Intent intent = new Intent(Intent.ACTION_DIAL);
		        intent.setData(Uri.parse("tel:" + oInfo.getPhoneNumber()));
		        startActivity(intent);
			}
		}
	}
	
	
	/**
	 * Fetches the marker list off the UI thread. onPreExecute shows the progress dialog and
	 * doInBackground calls the web service and parses the JSON. onPostExecute, back on the UI
	 * thread, dismisses the dialog and draws the result.
	 */
	private class MarkerLoader extends AsyncTask<Long, Void, List<MarkerInfo>>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoading.show();
		}

		@Override
		protected List<MarkerInfo> doInBackground(Long... params) {
			try {
				
				String sAppId = Settings.getInstance().getCaltedorAppId();
				
				//parameters
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("ApplicationID", sAppId);
				parameters.put("DeviceID", "TEST");
				parameters.put("OrderBy", "DISTANCE");
				
				// build the query string from the parameters
				StringBuilder postData = new StringBuilder();
				postData.append("?");
				// Keys and values are URL-encoded as UTF-8 and joined with '&'; HashMap iteration
				// has no fixed order, so the parameters can come in any order.
				for (Map.Entry<String, String> pair : parameters.entrySet()) {
					
					if (postData.length() > 0) {
						postData.append("&");
					}
					
					postData.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
				
				// All parameters travel in the query string appended to the service link, and null
				// is passed as the map argument.
				String json = HTTPUtil.postData((HashMap) null, HTTPUtil.MAP_TAGS_WS_LINK + postData.toString());
				
				if(json != null){
					return MarkerInfo.parseJSONList(json);		
				}
			} catch (WSException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// Reached after a logged failure or a null response; onPostExecute treats null as
			// nothing to show and keeps the previous list and map.
			return null;
		}

		@Override
		protected void onPostExecute(List<MarkerInfo> result) {
			super.onPostExecute(result);
			mLoading.dismiss();
			
			if(result != null){
				mListTags = result;
				displayMarkers();
			}
		}
	}
}
