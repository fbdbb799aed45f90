package com.valtaren.primadeskclient;

import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Manages tasks that need to run to populate the local disk bitmap cache
 * 
 */
public class DiskCacheManager {

	private static final String TAG = "Valtaren.ImageDiskCacheManager";

	/**
	 * Upper bound on tasks running at once. Further requests wait in mPendingTasks until a running
	 * task completes.
	 */
	private static final int MAX_TASKS = 4;

	private static DiskCacheManager sInstance;

	/**
	 * Rises in runTask and falls in taskComplete(). Each started task must reach taskComplete
	 * exactly once, or its slot is never freed.
	 */
	private int mRunningTasks;

	/**
	 * Holds tasks queued while the cache is uninitialized or MAX_TASKS are running. Drained in
	 * FIFO order, one task per completion.
	 */
	private LinkedList<DiskCacheTask> mPendingTasks = new LinkedList<DiskCacheTask>();

	// this track all outstanding requests for image downloads, this is to
	// prevent duplicate requests from happening if the image exists
	// but is not yet cached
	private Set<String> mRequestedUrls = new HashSet<String>();

	private static final int IO_BUFFER_SIZE = 64 * 1024; // 64k in bytes

	/**
	 * Started by start() before any fetch. Its taskComplete() passes its slot to the first task
	 * queued while initialization ran.
	 */
	private class InitializeCacheTask extends AsyncTask<Void, Void, Void>
			implements DiskCacheTask {

		@Override
		protected Void doInBackground(Void... params) {
			// initialize the disk cache
			DiskCache.getInstance().initialize();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			taskComplete();
		}

		@Override
		public void executeTask() {
			execute();
		}

		@Override
		public String getImageUrl() {
			// A null url is never matched by the url-based purges, because url.equals(null) is
			// false.
			return null;
		}

		@Override
		public Object getTag() {
			return null;
		}
	}

	/**
	 * Clears queued work and the outstanding-url set. Tasks already running are not stopped and
	 * still complete normally.
	 */
	private void purgePendingTasks() {
		mPendingTasks.clear();
		mRequestedUrls.clear();
	}

	/**
	 * Removes only queued tasks with an equal url and the very same tag object, compared by
	 * reference. Running tasks are untouched. url must not be null.
	 */
	private void purgePendingTasks(String url, Object tag) {
		ListIterator<DiskCacheTask> iter = mPendingTasks.listIterator();
		while (iter.hasNext()) {
			DiskCacheTask task = iter.next();

			String taskUrl = task.getImageUrl();
			Object taskTag = task.getTag();
			if (url.equals(taskUrl) && taskTag == tag) {
				if (GlobalUtilities.isDebugBuild()) {
					Log.d(TAG, "taskComplete purging pending task for url "
							+ url);
				}
				iter.remove();
				// A download that never ran leaves its url unrequested, so a later fetch downloads it
				if (task instanceof BitmapDownloaderTask) {
					mRequestedUrls.remove(url);
				}
			}
		}
		if (GlobalUtilities.isDebugBuild()) {
			Log.d(TAG, "purgePendingTasks count=" + mPendingTasks.size()
					+ " runningTasks=" + mRunningTasks);
		}
	}

	/**
	 * Each task passed here must later call taskComplete exactly once to give its slot back.
	 */
	private void runTask(DiskCacheTask task) {
		if (GlobalUtilities.isDebugBuild()) {
			Log.d(TAG, "run task for " + task.getImageUrl() + " pendingTasks="
					+ mPendingTasks.size() + " runningTasks=" + mRunningTasks);
		}
		// increment before run, so in case we have a 0 duration task and it
		// asks for another task we don't end up exceeding our max
		mRunningTasks++;
		task.executeTask();
	}

	/**
	 * A duplicate goes to the back of the queue. When the first request for the url finishes,
	 * taskComplete(url, bitmap) can serve this duplicate without any disk read.
	 */
	private void addTaskDelayed(DiskCacheTask task) {
		// run the task only after exhausting the queue, this helps for user's
		// scrolling, a second request for an image that is queued but not yet
		// loaded. It runs at once only when nothing runs that would take it
		// from the queue.
		if (mRunningTasks == 0) {
			if (GlobalUtilities.isDebugBuild()) {
				Log.w(TAG, "No pending tasks, but there are requested urls...");
			}
			runTask(task);
		} else {
			if (GlobalUtilities.isDebugBuild()) {
				Log.d(TAG, "addTaskDelayed " + task.getImageUrl()
						+ " pendingTasks=" + mPendingTasks.size()
						+ " runningTasks=" + mRunningTasks);
			}
			mPendingTasks.add(task);
		}
	}

	private void addTask(DiskCacheTask task) {

		// if the cache isn't initialized yet, just queue up the task, it will
		// be processed after the disk cache is ready
		if (DiskCache.getInstance().isInitialized()) {
			// At the limit, the task waits in the queue. Below it, the task runs at once.
			if (mRunningTasks >= MAX_TASKS) {
				if (GlobalUtilities.isDebugBuild()) {
					Log.d(TAG, "addTask " + task.getImageUrl()
							+ " pendingTasks=" + mPendingTasks.size()
							+ " runningTasks=" + mRunningTasks);
				}
				mPendingTasks.add(task);
			} else {
				runTask(task);
			}
		} else {
			mPendingTasks.add(task);
		}
	}

	/**
	 * The finishing task's slot passes straight to the oldest queued task, so the running count
	 * stays the same when work is waiting.
	 */
	private void taskComplete() {
		mRunningTasks--;
		DiskCacheTask nextTask = mPendingTasks.poll();
		if (nextTask != null) {
			runTask(nextTask);
		}
	}

	// this version of task complete also hands the result to pending tasks
	// waiting for the same url and removes them from the queue
	private void taskComplete(String url, Bitmap bitmap) {
		ListIterator<DiskCacheTask> iter = mPendingTasks.listIterator();
		while (iter.hasNext()) {
			DiskCacheTask task = iter.next();

			String taskUrl = task.getImageUrl();
			if (url.equals(taskUrl)) {
				if (GlobalUtilities.isDebugBuild()) {
					Log.d(TAG, "taskComplete handling duplicate url " + url);
				}

				// remove and notify here, the task is a duplicate from another
				// component, so we should let its callback know
				iter.remove();
				DiskCache.getInstance().notifyImageCached(url, bitmap,
						task.getTag());
			}
		}

		// also, make sure to remove it from our requested url hash, so future
		// calls for the url don't end up in pending task queue
		mRequestedUrls.remove(url);

		// Only the finishing task held a slot. The duplicates removed above never ran, so exactly
		// one decrement is right.
		taskComplete();
	}

	/**
	 * The first request for a url chooses a disk read or a download. While that url is
	 * outstanding, later requests queue a disk read instead. That read is either served by
	 * taskComplete(url, bitmap) or runs after the file is written.
	 */
	private void getImage(String url, Object tag) {
		String diskName = ImageUtilities.getImageName(url);

		if (!mRequestedUrls.contains(url)) {
			// only an initial disk cache read if it is already in the cache
			if (DiskCache.getInstance().containsFile(diskName)) {
				if (GlobalUtilities.isDebugBuild()) {
					Log.d(TAG, "queueing LoadBitmapTask for " + url);
				}
				addTask(new LoadBitmapTask(url, tag));
			} else {
				if (GlobalUtilities.isDebugBuild()) {
					Log.d(TAG, "queueing BitmapDownloaderTask for " + url);
				}
				addTask(new BitmapDownloaderTask(url, tag));
			}
			// Cleared again by the completion handlers or by purgePendingTasks().
			mRequestedUrls.add(url);
		} else {
			if (GlobalUtilities.isDebugBuild()) {
				Log.d(TAG, "queueing duplicate LoadBitmapTask for " + url);
			}
			addTaskDelayed(new LoadBitmapTask(url, tag));
		}
	}

	private class LoadBitmapTask extends AsyncTask<Void, Void, Bitmap>
			implements DiskCacheTask {

		private String mUrl;
		private Object mTag;

		LoadBitmapTask(String url, Object tag) {
			mUrl = url;
			mTag = tag;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (GlobalUtilities.isDebugBuild()) {
				Log.d(TAG, "LoadBitmapTask.doInBackground " + getImageUrl());
			}

			// strip the unique identifiers from the url
			String name = ImageUtilities.getImageName(mUrl);

			// update the timestamp here so this bitmap doesn't get LRU'd again
			// right away
			DiskCache.getInstance().updateTime(name);

			return DiskCache.getInstance().getImage(name);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!isCancelled() && bitmap != null) {
				DiskCache.getInstance().notifyImageCached(mUrl, bitmap, mTag);

				if (GlobalUtilities.isDebugBuild()) {
					Log.d(TAG, "LoadBitmapTask.onPostExecute " + getImageUrl());
				}
			} else if (GlobalUtilities.isDebugBuild()) {
				Log.d(TAG, "LoadBitmapTask.onPostExecute cancelled "
						+ getImageUrl());
			}
			// Reached even when bitmap is null, so queued duplicates are then notified with a null
			// bitmap.
			taskComplete(mUrl, bitmap);
		}

		@Override
		protected void onCancelled() {
			Log.w(TAG, "LoadBitmapTask cancelled " + mUrl);
			super.onCancelled();
		}

		@Override
		public void executeTask() {
			execute();
		}

		@Override
		public String getImageUrl() {
			return mUrl;
		}

		@Override
		public Object getTag() {
			return mTag;
		}
	}

	private class BitmapDownloaderTask extends AsyncTask<Void, Void, Bitmap>
			implements DiskCacheTask {
		private String mUrl;
		private String mName;
		private Object mTag;

		public BitmapDownloaderTask(String url, Object tag) {
			mUrl = url;
			mName = ImageUtilities.getImageName(url);
			mTag = tag;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (GlobalUtilities.isDebugBuild()) {
				Log.d(TAG, "BitmapDownloaderTask.doInBackground " + mUrl);
			}

			// This is where we download the image from the network
			// and write it to the drive cache
			long time = System.currentTimeMillis();
			// null on a non-200 status, on cancellation, or on any caught error.
			Bitmap bitmap = downloadBitmap();
			time = System.currentTimeMillis() - time;
			if (GlobalUtilities.isDebugBuild()) {
				Log.d(TAG, "Image downloaded ms=" + time + " url=" + mUrl);
			}

			try {
				// write the downloaded bitmap to the disk cache
				if (!isCancelled() && bitmap != null) {
					DiskCache.getInstance().addImageToDiskCache(mName, bitmap);
				}
			} catch (IOException e) {
				Log.e(TAG, "Error writing bitmap for " + mUrl, e);
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (!isCancelled() && bitmap != null) {
				if (GlobalUtilities.isDebugBuild()) {
					Log.d(TAG, "BitmapDownloaderTask.onPostExecute " + mUrl);
				}
				DiskCache.getInstance()
						.notifyImageCached(mUrl, bitmap, mTag);

				mRequestedUrls.remove(mUrl);
				taskComplete(mUrl, bitmap);

			} else {
				if (GlobalUtilities.isDebugBuild()) {
					Log.d(TAG, "BitmapDownloaderTask onPostExecute cancelled "
							+ mUrl);
				}
				// free the running slot even when the download failed
				mRequestedUrls.remove(mUrl);
				DiskCache.getInstance().notifyImageCached(mUrl, null, mTag);
				// After a failure, duplicates stay queued and later run as disk reads.
				taskComplete();
			}
		}

		@Override
		protected void onCancelled() {
			Log.w(TAG, "BitmapDownloaderTask cancelled " + mUrl);
			super.onCancelled();
		}

		@Override
		public String getImageUrl() {
			return mUrl;
		}

		@Override
		public void executeTask() {
			execute();
		}

		@Override
		public Object getTag() {
			return mTag;
		}

		/**
		 * The whole response body is buffered in memory before decoding, so memory use grows with
		 * image size.
		 */
		private Bitmap downloadBitmap() {
			// AndroidHttpClient is not allowed to be used from the main thread
			final AndroidHttpClient client = AndroidHttpClient
					.newInstance("Android");
			final HttpGet getRequest = new HttpGet(mUrl);

			try {
				HttpResponse response = client.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					Log.w(TAG, "Error " + statusCode
							+ " while retrieving bitmap from " + mUrl);
					return null;
				}

				final HttpEntity entity = response.getEntity();
				if (entity != null && !isCancelled()) {
					InputStream inputStream = null;
					OutputStream outputStream = null;
					ByteArrayOutputStream byteResult = new ByteArrayOutputStream();

					try {
						inputStream = entity.getContent();
						outputStream = new BufferedOutputStream(byteResult,
								IO_BUFFER_SIZE);
						DiskCache.copy(inputStream, outputStream);
						// Pushes buffered bytes into byteResult before its size is read and before
						// decoding.
						outputStream.flush();

						if (!isCancelled()) {
							if (GlobalUtilities.isDebugBuild()) {
								Log.d(TAG, "downloadBitmap length="
										+ byteResult.size());
							}
							// The finally block still runs after this return, closing the streams
							// and consuming the entity.
							return DiskCache.decodeStream(byteResult);
						} else {
							Log.w(TAG, "downloadBitmap cancelled " + mUrl);
						}
					} catch (OutOfMemoryError e) {
						String errString = "[downloadBitmap] OutOfMemoryError: ";
						if (e.getMessage() != null) {
							errString += e.getMessage();
						}
						Log.e(TAG, errString);
						e.printStackTrace();
					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						if (outputStream != null) {
							outputStream.close();
						}
						if (byteResult != null) {
							byteResult.close();
						}
						// Consumes any remaining entity content so the connection can be released.
						entity.consumeContent();
					}
				}
			} catch (IOException e) {
				// Aborting drops the connection on a failed request instead of leaving it half
				// read.
				getRequest.abort();
				Log.e(TAG, "I/O error while retrieving bitmap from " + mUrl, e);
			} catch (IllegalStateException e) {
				getRequest.abort();
				Log.e(TAG, "Incorrect URL: " + mUrl);
			} catch (Exception e) {
				getRequest.abort();
				Log.e(TAG, "Error while retrieving bitmap from " + mUrl, e);
			} finally {
				// Runs on every path, including the early non-200 return.
				client.close();
			}

			Log.e(TAG, "downloadBitmap returning null");
			return null;
		}
	}

	static void start() {
		sInstance = new DiskCacheManager();
		sInstance.runTask(sInstance.new InitializeCacheTask());
	}

	static void fetchImage(String url, Object tag) {
		if (sInstance != null) {
			sInstance.getImage(url, tag);
		}
	}

	static void purgeTasks() {
		if (sInstance != null) {
			sInstance.purgePendingTasks();
		}
	}

	static void removeFetches(String url, Object tag) {
		if (sInstance != null) {
			sInstance.purgePendingTasks(url, tag);
		}
	}

	interface DiskCacheTask {
		void executeTask();

		String getImageUrl();

		Object getTag();
	}
}
