/*
 * Callback for a whole update run: completion with a success flag, or cancellation.
 */
package com.caltedor.proprete29services.data_loader;

public interface DownloadListener {
	void onCompleate(boolean isDownloadOk);
	void onCancel();

}
