/*
 * Holds one recent item of any of three kinds. The kind is fixed by a subtype chosen at
 * construction, callers read getSubtype to know which getters hold values, and the other fields
 * stay null.
 */
package com.valtaren.primadeskclient;

/**
 * One item of the recent content list. Its subtype says what it is: 1 a photo, 2 a mail, 4 a
 * document; only the fields of that kind are set.
 */
class RecentContent extends Content {
	/**
	 * Final, so an item cannot change kind after it is created.
	 */
	private final int subtype;
	private String summary;
	private String documentName;
	private String photoAlbum;
	private String photoCaption;
	private String thumbnailURL;
	private String photoURL;
	private String emailFrom;
	private String emailHeader;
	private String emailDetail;

	RecentContent(int subtype) {
		this.subtype = subtype;
	}

	@Override
	int getType() {
		return TYPE_RECENT_CONTENT;
	}

	int getSubtype() {
		return subtype;
	}

	String getSummary() {
		return summary;
	}

	void setSummary(String summary) {
		this.summary = summary;
	}

	/**
	 * The file name of a document, or the name of a photo.
	 */
	String getDocumentName() {
		return documentName;
	}

	void setDocumentName(String name) {
		documentName = name;
	}

	String getPhotoAlbum() {
		return photoAlbum;
	}

	void setPhotoAlbum(String album) {
		photoAlbum = album;
	}

	String getPhotoCaption() {
		return photoCaption;
	}

	void setPhotoCaption(String caption) {
		photoCaption = caption;
	}

	String getThumbnailURL() {
		return thumbnailURL;
	}

	void setThumbnailURL(String url) {
		thumbnailURL = url;
	}

	String getPhotoURL() {
		return photoURL;
	}

	void setPhotoURL(String url) {
		photoURL = url;
	}

	/**
	 * Sets all three mail fields together; passing null for one of them clears it.
	 */
	void setEmail(String from, String header, String detail) {
		emailFrom = from;
		emailHeader = header;
		emailDetail = detail;
	}

	String getEmailFrom() {
		return emailFrom;
	}

	String getEmailHeader() {
		return emailHeader;
	}

	/**
	 * 0 tells the Parcelable machinery that the parcel holds no special objects such as file
	 * descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
}
