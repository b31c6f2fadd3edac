/*
 * Holds one service point read from the web service's JSON: id, title, description, coordinates
 * and phone number, all fixed at construction. parseJSONList turns JSON array text into a list by
 * running parseJSON on each element, and equals treats two entries as the same when their ids
 * match.
 */
package com.caltedor.proprete29services.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarkerInfo {
	
	private int id;
	private String title;
	private String description;
	private double latitude;
	private double longitude;
	private String phoneNumber;
	
	public MarkerInfo(int id, String title, String description, double lat, double lng, String phone){
		this.id = id;
		this.title = title;
		this.description = description;
		this.latitude = lat;
		this.longitude = lng;
		this.phoneNumber = phone;
	}

	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
	
	public double getLatitude(){
		return latitude;
	}

	public double getLongitude(){
		return longitude;
	}
	
	public LatLng getLocation(){
		return new LatLng(latitude, longitude);
	}

	public String getPhoneNumber(){
		return phoneNumber;
	}
	
	
	/**
	 * Reads each field on its own, so a missing or unconvertible key leaves only that field at its
	 * default: 0 for ID, Latitude and Longitude, and null for the strings. An object with no keys
	 * therefore yields an untitled entry at 0,0.
	 */
	public static MarkerInfo parseJSON(JSONObject jsonObject){
		
		int id = 0;
		try {
			id = jsonObject.getInt("ID");
		} catch (JSONException e) {
		}
		
		String title = null;
		try {
			title = jsonObject.getString("Title");
		} catch (JSONException e) {
		}
		
		String description = null;
		try {
			description = jsonObject.getString("Description");
		} catch (JSONException e) {
		}
		
		double lat = 0;
		try {
			lat = jsonObject.getDouble("Latitude");
		} catch (JSONException e) {
		}
		
		double lng = 0;
		try {
			lng = jsonObject.getDouble("Longitude");
		} catch (JSONException e) {
		}
		
		String phone = null;
		try {
			phone = jsonObject.getString("Telephone");
		} catch (JSONException e) {
		}
		
		return new MarkerInfo(id, title, description, lat, lng, phone);
	}
	
	/**
	 * Returns null when the text is not a JSON array; otherwise returns a list, empty for [], with
	 * one entry per element whose read succeeds.
	 */
	public static List<MarkerInfo> parseJSONList(String jsonSting){
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(jsonSting);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
		
		List<MarkerInfo> listTags = new ArrayList<MarkerInfo>();
		
		for(int i=0; i< jsonArray.length(); i++){
			MarkerInfo mTag = null;
			try {
				mTag = MarkerInfo.parseJSON((JSONObject)jsonArray.get(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(mTag != null){
				listTags.add(mTag);	
			}
		}
		
		return listTags;
	}
	
	/**
	 * Identity rests on the id alone, so two entries with the same id but different titles or
	 * positions are equal.
	 */
	@Override
	public boolean equals(Object o) {
	    return o != null && o instanceof MarkerInfo
	        && this.id == ((MarkerInfo) o).getId();
	}
}
