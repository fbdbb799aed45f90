/*
 * One static map, shared by every downloader, records which url each image view is waiting for.
 * download records the request and asks the disk cache for the image. The static imageCached
 * callback then routes the bitmap back to the downloader that asked for it, and that downloader's
 * listener hears of success or failure.
 */
package com.valtaren.primadeskclient;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.valtaren.primadeskclient.imagezoom.ImageViewTouch;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows images from their urls in image views. DiskCacheManager reads each image from the disk
 * cache, or downloads it into the cache first, and DiskCache hands it back through imageCached. A
 * view shows only the url it was last asked to show, so a recycled row never gets an old image.
 */
public class ImageDownloader {

	/**
	 * What a view waits for, and the downloader that asked for it.
	 */
	private static class Request {
		/**
		 * Kept so that the static callback can reach the listener of the downloader that made the
		 * request, not of some other downloader.
		 */
		final ImageDownloader downloader;
		final String url;
		final int rotation;

		Request(ImageDownloader downloader, String url, int rotation) {
			this.downloader = downloader;
			this.url = url;
			this.rotation = rotation;
		}
	}

	// Used on the UI thread only. Weak keys let the views of closed screens go.
	private static final Map<ImageView, Request> waitingViews = new WeakHashMap<ImageView, Request>();

	private ImageDownloaderListener listener;

	void setImageDownloaderListener(ImageDownloaderListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the image at url in imageView once it is read or downloaded; an ImageViewTouch shows
	 * it turned by rotation degrees. A missing url fails at once and leaves the view as it is.
	 */
	void download(Context context, String url, ImageView imageView, int rotation) {
		if (url == null || url.length() == 0) {
			// Dropping the earlier request means that an image still arriving for an old url is
			// ignored, so it never replaces what the view now shows.
			waitingViews.remove(imageView);
			if (listener != null) {
				listener.OnImageDownloadFailed();
			}
			return;
		}
		// put replaces any earlier request for the same view. The rotation is stored here because
		// the cache callback does not carry it.
		waitingViews.put(imageView, new Request(this, url, rotation));
		// The view is the tag, which DiskCacheManager.removeFetches matches by reference.
		DiskCacheManager.fetchImage(url, imageView);
	}

	/**
	 * Called by DiskCache with the image of url, or null when it could not be had. Ignored unless
	 * the view is still waiting for that url.
	 */
	static void imageCached(String url, Bitmap bitmap, Object tag) {
		Request request = waitingViews.get(tag);
		// Example: a row asks for url A and is then reused for B. When A's image arrives, the
		// stored url is B, the urls differ and the image is dropped.
		if (request == null || !request.url.equals(url)) {
			return;
		}
		// Removed before showing, so a second delivery of the same url finds no request and does
		// nothing.
		waitingViews.remove(tag);
		request.downloader.show((ImageView) tag, bitmap, request.rotation);
	}

	/**
	 * A null bitmap reports failure and leaves whatever image the view already had.
	 */
	private void show(ImageView imageView, Bitmap bitmap, int rotation) {
		if (bitmap == null) {
			if (listener != null) {
				listener.OnImageDownloadFailed();
			}
			return;
		}
		// ImageViewTouch gets the rotation and a reset zoom; a plain ImageView shows the bitmap
		// unrotated, so the rotation is lost there.
		if (imageView instanceof ImageViewTouch) {
			((ImageViewTouch) imageView).setImageBitmapReset(bitmap, rotation, true);
		} else {
			imageView.setImageBitmap(bitmap);
		}
		if (listener != null) {
			listener.OnImageDownloaded();
		}
	}
}
