package com.valtaren.primadeskclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Used to contain content and respond to actions for photos 
 *
 */
public class Photo extends Content implements Parcelable {
	
	private String albumId;
	private String thumbnailURL;
	private String displayText;
	private String photoURL;
	// Local ValtaRen path for this content; could be null
	private String path;
	

	/**
	 * Temporary_flag - used to use SKIA for photo rendering or the older method, fetch as stream.
	 */
	private boolean FLAG_DECODE_PHOTO_STREAM_WITH_SKIA = false;


	/**
	 * Default initialization - instances of this class are only to be created from within the valtaRen package or subclasses
	 */
	protected Photo() {
		// NOP - initialization is handled by explicit dedicated setters and getters as per the case
	}

	// Parcelable impl. starts
	private Photo(Parcel in) {
		// Reads must follow writeToParcel's order exactly: superclass fields first, then albumId,
		// displayText, thumbnailURL, photoURL. The local path is never parcelled, so it comes back
		// null.
		super(in);
		albumId = in.readString();
		displayText = in.readString();
		thumbnailURL = in.readString();
		photoURL = in.readString();
		
	}
	/**
	 * Copies the photo fields of a recent-content entry; the local path is left null.
	 */
	protected Photo(RecentContent r) {
		
		albumId = r.getPhotoAlbum();
		displayText = r.getPhotoCaption();
		
		thumbnailURL= r.getThumbnailURL();
		photoURL = r.getPhotoURL();
		setProviderId(r.getProviderId());
		setProviderUniqueId(r.getProviderUniqueId());
		setDateString(r.getDateString());
		setContentId(r.getContentId());

	}

	@Override
	int getType() {
		return TYPE_PHOTO;
	}

	/**
	 * Return the album ID associated with this photo
	 * @return the photo album id
	 */
	public String getAlbumId() {
		return albumId;
	}

	/**
	 * Set the album ID associated with this photo
	 * @param albumId the photo album id to set
	 */
	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	/**
	 * Get this photo thumbnail URL
	 * @return the thumbnail URL
	 */
	public String getThumbnailURL() {
		return thumbnailURL;
	}

	/**
	 * Set the thumbnail URL for this photo
	 * @param thumbnailURL the thumbnail URL to set
	 */
	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

	/**
	 * Get the display text for this photo
	 * @return the display text
	 */
	public String getDisplayText() {
		return displayText;
	}

	/**
	 * Set the display text for this photo
	 * @param displayText the display text to set
	 */
	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	/**
	 * Get the URL of the actual photo content
	 * @return the URL for the photo
	 */
	public String getPhotoURL() {
		return photoURL;
	}

	/**
	 * Set the URL for the actual photo content
	 * @param photoURL the photoURL to set
	 */
	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	/**
	 * Set this content's local ValtaRen path to store the content in at client, if needed.
	 * @param aPath the path to set
	 */
	void setValtaRenPath(String aPath) {
		this.path = aPath;
	}

	/**
	 * Get this content's local ValtaRen path to store the content in at the client, if needed.
	 * @return the path set.
	 */
	String getValtaRenPath() {
		return this.path;
	}

	/**
	 * Multi-line dump; unset fields print as "null".
	 */
	@Override
	public String toString() {
		String NEW_LINE = "\n";
		StringBuilder st = new StringBuilder();
		st.append("ID" + "= " + getContentId());
		st.append(NEW_LINE);
		st.append("Provider" + "=" + getProviderId());
		st.append(NEW_LINE);
		st.append("Album" + "=" + this.albumId);
		st.append(NEW_LINE);
		st.append("Display Text" + "=" + this.displayText);
		st.append(NEW_LINE);		
		st.append("Thubmnail Image" + "=" + this.thumbnailURL);
		st.append(NEW_LINE);
		st.append("Photo URL" + "=" + this.photoURL);

		return st.toString();
	}

	/**
	 * Get the bitmap of the photo content 
	 * @param imageType - One constants defined in ImageUtilities
	 * @return A Bitmap for this photo item, given the given type, or null on any failure.
	 */
	public Bitmap getPhotoBitmap(String imageType) {	
		Bitmap bitmap = null;

		// determine if it's a thumbnail request
		boolean isThumbnailRequest = ImageUtilities.isTypeThumbnail(imageType);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 2;

		String url;
		if (isThumbnailRequest) {
			url = getThumbnailURL();
		} else 
			url = getPhotoURL();

		// A null or malformed URL throws MalformedURLException, an IOException, so it lands in
		// the catch below and the method returns null. The stream is closed on every path.
		try (InputStream input = new BufferedInputStream(new URL(url).openStream(), 8192)) {
			// Photos are downloaded from server using stream, and may optionally be decoded from that stream using SKIA based decode,
			// or the same stream could be read manually into a byte array then decoded to a bitmap that way.
			boolean decodeImageWithSKIA = FLAG_DECODE_PHOTO_STREAM_WITH_SKIA;
			if (decodeImageWithSKIA) {
				bitmap =  BitmapFactory.decodeStream(input);
			} else {
				// With the flag false, this branch is the one taken: the whole response is held in
				// memory before decoding.
				ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
				BufferedOutputStream out = new BufferedOutputStream(dataBuffer, 8192);
				copy(input, out);
				// Without this flush up to 8192 bytes may still sit in the buffered stream, and
				// the byte array would be missing the image's tail.
				out.flush();
				final byte[] data = dataBuffer.toByteArray();
				// Returns null when the bytes are not a decodable image.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);						
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[8192];
		int read;
		// read may return fewer than 8192 bytes, so only that count is written; -1 marks end of
		// stream.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}



	// 	Parcelable impl. starts
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Superclass fields go first so the Parcel constructor's super(in) reads them back in
		// place.
		super.writeToParcel(out, flags);
		out.writeString(albumId);
		out.writeString(displayText);
		out.writeString(thumbnailURL);
		out.writeString(photoURL);

	}

	/**
	 * Required by Parcelable; createFromParcel delegates to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<Photo> CREATOR
	= new Parcelable.Creator<Photo>() {
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

}
