/*
 * Holds one module entry from the server: its type, its update time in milliseconds and its image
 * URL. parseJson builds the list of modules from the server's JSON array.
 */
package com.caltedor.proprete29services.data_loader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Module {
	
	private ModuleType type;
	private long dateUpdate;
	private String filePath;
	
	
	/**
	 * The code is mapped through ModuleType.getByCode, so an unknown code leaves the type null.
	 */
	public Module(int code, long dateUpdate, String filePath){
		this.type = ModuleType.getByCode(code);
		this.dateUpdate = dateUpdate;
		this.filePath = filePath; 
	}


	public ModuleType getType() {
		return type;
	}

	public long getDateUpdate() {
		return dateUpdate;
	}
	
	public String getFilePath() {
		return filePath;
	}
	
	
	public static List<Module> parseJson(String stringJson) throws JSONException
	{
		List<Module> listModules = null;
		
		// A null response gives null rather than an empty list; an entry missing a key throws
		// JSONException.
		if(stringJson != null)
		{
			listModules = new ArrayList<Module>();
			JSONArray jArray = new JSONArray(stringJson);
			
			if(jArray != null)
			{
				for(int i = 0; i < jArray.length(); i++)
				{
					JSONObject obj = jArray.getJSONObject(i);
	
					// InsertDate is multiplied by 1000, so 1500 becomes 1,500,000; this value is
					// what ImageDownloadTask stores and compares.
					Module m = new Module(obj.getInt("ModuleID"), obj.getLong("InsertDate") * 1000, obj.getString("FilePath") );
					listModules.add(m);
					
				}			
			}
		}
		return listModules;
	}

}
