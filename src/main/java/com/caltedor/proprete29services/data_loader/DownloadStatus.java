/*
 * Outcome of one image download: skipped, succeeded, or failed.
 */
package com.caltedor.proprete29services.data_loader;

public enum DownloadStatus {
	
	COMPETE_SKIP,
	COMPLETE_OK,
	COMPLETE_ERROR
}
