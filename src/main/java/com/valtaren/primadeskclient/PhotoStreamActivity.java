/*
 * Shows one album's photos in a selectable thumbnail grid and acts on the selection: view, share,
 * email, copy to another album, or delete. onCreate reads the provider and album from the
 * launching intent and starts GetPhotosTask, which fills the static photoList and calls updateUI
 * to redraw. The grid adapter reads photoList for every cell, and clickedImages holds selected
 * grid positions, so the two must change together; after a delete the selection is cleared because
 * positions shift. Copying runs through two picker screens chained in onActivityResult, and
 * results from the photo viewer reload the album.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PhotoStreamActivity extends BaseTaskActivity<PhotoStreamActivity> {

	private GridView gridView;

	/**
	 * Intent extra keys for the album id and name, read in onCreate and again from the album
	 * picker's result in onActivityResult.
	 */
	final String ALBUM = "com.valtaren.primadeskclient.album";
	final String ALBUM_NAME = "com.valtaren.primadeskclient.albumName";
    final int ACTION_REQUEST_FEATHER = 444;
    final int ACTION_EDIT = 222;
	/**
	 * Request code for the viewer started by viewPhoto.
	 */
	final int ACTION_VIEW = 333;
	
	static final String SAVE_DOCUMENT_FOLDER = "/Valtaren documents";
	/**
	 * Extra key for the provider id; local accounts switch the menu, loading, thumbnails, delete
	 * and share onto the MediaStore and ContentResolver paths.
	 */
	static final String PROVIDER = "com.valtaren.primadeskclient.provider";

	private String providerId = "";
	private String albumName = "";
	private String albumId = "";

	// Grid positions of the currently selected photos
	private Set<Integer> clickedImages = new HashSet<Integer>();
	
	/**
	 * Static so the static GetPhotosTask can store its result here without holding the activity;
	 * the adapter, the selection helpers and every action read it, and positions in clickedImages
	 * index into it.
	 */
	static ArrayList<Photo> photoList = null;

	/**
	 * View holder kept as each grid cell's tag so recycled cells reuse their child views; url is
	 * the thumbnail fetch still pending, cancelled and cleared when the cell is recycled.
	 */
	private class SelectableImageView {
		CheckBox checkbox;
		ImageView imageView;
		String url;
		int position;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        
		// Local accounts get their own menu resource; every other provider gets the online menu.
		if (Account.isLocalAccount(providerId)) {
			inflater.inflate(R.menu.photostream_sdcard_menu, menu);
		} else {
			inflater.inflate(R.menu.photostream_menu, menu);
		}
		
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retValue = true;
        
    	int selectionLength = 0;
    	if (clickedImages != null)
    	{
    		selectionLength = clickedImages.size();
    	}
		
    	// Only email, copy and delete are blocked when nothing is selected; view then falls back
    	// to the first photo, and share works on whatever getSelectedImages returns, even an empty
    	// list.
    	int itemId = item.getItemId();
    	
    	// Always check if there is an image selected first
    	if (selectionLength == 0 && 
    			(itemId == R.id.photostream_menu_send_email || 
    			 itemId == R.id.photostream_menu_copyto || 
    			 itemId == R.id.photostream_menu_delete))
    	{
    		
    		String toastMsg = getString(R.string.error_nophotoselection);
    		Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
    	}
    	else
    	{
	    	switch (itemId) {
	    	
			case R.id.photostream_menu_select_all:
				// Select all images in the entire view
				selectAll();
				retValue = true;
				break;
			case R.id.photostream_menu_deselect_all:
				//Remove the selection for all images in the entire view
				deselectAll();
				retValue = true;
				break;
				
			case R.id.photostream_menu_share:
				if (Account.isLocalAccount(providerId)) {
					GlobalUtilities.AddAnalyticsEvent("Share Photo ValtarenShare Local  ");
					doLocalShare();
				} else {
					GlobalUtilities.AddAnalyticsEvent("Share Photo ValtarenShare Online  ");
					sharePhotos();
				}
				break;
				
			case R.id.photostream_menu_view:
				GlobalUtilities.AddAnalyticsEvent("View Photo");
		    	viewFirstSelectedPhoto();
		    	retValue = true;
		    	break;
		    	
			case R.id.photostream_menu_send_email:
				GlobalUtilities.AddAnalyticsEvent("Share Photo email  ");
				List<Photo>selectedImages = getSelectedImages();
				
	        	ValtaRenService emailService = ValtaRenService.getInstance();
	        	emailService.sendEmailTo(this, selectedImages);

	        	retValue = true;
		    	
		    	break;

			case R.id.photostream_menu_copyto:
				GlobalUtilities.AddAnalyticsEvent("Copy Photo  ");
				Intent intent = new Intent(this, PhotoProvidersActivity.class);
				intent.putExtra("com.valtaren.primadeskclient.activitymode", "selection");
	    		// Request 100 opens the provider picker; its result chains into the album picker
	    		// in onActivityResult, which then starts the copy.
	    		startActivityForResult(intent, 100);
	    		
	    		retValue = true;
				break;
	    		
			case R.id.photostream_menu_delete:
				GlobalUtilities.AddAnalyticsEvent("Delete Photo  ");
		    	showDeleteMenu();
		    	
		    	retValue = true;
		    	break;
			default:
				// Item ids not handled here go to the base class handler.
				retValue = super.onOptionsItemSelected(item);
	    	}
    	}
    	return retValue;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
Log.i("PhotoStreamActivity", "On create activity, photocount = " + (photoList != null ? photoList.size() : 0));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.photostream_screen);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The extras must carry the album name, provider id and album id; the title gets the photo
		// count appended once loading finishes.
		setTitle(extras.getString(ALBUM_NAME));
		
		providerId = extras.getString(PROVIDER);
		albumId = extras.getString(ALBUM);
		albumName = extras.getString(ALBUM_NAME);

		// The list is static and outlives earlier instances of this screen, so it is emptied
		// before the new album loads; until the task finishes the adapter reports zero cells.
		if (photoList!=null) photoList.clear();
		
		gridView = (GridView) findViewById(R.id.photoGrid);

		gridView.setAdapter(new ImageAdapter(this));


		// Loading runs off the UI thread; onPostExecute publishes the list and calls updateUI.
		new GetPhotosTask(this, providerId, albumId, albumName).execute();

	}

	/**
	 * Called once photos load: toasts when the album is empty, otherwise shows the count in the
	 * title, then makes the grid re-read photoList.
	 */
	void updateUI() {
		int photoCount = (photoList != null) ? photoList.size() : 0;

		if (photoCount == 0) {
			
			String toastMsg = getString(R.string.error_nophotos) + albumName;
			Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
		} else {
			String photoCountStr = "(" + photoCount + ")";
			setTitle(albumName + photoCountStr);
		}

		updateCount();
		// Force the grid to redraw
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Positions stored in clickedImages no longer match photos once items are removed, so the
	 * selection is cleared before the grid redraws and the title count updates.
	 */
	void updateUIAfterDelete() {
		
		deselectAll();
		
		// Force the grid to redraw
		((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		
		updateCount();
	}
	


	/**
	 * Static nested task, so it holds no implicit reference to the activity; it reaches the
	 * activity only through attach, getActivity and detach from its base class.
	 */
	static class GetPhotosTask extends
			RotationAwareAsyncTask<PhotoStreamActivity, Void, Void, ArrayList<Photo>> {
		String providerId;
		String albumId;
		String albumName;

		GetPhotosTask(PhotoStreamActivity activity, String pid, String aid,
				String name) {
			providerId = pid;
			albumId = aid;
			albumName = name;
			attach(activity);
		}

		@Override
		public String getProgressMessage() {
			return getActivity().getString(R.string.photos_loading, albumName);
		}

		@Override
		protected ArrayList<Photo> doInBackground(Void... params) {
			ArrayList<Photo> photoList;
			// Local accounts load from SDPhotoService, others from the online service; a null
			// result is treated as a failure in onPostExecute.
			if (Account.isLocalAccount(providerId)) {
				SDPhotoService photoService = SDPhotoService.getInstance();
				photoList = photoService.getPhotos(getActivity(), providerId, albumId);
			} else {
				PhotoServiceInterface photoService = ValtaRenService.getInstance();
				photoList = photoService.getPhotos(getActivity(), providerId,
						albumId);
			}

			return photoList;
		}

		@Override
		protected void onPostExecute(ArrayList<Photo> result) {
			// A null list or a missing activity shows the unknown-error dialog; otherwise the
			// result replaces the outer static photoList, since this class has no field of that
			// name.
			if (getActivity() == null || result == null) {
				showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
			} else {
				photoList = result;
				getActivity().updateUI();
			}

			// Detaches on both branches so the task drops its activity reference once finished.
			detach();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels queued thumbnail fetches in DiskCacheManager as the grid goes away.
		DiskCacheManager.purgeTasks();
		super.onDestroy();
	}

	/**
	 * Maps selected positions to Photo objects in HashSet iteration order, not grid order;
	 * positions at or past the list end are skipped, so with {1, 7} selected and 5 photos only
	 * photo 1 is returned.
	 */
	private List<Photo> getSelectedImages() {
		List<Photo> selectedImages = new ArrayList<Photo>();

		Iterator<Integer> it = clickedImages.iterator();
		while (it.hasNext()) {
			Integer position = it.next();
			if (position < photoList.size()) {
				Photo photo = photoList.get(position);
				selectedImages.add(photo);
			}
		}
		return selectedImages;
	}

	/**
	 * Feeds the grid from photoList and wires each cell's selection and viewing gestures; getItem
	 * returns the position itself, which isPhotoSelected relies on.
	 */
	private class ImageAdapter extends BaseAdapter {
		private static final String LOG_TAG = "PhotoStreamActivity_ImageAdapter";
		private final ImageDownloader imageDownloader = ImageUtilities
				.getImageDownloader();
		private Context context;
		GestureDetector mGestureDetector;

		ImageAdapter(Context localContext) {
			context = localContext;
			Log.w(LOG_TAG,"creating new imageadapter");
			// Both callbacks return true, so the detector's onTouchEvent reports double taps and
			// scroll moves as consumed to the touch listener set in getView.
			mGestureDetector = new GestureDetector(
					new GestureDetector.SimpleOnGestureListener() {
						public boolean onDoubleTap(MotionEvent e) {
							return true;
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {
							return true;
						}
					});

		}
	
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			Log.w(LOG_TAG, "Data changed");
		}

		public int getCount() {
			return photoList != null ? photoList.size() : 0;
		}

		public Object getItem(int position) {
			return position;

		}

		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			SelectableImageView   holder;
			Photo photo = null; 
			
			// New cells are inflated once and given a holder tag; recycled cells reuse the holder
			// and cancel the fetch still pending for their previous thumbnail so it cannot land in
			// the reused view.
			if (convertView == null) {  
				 holder = new SelectableImageView();
			        
				convertView = getLayoutInflater().inflate(R.layout.selectable_imageview, null);
				holder.imageView = (ImageView)convertView.findViewById(R.id.thumbImage);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);
				
				convertView.setTag(holder);

				final float scale = getResources().getDisplayMetrics().density;
			    // Converts 75 dp to pixels, rounding to nearest: at density 1.5, 75 × 1.5 + 0.5 =
			    // 113.0, so cells are 113 px square.
			    int px = (int) (75 * scale + 0.5f);
			    
			    convertView.setLayoutParams(new AbsListView.LayoutParams(px, px));
			    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    convertView.setPadding(2, 2, 2, 2);

			} else {
			   holder = (SelectableImageView) convertView.getTag();
			   if (holder.url != null) {
				   DiskCacheManager.removeFetches(holder.url, holder.imageView);
				   holder.url = null;
				   }
			}
			// Tags carry the position so the shared listeners below can tell which photo was
			// touched; check state and dimming (alpha 0xc0 when selected, 0xFF otherwise) are
			// restored from clickedImages because the cell may have shown another photo.
			holder.checkbox.setTag(position);
			holder.checkbox.setChecked(clickedImages.contains(position));
			holder.imageView.setAlpha(clickedImages.contains(position) ? 0xc0 : 0xFF);
			holder.imageView.setTag(position);
	        holder.imageView.setImageBitmap(null);  //  Prevents reused bitmap from being viewed
			holder.position = position;
			
			// A position outside the list is logged and leaves photo null, so the cell stays
			// blank.
			try {
				if (photoList != null) {
					photo = photoList.get(position);
				}
			} catch (IndexOutOfBoundsException e) {
			    String strException = "[getView] IndexOutOfBoundsException: " + (e.getMessage() != null ? e.getMessage() : "");
			    Log.e(LOG_TAG, strException);
			    e.printStackTrace();
			}

			// Only photos from the current provider are drawn; any other keeps the cleared image.
			if (photo != null && 
					(providerId.equalsIgnoreCase(photo.getProviderId()))) {
				if (Account.isLocalAccount(providerId)) {
				    ContentResolver cr = context.getContentResolver();
				    // Local photos use the MediaStore micro thumbnail, with the content id parsed
				    // by Integer.decode, which throws NumberFormatException for a non-numeric id.
				    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, 
				    		Integer.decode(photo.getContentId()),MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
				    holder.imageView.setImageBitmap(bitmap);
				} else {					
				    String thumbUrl = photo.getThumbnailURL();
				    // With no thumbnail URL the placeholder is shown and holder.url stays null, so
				    // a later recycle has no fetch to cancel.
				    if (thumbUrl != null && thumbUrl.length() != 0) {
				    	holder.url = thumbUrl;
				    } else {
				        Log.w(LOG_TAG, "Photo url not specified, using default image");
				        holder.imageView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder));
				    }
                    imageDownloader.download(getApplicationContext(), thumbUrl, holder.imageView, 0);
				}
				
			}
			
			// The click has already toggled the box, so its new checked state decides whether the
			// position is added or removed.
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int selectedPhoto = (Integer) cb.getTag();

					if (cb.isChecked()) {
						addPhotoToSelection(selectedPhoto);

					} else {
						removePhotoFromSelection(selectedPhoto);
					}
				}
			});

			// Tapping the image toggles selection and, unlike the checkbox path, also updates the
			// checkbox.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Get the photo position
					int selectedPhoto = (Integer) v.getTag();

					// Toggle the selection status
					if (isPhotoSelected(selectedPhoto)) {
						deselectPhoto((ImageView) v);
					} else {
						selectPhoto((ImageView) v);
					}

				}
			});

			holder.imageView
					.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							int selectedPhoto = (Integer) v.getTag();

							// Display the photo
							viewPhoto(selectedPhoto);

							return true;

						}
					});
			holder.imageView.setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean isDoubleTap = mGestureDetector
									.onTouchEvent(event);
							// when a GestureDetector detects a tap event in
							// handles the OnTouch method of this anonymous
							// class, then the
							// method returns true, but the event is not
							// propagated to other views as is.

							if (isDoubleTap) {
								// When a double tap occurs, select the photo and
								// display the photo

								int selectedPhoto = (Integer) v.getTag();

								// Toggles the selection first, then opens the viewer at this
								// position.
								if (isPhotoSelected(selectedPhoto)) {

									deselectPhoto((ImageView) v);
								} else {
									selectPhoto((ImageView) v);
								}

								viewPhoto(selectedPhoto);
							}

							return isDoubleTap;
						}
					});
			return convertView;
		}
	}

	/**
	 * Marks every position selected, then repaints only the visible cells; offscreen cells pick up
	 * the state from clickedImages when getView binds them.
	 */
	private void selectAll() {

		int photoCount = (photoList != null) ? photoList.size() : 0;

		for (int i = 0; i < photoCount; i++) {
			clickedImages.add(i);
		}

		int i = gridView.getFirstVisiblePosition();
		int last = gridView.getLastVisiblePosition();

		for (; i <= last; i++) {
			SelectableImageView s = getVisibleView(i);
			s.checkbox.setChecked(true);
			s.imageView.setAlpha(0xc0);
		}
	}

	/**
	 * As in selectAll, only visible cells are repainted here; the rest refresh in getView.
	 */
	private void deselectAll() {

		// Remove all the clicked images
		clickedImages.clear();

		int i = gridView.getFirstVisiblePosition();
		int last = gridView.getLastVisiblePosition();

		for (; i <= last; i++) {
			SelectableImageView s = getVisibleView(i);
			CheckBox cb = s.checkbox;
			cb.setChecked(false);
			s.imageView.setAlpha(0xFF);
		}

	}

    /**
     * getItemAtPosition returns the adapter's getItem, which is the position itself, so this
     * checks the position in clickedImages.
     */
    private boolean isPhotoSelected(int position) {
    	int selectedPhoto = (Integer)gridView.getItemAtPosition(position);
    	return (clickedImages.contains(selectedPhoto));
    }
	/**
	 * Grid children exist only for visible cells, so the child index is the position minus the
	 * first visible position: with 12 first visible, position 15 is child 3. The caller must pass
	 * a visible position.
	 */
	private SelectableImageView getVisibleView(int selectedPhoto)
	{
		int firstPosition = gridView.getFirstVisiblePosition();
		int wantedChild = selectedPhoto - firstPosition;
		View wantedView = gridView.getChildAt(wantedChild);
		SelectableImageView view = (SelectableImageView)wantedView.getTag();
		return view;

	}
	/**
	 * Used by the checkbox listener, whose box is already toggled, so only the set and the dimming
	 * change; an already selected position is left as is.
	 */
	private void addPhotoToSelection(int selectedPhoto) {
		
		SelectableImageView s = getVisibleView(selectedPhoto);
		
		if (!clickedImages.contains(selectedPhoto)) {
			clickedImages.add(selectedPhoto);
		    s.imageView.setAlpha(0xc0);
		}
	}

	private void removePhotoFromSelection(int selectedPhoto) {
		
		SelectableImageView s = getVisibleView(selectedPhoto);

		if (clickedImages.contains(selectedPhoto)) {
			// Set.remove takes an Object, so the int is boxed and removed by value, not by index.
			clickedImages.remove(selectedPhoto);
		    s.imageView.setAlpha(0xFF);
		}
	}

	/**
	 * Used by the image tap paths: adds the tagged position and syncs both checkbox and dimming.
	 */
	private void selectPhoto(ImageView v) {

		if (v != null) {

			int selectedPhoto = (Integer) v.getTag();
			SelectableImageView s = getVisibleView(selectedPhoto);
			if (!clickedImages.contains(selectedPhoto)) {
				clickedImages.add(selectedPhoto);
				s.checkbox.setChecked(true);
			    s.imageView.setAlpha(0xc0);
			}
		}
	}

	private void deselectPhoto(ImageView v) {

		if (v != null) {
			int selectedPhoto = (Integer) v.getTag();
			SelectableImageView s = getVisibleView(selectedPhoto);

			if (clickedImages.contains(selectedPhoto)) {
				clickedImages.remove(selectedPhoto);
				s.checkbox.setChecked(false);
			    s.imageView.setAlpha(0xFF);
			}
		}
	}

	/**
	 * Opens the selected photo with the lowest position, or the first photo when nothing is
	 * selected: with {9, 2, 5} selected the viewer opens at 2.
	 */
	private void viewFirstSelectedPhoto() {

		int photoCount = (photoList != null) ? photoList.size() : 0;

		if (photoCount == 0) {
			
			String toastMsg = getString(R.string.error_nophotos) + albumName;
			Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_LONG).show();
		} else {

			// Starts above any realistic position and marks that no selection was found.
			int selectedPhoto = 999999;

			/*
			 * Traverse through the clicked images and find the one with the
			 * lowest position
			 */
			for (int i : clickedImages) {
				if (i < selectedPhoto) {
					selectedPhoto = i;
				}
			}
			
			if (selectedPhoto == 999999)
				selectedPhoto = 0;

			if (selectedPhoto < photoList.size()) {
				viewPhoto(selectedPhoto);
			}
		}
	}

	/**
	 * Passes the whole list and the start position; the outcome returns through onActivityResult
	 * under ACTION_VIEW.
	 */
	private void viewPhoto(int selectedPhoto) {

		Intent intent = new Intent(this, ViewImageActivity.class);
		intent.putExtra("EXTRA_PHOTO_POSITION", selectedPhoto);
		intent.putParcelableArrayListExtra("EXTRA_PHOTO_LIST", photoList);
		startActivityForResult(intent, ACTION_VIEW);
	}

	/**
	 * Offers Delete or Cancel; Delete removes the selected photos through the ContentResolver for
	 * local accounts, or through an online delete task otherwise.
	 */
	public void showDeleteMenu() {

		// setup the alert builder
		final CharSequence[] items = { "Delete Photos", "Cancel" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// set the items to be displayed in the alert dialog
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				switch (item) {
				case 0:
					// Delete the selected photos
					{
						if (Account.isLocalAccount(providerId)) {
							List<Photo> selectedPhotos = getSelectedImages();
							int count = 0;
							int result;
							ContentResolver cr = getContentResolver();
							// Each photo leaves the list whatever the delete returned, while count
							// tallies only deletes that reported at least one row.
							for (int index = 0; index < selectedPhotos.size(); index++) {
								Photo photo = selectedPhotos.get(index);
								String purl = photo.getPhotoURL();
								result = cr
										.delete(Uri.parse(purl), null, null);
								if (result > 0) {
									count++;
								}
								photoList.remove(photo);
							}
							// The list shrank, so the grid and the selection are always refreshed. The
							// toast shows only when at least one delete reported success.
							getActivity().updateUIAfterDelete();
							if (count > 0) {
								String msg = getActivity().getString(
										R.string.photos_confirm_delete, count);
								Toast.makeText(getActivity(), msg,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Runs the base delete task and, on status 200, removes every
							// requested photo and reports their count; any other status shows its
							// error dialog, and a null result or missing activity shows the
							// unknown error.
							class DeletePhotosTaskInternal extends
									ValtaRenService.DeletePhotosTask<PhotoStreamActivity> {

								DeletePhotosTaskInternal(
										PhotoStreamActivity activity,
										List<Photo> photos) {
									super(activity, photos);
								}

								@Override
								protected void onPostExecute(Integer result) {
									if (result == null || getActivity() == null) {
										showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
									} else if (result == 200) {
										int count = photosToDelete.size();
										for (int index = 0; index < photosToDelete.size(); index++) {
											Photo photo = photosToDelete
													.get(index);
											photoList.remove(photo);
										}
										getActivity().updateUIAfterDelete();
										String msg = getActivity().getString(
												R.string.photos_confirm_delete,
												count);
										Toast.makeText(getActivity(), msg,
												Toast.LENGTH_SHORT).show();
									} else {
										showErrorDialog(result);
									}
									detach();
								}
							}
							DeletePhotosTaskInternal task = new DeletePhotosTaskInternal(
									PhotoStreamActivity.this,
									getSelectedImages());
							task.execute();
						}
					}
					break;
				case 1:
					break;
				}
			}
		});

		// create and show the alert dialog
        AlertDialog alert = builder.create();
        alert.show();

	}
	
	/**
	 * Rewrites the title as the album name followed by the count in brackets, such as "(12)" for
	 * 12 photos.
	 */
	private void updateCount() {
		
		
		// Update the total count indicator at the top
		int photoCount = (photoList != null) ? photoList.size() : 0;
	    String photocountstr = "(" + photoCount + ")";
   	    setTitle(albumName + photocountstr);

		
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Copy flow: request 100 returns the chosen provider, which opens the album picker in
		// selection mode as request 101; 101 returns the destination album and starts the copy.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, AlbumActivity.class);
				intent.putExtra("com.valtaren.primadeskclient.activitymode", "selection");
				intent.putExtra(PROVIDER, data.getExtras().getString(
						PROVIDER));
				intent.putExtra("com.valtaren.primadeskclient.provider.name", data
						.getExtras().getString("com.valtaren.primadeskclient.provider.name"));

				startActivityForResult(intent, 101);
			}
		}
		if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				String destProviderId = data.getExtras().getString(PROVIDER);
				String destAlbumId = data.getExtras().getString(
						ALBUM);
				String destAlbumName = data.getExtras().getString(
						ALBUM_NAME);
				String destAlbumPath = data.getExtras().getString(
						"com.valtaren.primadeskclient.albumPath");

				// The selection is read at copy time, after both pickers return.
				List<Photo> selectedImages = getSelectedImages();

				ValtaRenService.CopyPhotosTask<PhotoStreamActivity> task = new ValtaRenService.CopyPhotosTask<PhotoStreamActivity>(
						PhotoStreamActivity.this, 
						selectedImages, 
						providerId,
						destProviderId, 
						destAlbumId, 
						destAlbumName, destAlbumPath);
				task.execute();
			}
		}
		if (requestCode == ACTION_VIEW) {
            // The viewer returns ACTION_EDIT as its result code when a photo was edited, and
            // RESULT_OK when one was deleted, so the album is reloaded.
            if (resultCode == ACTION_EDIT) {
            	// Reload photo stream
		    	GlobalUtilities.AddAnalyticsEvent("Edit Photo  " + "Provider = " + providerId);
		    	new GetPhotosTask(this, providerId, albumId, albumName).execute();
            } else if (resultCode == RESULT_OK) {
		    	new GetPhotosTask(this, providerId, albumId, albumName).execute();
            }
		} 
	}
	
	// Used to share photos using the ValtaRenShare functionality
	private void sharePhotos() {

		// Hand the list of selected photos to the service
		ValtaRenService.getInstance().setSelectedPhotos(getSelectedImages());

		// The selection reaches the share screen through the service singleton, not the intent;
		// the intent only names the content type.
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra("EXTRA_SHARE_LIST_TYPE", Content.TYPE_PHOTO);
		startActivity(intent);
	
	}

	/**
	 * Shares one local photo through the system chooser with its URL as the stream; any other
	 * selection count, including zero, only shows a toast.
	 */
	private void doLocalShare() {
		
		List<Photo> photos = getSelectedImages();
		
		// Only a single file can be shared
		if (photos.size() == 1) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(photos.get(0).getPhotoURL()));
			startActivity(Intent.createChooser(share, getResources().getString(R.string.documents_share)));
		} else {
			Toast.makeText(this, getResources().getString(R.string.local_share_one_file), Toast.LENGTH_SHORT).show();
		}
	}
	
}
