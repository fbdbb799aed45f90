package com.valtaren.primadeskclient;

/**
 * One photo album of an account, on the server or on the SD card.
 */
public class Album {
	private String albumId;
	private String albumName;
	private String thumbnailImageURL;
	private String provider;
	// The server path without its leading "pd/", or the folder of an SD card album
	private String path;

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getalbumName() {
		return albumName;
	}

	public void setalbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getThumbnailImageURL() {
		return thumbnailImageURL;
	}

	public void setThumbnailImageURL(String url) {
		thumbnailImageURL = url;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	String getValtaRenPath() {
		return path;
	}

	void setValtaRenPath(String path) {
		this.path = path;
	}
}
