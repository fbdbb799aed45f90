package com.valtaren.primadeskclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The images kept on disk, one JPEG file per image name in one folder. CacheMgr creates it and
 * DiskCacheManager fills and reads it. Beyond MAX_SIZE bytes, initialize drops the files used
 * least recently (updateTime marks a use).
 */
class DiskCache {
	private static final long MAX_SIZE = 20 * 1024 * 1024;
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	private static DiskCache sInstance;

	private final File cacheDir;
	// Set on the initialize task's thread, read on the UI thread
	private volatile boolean initialized;

	private DiskCache(String path) {
		cacheDir = new File(path);
	}

	static void create(String path) {
		sInstance = new DiskCache(path);
	}

	/**
	 * Null until create has been called.
	 */
	static DiskCache getInstance() {
		return sInstance;
	}

	/**
	 * Makes the folder and trims it to MAX_SIZE, newest files kept. Runs off the UI thread.
	 */
	void initialize() {
		cacheDir.mkdirs();
		File[] files = cacheDir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.compare(f2.lastModified(), f1.lastModified());
				}
			});
			long size = 0;
			for (File file : files) {
				size += file.length();
				if (size > MAX_SIZE) {
					file.delete();
				}
			}
		}
		initialized = true;
	}

	boolean isInitialized() {
		return initialized;
	}

	boolean containsFile(String name) {
		return new File(cacheDir, name).exists();
	}

	/**
	 * The file of the image as a file: URI, ready to attach.
	 */
	String getCacheFilePath(String name) {
		return Uri.fromFile(new File(cacheDir, name)).toString();
	}

	void updateTime(String name) {
		new File(cacheDir, name).setLastModified(System.currentTimeMillis());
	}

	/**
	 * Null when the file is missing or not an image.
	 */
	Bitmap getImage(String name) {
		try {
			InputStream in = new FileInputStream(new File(cacheDir, name));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Written to a temporary file first, so a reader never finds a half-written image.
	 */
	void addImageToDiskCache(String name, Bitmap bitmap) throws IOException {
		File tmp = new File(cacheDir, name + ".tmp");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp), IO_BUFFER_SIZE);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		if (!tmp.renameTo(new File(cacheDir, name))) {
			tmp.delete();
			throw new IOException("Cannot store " + name);
		}
	}

	/**
	 * Hands the image of url, or null when it could not be had, to the view (tag) waiting for it.
	 */
	void notifyImageCached(String url, Bitmap bitmap, Object tag) {
		ImageDownloader.imageCached(url, bitmap, tag);
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Null when the bytes are not an image.
	 */
	static Bitmap decodeStream(ByteArrayOutputStream bytes) {
		byte[] data = bytes.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
