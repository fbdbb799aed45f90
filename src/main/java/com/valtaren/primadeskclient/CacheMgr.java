/*
 * Singleton that sets up the on-disk image cache and answers whether a server image path is
 * already cached. getInstance returns null until initialize has run. initialize replaces any
 * earlier instance, picks a directory, creates DiskCache there and starts DiskCacheManager.
 */
package com.valtaren.primadeskclient;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class CacheMgr {

	private static CacheMgr sInstance;
	
	private static final String LOG_TAG = "CacheMgr";

	private CacheMgr () {
	}
	
	public static CacheMgr getInstance() {
		return sInstance;
	}

	public static void initialize(Context context) {

		sInstance = new CacheMgr();
		sInstance.enableDiskCache(context);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Prefers external storage when it is mounted, giving "<external files
	 * dir>/Android/data/<package>/cache/primadeskclient". Otherwise it uses the internal cache dir
	 * plus "/primadeskclient". When neither is available it returns false and creates nothing.
	 */
	private boolean enableDiskCache(Context context) {
		context = context.getApplicationContext();
		String diskCachePath = null;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File externalFilesDir = context.getExternalFilesDir(null);
			if (externalFilesDir != null) {
				final String filesDir = externalFilesDir.getAbsolutePath();
				final String packageName = context.getPackageName();
				diskCachePath = filesDir + "/Android/data/" + packageName + "/cache";
			}
		}

		if (diskCachePath == null) {
			File cacheDir = context.getCacheDir();
			if (cacheDir == null) {
				Log.w(LOG_TAG, "No cache dir");
				return false;
			}
			diskCachePath = cacheDir.getAbsolutePath();
		}

		diskCachePath += "/primadeskclient";
		DiskCache.create(diskCachePath);

		DiskCacheManager.start();
		
		return true;
	}

	/**
	 * The lookup goes through DiskCache; the extra log lines appear only in debug builds.
	 */
	boolean isImageInCache(String fileServerImagePathAndName) {
		boolean bReturnExist = DiskCache.getInstance().containsFile(fileServerImagePathAndName);
		//logging only for debug build
		if(GlobalUtilities.isDebugBuild()){
			if (bReturnExist){
				Log.d(LOG_TAG, "Image exist in the diskcache :" + fileServerImagePathAndName);
			}else{
				Log.d(LOG_TAG, "Image DOES NOT exist in the diskcache :" + fileServerImagePathAndName);
			}
		}
		return bReturnExist;
	}
	
	String getCacheFilePath(String fileServerImagePathAndName){
		return DiskCache.getInstance().getCacheFilePath(fileServerImagePathAndName);
	}
}
