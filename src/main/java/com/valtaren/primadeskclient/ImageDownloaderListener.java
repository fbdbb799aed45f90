/*
 * Receives the outcome of each image request that was not replaced by a later one.
 */
package com.valtaren.primadeskclient;

/**
 * Told when an image asked of an ImageDownloader is shown, or could not be had.
 */
public interface ImageDownloaderListener {
	void OnImageDownloaded();

	void OnImageDownloadFailed();
}
