/*
 * Serves a fixed list of e-mail addresses as the device's contacts provider for the contacts
 * authority. install registers it through Robolectric and stores the addresses on the instance it
 * returns; every query answers one row per address.
 */
package com.valtaren.primadeskclient;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/**
 * The device's address book, which Robolectric lacks: ShareActivity completes the recipient from
 * its e-mail addresses (ValtaRenService.readLocalContactEmails).
 */
public class DeviceContacts extends ContentProvider {
	/**
	 * Stays empty until install sets it, so a registered provider answers with zero rows.
	 */
	private String[] addresses = {};

	/** Puts the address book on the device, holding these addresses. */
	public static void install(String... addresses) {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY).addresses = addresses;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri, projection, selection and sort order are ignored: the cursor always has the
		// single Email.DATA column.
		MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
		for (String address : addresses)
			cursor.addRow(new Object[] {address});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
