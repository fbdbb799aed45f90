/*
 * Abstract base for listable items, holding provider, account, id and date text, with Parcelable
 * support for subclasses.
 */
package com.valtaren.primadeskclient;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

abstract class Content implements Parcelable {
	/**
	 * Photo, email and document are separate bits, so TYPE_ALL, 7, equals 1 | 2 | 4. Album and
	 * recent content use higher bits outside that mask.
	 */
	static final int TYPE_PHOTO             = 1;
	static final int TYPE_EMAIL             = 2;
	static final int TYPE_DOCUMENT          = 4;
	static final int TYPE_ALL          = 7;
	static final int TYPE_ALBUM          = 8;
	static final int TYPE_RECENT_CONTENT          = 16;
	
	abstract int getType();

	private String providerId;
	private int providerUniqueId;
	private String account;
	private String contentId;
	private String contentDateString;

	protected Content(){}

	void setProviderId(String aProviderId) {
		providerId = aProviderId;
	}

	String getAccount() {
		return account;
	}

	void setAccount(String aAccount) {
		account = aAccount;
	}

	String getProviderId() {
		return providerId;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric text such as "abc".
	 */
	void setProviderUniqueId(String aProviderUniqueId) {
		providerUniqueId = Integer.parseInt(aProviderUniqueId);
	}

	void setProviderUniqueId(int aProviderUniqueId) {
		providerUniqueId = aProviderUniqueId;
	}

	int getProviderUniqueId() {
		return providerUniqueId;
	}

	void setContentId(String aId) {
		contentId = aId;
	}
	
	String getContentId(){
		return contentId;
	}

	void setDateString(String aDateString) {
		contentDateString = aDateString;
	}

	String getDateString() {
		return contentDateString;
	}

	/**
	 * Parses the stored text with the default locale's short date format. On a ParseException it
	 * prints the stack trace and returns null.
	 */
	Date getDate() {
		final DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		Date contentDate = null;

		try {
			contentDate = df.parse(contentDateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return contentDate;
	}

	@Override
	public void writeToParcel(Parcel aDestination, int aFlags) {
		aDestination.writeString(providerId);
		aDestination.writeInt(providerUniqueId);
		aDestination.writeString(contentId);
		aDestination.writeString(contentDateString);
	}

	protected Content(Parcel aSource) {
		providerId = aSource.readString();
		providerUniqueId = aSource.readInt();
		contentId = aSource.readString();
		contentDateString = aSource.readString();
	}
}
