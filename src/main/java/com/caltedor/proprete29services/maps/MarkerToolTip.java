/*
 * Supplies the info window for map markers by inflating a balloon layout and filling it with the
 * marker's title and its snippet rendered as HTML.
 */
package com.caltedor.proprete29services.maps;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.caltedor.proprete29services.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MarkerToolTip implements GoogleMap.InfoWindowAdapter {
	
	private View infoWindow;
	private Context mContext;
	
	public MarkerToolTip(Context context) {
		mContext = context;
	}

	/**
	 * While getInfoWindow returns a view, the map does not ask for contents, because it calls this
	 * method only when getInfoWindow returns null.
	 */
	@Override
	public View getInfoContents(Marker marker) {		
			return getMarkerInfoWindow(marker);
	}

	@Override
	public View getInfoWindow(Marker marker) {
		return getMarkerInfoWindow(marker);
	}
	
	/**
	 * Inflates a fresh view on each call with no parent; the map draws it as an image, so the
	 * field only keeps the most recent view.
	 */
	private View getMarkerInfoWindow(Marker marker){
		infoWindow = LayoutInflater.from(mContext).inflate(R.layout.marker_ballon_layout, null);
		TextView tvTitle = ((TextView)infoWindow.findViewById(R.id.ballon_tv_tile));
		tvTitle.setText(marker.getTitle());
		
		TextView tvSnippet = (TextView)infoWindow.findViewById(R.id.ballon_tv_snippet);
		tvSnippet.setText(Html.fromHtml(marker.getSnippet()));
		
		return infoWindow;		
	}

}
