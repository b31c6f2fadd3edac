/*
 * Asks the server which modules changed since a date, then starts one ImageDownloadTask per
 * returned module. It reports to the DownloadListener once, after every module has called back.
 * doInBackground builds the query and parses the reply, and onPostExecute fans out the downloads.
 * The two callbacks remove finished modules from mListModules and fire the listener when the list
 * empties. mIsDownloadOk is shared by all of these and turns false on any failure.
 */
package com.caltedor.proprete29services.data_loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.caltedor.proprete29services.utilities.HTTPUtil;
import com.caltedor.proprete29services.utilities.Settings;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetUpdatesTask extends AsyncTask<Void, Void, List<Module>> implements  ImageDownloadTask.ImageDownloadListener{
	
	private boolean mIsDownloadOk = true;
	private DownloadListener mDownloadListener;
	private Context mContext;
	public List<Module> mListModules;
	private long mTimeLastUpdate;		
	
	public GetUpdatesTask(Context context, DownloadListener downloadListener, long timeLastUpdate){
		mContext = context;
		mDownloadListener = downloadListener;
		mTimeLastUpdate = timeLastUpdate;
	}
	
	
	
	@Override
	protected List<Module> doInBackground(Void... params) {
		List<Module> mList = null;
		// When the task is already cancelled, onCancel is called from the background thread and
		// null is returned.
		if(isCancelled() && mDownloadListener != null){
			mDownloadListener.onCancel();
			
		}else{
			
			SharedPreferences sharedPref = mContext.getSharedPreferences("caltedor_preferences", Context.MODE_PRIVATE);
			// With no stored "dateMaj", parsing "" throws, so dateMajAppli keeps the current time.
			String dateMaj = sharedPref.getString("dateMaj", "");	
			
			SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
			
			Date dateMajAppli = new Date();		
			Calendar calendar =  Calendar.getInstance();
			calendar.setTimeInMillis(mTimeLastUpdate);
			
			try {
				dateMajAppli = df.parse(dateMaj);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			
			// The later of the stored date and mTimeLastUpdate is sent. With no stored date,
			// dateMajAppli is now, so a past mTimeLastUpdate does not win and "" is sent as
			// MajDate.
			if(calendar.getTime().after(dateMajAppli)){
				dateMaj = DateFormat.format("yyyy/MM/dd", mTimeLastUpdate).toString();	
			}
			
			try{
				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("ApplicationID",  Settings.getInstance().getCaltedorAppId()); //On recupere l'identifiant présent dan la config
				parameters.put("MajDate", dateMaj); //On regarde si sur la base on a une modif depuis
				StringBuilder sb = new StringBuilder();
				sb.append("?");
				
				for (Map.Entry<String, String> entry : parameters.entrySet())
			    {
			        // The buffer starts as "?", so a length above 1 means a pair is already there,
			        // giving "?A=x&B=y"; the HashMap decides the pair order.
			        if (sb.length() > 1)
			        {
			            sb.append("&");
			        }
			        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			    }
				
				// The time is taken before the request and kept only if postData returns, so
				// changes made while the request runs are not skipped next time.
				long time = System.currentTimeMillis();
				String response = HTTPUtil.postData((HashMap) null, HTTPUtil.IMAGES_UPDATES_LINK + sb.toString());
				mTimeLastUpdate = time; 
			
				mList = Module.parseJson(response);
			}catch (Exception e){
				e.printStackTrace();
				// A failed request leaves mList null, so onPostExecute reports completion with
				// false.
				mIsDownloadOk = false;
			}  
		}
		return mList;
	}
	
	@Override
	protected void onPostExecute(List<Module> result) {
		super.onPostExecute(result);
		mListModules = result;
		// A null or empty result completes the run at once, with no image tasks.
		if(mListModules != null && !mListModules.isEmpty()){	
		for (Module module : mListModules) {
			ImageDownloadTask imageDownloadTask = new ImageDownloadTask(mContext,module,this);
			imageDownloadTask.execute();
			}
		}else{
			if(mDownloadListener != null )
				mDownloadListener.onCompleate(mIsDownloadOk);
		}
	}

	@Override
	public synchronized void onCompleate(Module module) {
		mListModules.remove(module);
		if(mListModules.size()== 0 && mDownloadListener != null){
			mDownloadListener.onCompleate(mIsDownloadOk);
		}
		
		
	}
	
	@Override
	public synchronized void onError(Module module) {
		mListModules.remove(module);
		// One failed image makes the whole run report false, even if the others succeed.
		mIsDownloadOk = false;
		if(mListModules.size()== 0 && mDownloadListener != null){
			mDownloadListener.onCompleate(mIsDownloadOk);
		}
		
		
	}

	/**
	 * Returns the start time of the last successful request, or the constructor value if there was
	 * none.
	 */
	public long getTimeLastUpdate() {
		return mTimeLastUpdate;
	}
	
	

}
