/*
 * Static helpers: a fresh downloader per caller, cache file names derived from urls, and the
 * thumbnail type test.
 */
package com.valtaren.primadeskclient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

class ImageUtilities {
	private static final String TYPE_THUMBNAIL = "thumbnail";

	/**
	 * A downloader of its own, so that its listener hears only of its own images.
	 */
	static ImageDownloader getImageDownloader() {
		return new ImageDownloader();
	}

	/**
	 * The disk cache file name of the image at url: a name-based UUID of the whole url (the same
	 * url always gives the same name), with ".jpg", the format DiskCache writes.
	 */
	static String getImageName(String url) {
		// nameUUIDFromBytes hashes the bytes (an MD5 version-3 UUID), so every name has the same
		// length and holds no characters from the url.
		return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".jpg";
	}

	/**
	 * Null-safe: a null type gives false.
	 */
	static boolean isTypeThumbnail(String imageType) {
		return TYPE_THUMBNAIL.equals(imageType);
	}
}
