/*
 * Maps a file name to a document drawable by its extension, and a provider id plus a content type
 * to a provider drawable, through one shared instance that is created on first use.
 */
package com.valtaren.primadeskclient;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the drawables that stand for a document's file type and for a provider.
 */
public class IconUtilities {

	/**
	 * Entries must stay lowercase, because getDocumentIcon lowercases the extension before looking
	 * it up.
	 */
	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> MEDIA_EXTENSIONS = Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "mp4",
			"m4v", "avi", "mov", "mkv", "3gp", "wmv");

	private static IconUtilities instance;

	/**
	 * Synchronized so that two threads calling at once cannot each create their own instance.
	 */
	static synchronized IconUtilities getInstance() {
		if (instance == null) {
			instance = new IconUtilities();
		}
		return instance;
	}

	/**
	 * Goes by the text after the last '.', in any case: "Beach.JPG" gives the image icon, "song.mp3"
	 * the audio/video icon, and anything else, a name without a dot included, the document icon.
	 */
	int getDocumentIcon(String fileName) {
		String extension = "";
		if (fileName != null) {
			// With no dot, lastIndexOf gives -1, so the whole name becomes the extension: "README"
			// is looked up as "readme" and matches nothing. A name ending in '.' gives an empty
			// extension, which matches no list either.
			extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		}
		if (IMAGE_EXTENSIONS.contains(extension)) {
			return R.drawable.ic_doc_image;
		}
		if (MEDIA_EXTENSIONS.contains(extension)) {
			return R.drawable.ic_doc_media;
		}
		return R.drawable.ic_doc;
	}

	/**
	 * The SD card, Facebook and the mail providers have icons of their own; any other provider gets
	 * the icon of the content type (Content.TYPE_PHOTO, TYPE_EMAIL, otherwise documents).
	 */
	int getProviderIcon(int providerUniqueId, int contentType) {
		if (providerUniqueId == Provider.PROVIDER_SDCARD || providerUniqueId == Provider.PROVIDER_VALTAREN_SDCARD) {
			return R.drawable.ic_provider_sdcard;
		}
		if (providerUniqueId == Provider.PROVIDER_FACEBOOK) {
			return R.drawable.ic_provider_facebook;
		}
		// This is a range check, so every provider id from PROVIDER_GMAIL to PROVIDER_REDIFF_MAIL
		// counts as mail. A new mail id must fall inside that range, and any other id must stay
		// outside it.
		if (providerUniqueId >= Provider.PROVIDER_GMAIL && providerUniqueId <= Provider.PROVIDER_REDIFF_MAIL) {
			return R.drawable.ic_provider_mail;
		}
		switch (contentType) {
		case Content.TYPE_PHOTO:
			return R.drawable.ic_provider_photos;
		case Content.TYPE_EMAIL:
			return R.drawable.ic_provider_mail;
		default:
			return R.drawable.ic_provider_docs;
		}
	}
}
