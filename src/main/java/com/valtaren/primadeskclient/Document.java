/*
 * Holds one document entry, either a remote item or a local file, on top of the shared Content
 * fields, and makes it Parcelable. It can be built empty and filled by setters, copied from a
 * RecentContent, or rebuilt from a Parcel. getDate chooses its source by isLocalFile, so that flag
 * must be set before getDate is called.
 */
package com.valtaren.primadeskclient;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

class Document extends Content implements Parcelable {

	/**
	 * Shared by setPath and setValtaRenPath, so whichever setter runs last wins.
	 */
	private String path;
	private String name;
	private String iconUrl;
	private String size;

	private boolean isFolder;
	private boolean isLocalFile;

	Document() {

	}

	// create a document from a recent content
	Document(RecentContent recent) {
		name = recent.getDocumentName();
		// Marked remote so that getDate parses the copied date string instead of looking for a
		// file.
		isFolder = false;
		isLocalFile = false;

		setProviderId(recent.getProviderId());
		setProviderUniqueId(recent.getProviderUniqueId());
		setDateString(recent.getDateString());
		setContentId(recent.getContentId());
	}

	@Override
	int getType() {
		return TYPE_DOCUMENT;
	}

	@Override
	Date getDate() {
		Date date = null;
		// Remote dates parse in US short form, e.g. "3/14/12"; an unparsable string leaves the
		// result null.
		if (!isLocalFile) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
					Locale.US);
			try {
				date = df.parse(getDateString());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			// Local files use the file's last-modified time; a file that does not exist yields
			// null.
			File file = new File(getPath());
			if (file.exists()) {
				date = new Date(file.lastModified());
			}
		}
		return date;
	}

	void setValtaRenPath(String docPath) {
		path = docPath;
	}

	String getValtaRenPath() {
		return path;
	}

	void setIsFolder(boolean folder) {
		isFolder = folder;
	}

	boolean isFolder() {
		return isFolder;
	}

	void setIsLocalFile(boolean local) {
		isLocalFile = local;
	}

	boolean isLocalFile() {
		return isLocalFile;
	}

	void setName(String docName) {
		name = docName;
	}

	String getName() {
		return name;
	}

	void seticonUrl(String url) {
		iconUrl = url;
	}

	String geticonUrl() {
		return iconUrl;
	}

	void setPath(String desktopPath) {
		path = desktopPath;
	}

	String getPath() {
		return path;
	}

	void setSize(String docSize) {
		size = docSize;
	}

	String getSize() {
		return size;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// The order here must match the Parcel constructor, after the Content fields written by
		// super.
		out.writeString(name);
		out.writeString(path);
		out.writeInt(isFolder ? 1 : 0);
		out.writeInt(isLocalFile ? 1 : 0);
		out.writeString(size);
	}

	public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {
		public Document createFromParcel(Parcel in) {
			return new Document(in);
		}

		public Document[] newArray(int size) {
			return new Document[size];
		}
	};

	private Document(Parcel in) {
		super(in);
		name = in.readString();
		path = in.readString();
		// Flags were written as 1 or 0, so any positive value reads back as true.
		isFolder = in.readInt() > 0;
		isLocalFile = in.readInt() > 0;
		size = in.readString();
	}
}
