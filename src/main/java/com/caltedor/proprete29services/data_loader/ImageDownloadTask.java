/*
 * Downloads the image for one Module into a temporary file in the app's files directory. Back on
 * the main thread, it copies the image to backgroundImages/<type>.png. The copy also stores the
 * module's update time in preferences under the type's label. A later task whose module has the
 * same update time skips the network call. Each outcome is reported to the ImageDownloadListener
 * as onCompleate or onError.
 */
package com.caltedor.proprete29services.data_loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends AsyncTask<Void, Void, DownloadStatus> {
	
	private Context mContext;
	private ImageDownloadListener mDownloadListener;
	private Module mModule; 
	private File newFolder;
	private File tempFile;
	private File mFileToUpdate; 
	
	
	
	
	public ImageDownloadTask(Context context, Module module, ImageDownloadListener downloadListener){
		mContext = context;
		mDownloadListener = downloadListener;
		mModule = module; 
		
		// The target folder is created in the constructor, on the thread that builds the task.
		newFolder = new File(mContext.getFilesDir()+"/backgroundImages");
		if(!newFolder.exists())newFolder.mkdir();
		
		try {
			// Each task gets its own uniquely named temp file, so parallel downloads of different
			// modules do not write to the same file.
			tempFile = File.createTempFile(mModule.getType().getFileName(), null, mContext.getFilesDir());
		} catch (IOException e) { }
		
	}


	@Override
	protected DownloadStatus doInBackground(Void... params) {
		DownloadStatus downloadStatus = null;
		
		SharedPreferences 	sharedPref = mContext.getSharedPreferences("caltedor_preferences", Context.MODE_PRIVATE);
		// The default 0 means "never downloaded", so a module with any nonzero update time is
		// fetched on the first run.
		long dateUpdate = sharedPref.getLong(mModule.getType().getLabel(), 0);
		
		// Equality, not ordering, decides: any different update time, even an older one, causes a
		// fresh download.
		if(dateUpdate == mModule.getDateUpdate()){
			downloadStatus =  DownloadStatus.COMPETE_SKIP;
		}else{

			try {
				URL url = new URL(mModule.getFilePath());
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// saveImage fills tempFile; any exception it rethrows turns into COMPLETE_ERROR
				// below.
				saveImage(mContext, input);
				downloadStatus =  DownloadStatus.COMPLETE_OK;
			} catch (Exception e) {
				e.printStackTrace();
				downloadStatus = DownloadStatus.COMPLETE_ERROR;
			}

		}
		
	return downloadStatus;
	}
	
	
	@Override
	protected void onPostExecute(DownloadStatus result) {
		super.onPostExecute(result);
		
		if(mDownloadListener != null){
			if(result ==  DownloadStatus.COMPLETE_OK){
				try { 
					// The destination name comes from the type, for example ACCUEIL gives
					// accueil.png inside backgroundImages.
					mFileToUpdate =  new File(newFolder.getAbsolutePath(), mModule.getType().getFileName());
					// The old image is deleted before the copy writes the new one.
					if (mFileToUpdate.exists ()) mFileToUpdate.getCanonicalFile().delete(); 
					if (tempFile.exists()) copy(tempFile, mFileToUpdate);

					mDownloadListener.onCompleate(mModule);
					
				} catch (IOException e) {
					mDownloadListener.onError(mModule);
				}
				
			}else if (result ==  DownloadStatus.COMPETE_SKIP){
				// An up-to-date module counts as a success.
				mDownloadListener.onCompleate(mModule);
			}else{
				mDownloadListener.onError(mModule);
			}
		}
	}
	
	
	
	/**
	 * Per-module callback, called on the main thread from onPostExecute.
	 */
	public interface ImageDownloadListener{
		void onCompleate(Module module);
		void onError(Module module);
	}
	
	
	
	/**
	 * Deletes any stale temp content, then streams the input in 1024-byte chunks. Both streams are
	 * closed in finally, and errors are printed and rethrown. A null context or stream returns
	 * without writing anything.
	 */
	public void saveImage(Context context, InputStream is) throws IOException {
	    if(context == null || is == null) return;

	    try {
	    	if (tempFile.exists()) tempFile.getCanonicalFile().delete(); 
	    	
	        OutputStream output = new FileOutputStream(tempFile);

	        try {
	            try {
	                byte[] buffer = new byte[1024];
	                int read;

	                while ((read = is.read(buffer)) != -1) {
	                    output.write(buffer, 0, read);
	                }

	                output.flush();
	            } finally {
	                output.close();
	                is.close();
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	            throw e;
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        throw e;
	    }
	}
	
	
	public void copy(File src, File dst) throws IOException {
		
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);
	    
	    byte[] buf = new byte[1024];
	    int len;
	    
	    // The loop ends when read returns 0 or -1.
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    out.flush();
	    
	    // The update time is recorded only after the bytes are flushed. If writing throws, the
	    // stored time is not changed, so the next run downloads again.
	    SharedPreferences 	sharedPref = mContext.getSharedPreferences("caltedor_preferences", Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		editor.putLong(mModule.getType().getLabel(), mModule.getDateUpdate());
		editor.commit();
		
	    in.close();
	    out.close();
	    
	}
	

}
