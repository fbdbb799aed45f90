/*
 * Backs the MediaStore authority with an in-memory SQLite table of images whose _data column
 * points at real files on the external storage. Tests call install, then addPhoto to write a JPEG
 * and add its row through insert, and rows to see what is left. The app reaches the same table
 * through query, update, delete and openFile, which all narrow to one row id through where.
 */
package com.valtaren.primadeskclient;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's MediaStore images, which Robolectric lacks (SDPhotoService and the photo screens
 * read it): rows in SQLite, each row's image in the file its _data names. A new row without _data
 * gets a file in the Pictures folder, as the platform does.
 */
public class DeviceMediaStore extends ContentProvider {
	/**
	 * Created in onCreate with no path, so the table lives in memory and disappears with the
	 * provider instance.
	 */
	private SQLiteDatabase db;

	public static DeviceMediaStore install() {
		return Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
	}

	/** Writes a JPEG of one colour to the folder (a bucket) on the SD card and adds its row. */
	Uri addPhoto(String bucket, String name, int color) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/" + name);
		file.getParentFile().mkdirs();
		// Builds a 64x48 image filled with one colour and writes it as a JPEG at quality 90 under
		// DCIM/<bucket>/<name>. Because _data is set, insert keeps this path.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		return insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** The rows left, of every column. */
	Cursor rows() {
		// A null column list returns every column; rows are ordered by _id.
		return db.query("images", null, null, null, null, null, "_id");
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT,"
				+ " _display_name TEXT, title TEXT, description TEXT, mime_type TEXT, date_added INTEGER,"
				+ " date_modified INTEGER, is_pending INTEGER, picasa_id TEXT, mini_thumb_magic INTEGER)");
		return true;
	}

	private static String where(Uri uri, String selection) {
		// The images content URI has three path segments, external/images/media, and a fourth is a
		// row id. For .../media/7 with selection "bucket_display_name = ?", the clause becomes
		// "_id = 7 AND (bucket_display_name = ?)".
		if (uri.getPathSegments().size() < 4)
			return selection;
		String row = "_id = " + ContentUris.parseId(uri);
		return selection == null ? row : row + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copies the values so the caller's ContentValues stay unchanged when _data is filled in.
		values = new ContentValues(values);
		if (!values.containsKey(MediaStore.Images.Media.DATA)) {
			File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
			pictures.mkdirs();
			// Only the path is stored. The file appears when the app opens this row for writing,
			// because mode "w" parsed by openFile includes create.
			values.put(MediaStore.Images.Media.DATA, new File(pictures, System.nanoTime() + ".jpg").getPath());
			values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Pictures");
		}
		// The new row's _id is appended to the images URI, and where reads it back from that URI
		// later.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("images", values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("images", where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			// Opens the row's _data path in the requested mode; a URI that matches no row gives
			// FileNotFoundException.
			if (!c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}
}
