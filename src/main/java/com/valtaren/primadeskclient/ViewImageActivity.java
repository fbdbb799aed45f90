/*
 * Shows one photo at a time from a list passed in the launching intent, with previous and next
 * buttons, a timed slideshow, and menu actions to share, send by NFC or email, copy to another
 * album, delete or edit. The list and start index come from EXTRA_PHOTO_LIST and
 * EXTRA_PHOTO_POSITION, and each move goes through setPosition, loadPhoto, setScreenTitle and
 * updateChrome so the index, image, title and buttons stay in step. Local-account photos are
 * decoded from the media store into a bitmap this activity owns and recycles, while the rest go to
 * the shared ImageDownloader. Editing hands the photo to FeatherActivity with a temp output file,
 * and onActivityResult saves the result locally or through a replace task, then finishes.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.valtaren.primadeskclient.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import uk.co.jasonfry.android.tools.util.NfcUtil;

/**
 * Deprecation is suppressed for calls such as managedQuery and removeGlobalOnLayoutListener.
 */
@SuppressWarnings("deprecation")
public class ViewImageActivity extends BaseTaskActivity<ViewImageActivity> implements ViewTreeObserver.OnGlobalLayoutListener, ImageDownloaderListener, ImageViewTouch.OnImageTouchedListener
{
	/**
	 * Request code for the FeatherActivity editor, matched in onActivityResult.
	 */
	final int ACTION_REQUEST_FEATHER = 444;
	/**
	 * Result code this activity sets for its caller after an edited photo has been saved.
	 */
	final int ACTION_EDIT = 222;
	static final String EXTRA_PHOTO_LIST = "EXTRA_PHOTO_LIST";
	static final String EXTRA_PHOTO_POSITION = "EXTRA_PHOTO_POSITION";
	private static final String LOG_TAG = "ViewImageActivity";
	private static final int MODE_NORMAL = 0;
	private static final int MODE_SLIDESHOW = 1;
	/**
	 * Delay in milliseconds before the first slideshow step and between later steps.
	 */
	private static final int SLIDESHOW_TIMEOUT = 3000;
	static final String SAVE_DOCUMENT_FOLDER = "/Valtaren documents";
	
	boolean mMove_Left, mMove_Right;
	private Animation slideLeftOut;
	
	/**
	 * Rotation passed to both image loaders; each of the four navigation buttons resets it to 0
	 * before acting.
	 */
	private int current_rotation = 0;
	/**
	 * Bitmap decoded for a local photo; it is held here so the next local load can recycle it.
	 */
	private Bitmap bitmap = null;
	
	private ImageViewTouch imageView;
	private List<Photo> photoList;
	private final ImageDownloader imageDownloader = ImageUtilities.getImageDownloader();
	private ScheduledExecutorService slideShowScheduler;
	private int currentMode = MODE_NORMAL;
	Photo photo;
	private int position = 0;
	/**
	 * Static so the photo chosen in editPhoto is still known when the editor's result arrives in
	 * onActivityResult.
	 */
	private static Photo photoToEdit;

	ViewGroup container;
	ImageButton previous, next, playSlideshow, pauseSlideshow, editImage;

	/**
	 * Slideshow tick, run on the scheduler thread; it posts to the UI thread because it touches
	 * views. With 5 photos starting at position 0, ticks at 3, 6, 9 and 12 seconds reach position
	 * 4, and the tick at 15 seconds pauses.
	 */
	private Runnable updateUI = new Runnable() {
		@Override
		public void run()
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (isPlayingSlideShow())
					{
						if (canMoveForward())
						{
							moveForward();
						}
						else
						{
							// Past the last photo the slideshow stops itself, which also shuts the
							// scheduler down.
							pauseSlideShow();
						}
					}
					else
					{
						// A tick that arrives after the mode left slideshow shuts the scheduler
						// down again.
						pauseSlideShow();
					}
				}
			});

		}
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();

		// Local-account photos get a smaller menu; the other menu shows the NFC item only when
		// NfcUtil reports NFC available.
		if (Account.isLocalAccount(getPhoto().getProviderId()))
		{
			inflater.inflate(R.menu.viewphoto_sdcard_menu, menu);
		}
		else
		{
			inflater.inflate(R.menu.viewphoto_menu, menu);
			menu.findItem(R.id.viewphoto_menu_send_nfc).setVisible(NfcUtil.isNfcAvialable);
			menu.findItem(R.id.viewphoto_menu_send_nfc).setEnabled(NfcUtil.isNfcAvialable);

		}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean complete = true;

        switch (item.getItemId())
        {
			case R.id.viewphoto_menu_send_nfc:
				nfcSelected();
				break;

			case R.id.viewphoto_menu_share:
				shareSelected();
				break;
			
			case R.id.viewphoto_menu_send_email:
				onSendEmailMenuSelected();
				break;
				
			case R.id.viewphoto_menu_copyto:
				onCopyToMenuSelected();
				break;
			
			case R.id.viewphoto_menu_delete:
				showDeleteMenu();
				break;
            
			default:
				// Items not handled here, such as the home button, are left to the base activity.
				complete = super.onOptionsItemSelected(item);
        }

        return complete;
    }

	/**
	 * Local photos are shared directly through an ACTION_SEND chooser with their content URI;
	 * other photos are stored as the service's selection and handed to ShareActivity, which reads
	 * them from there.
	 */
	public void shareSelected()
	{
		ArrayList<Photo> sharePhotos = new ArrayList<Photo>();
		sharePhotos.add(getPhoto());

		if (Account.isLocalAccount(getPhoto().getProviderId()))
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(getPhoto().getPhotoURL()));
			startActivity(Intent.createChooser(share,
					getResources().getString(R.string.documents_share)));

		}
		else
		{
			ValtaRenService.getInstance().setSelectedPhotos(sharePhotos);

			Intent shareIntent = new Intent(this, ShareActivity.class);

			shareIntent.putExtra("EXTRA_SHARE_LIST_TYPE", Content.TYPE_PHOTO);

			startActivity(shareIntent);
		}
	}

	public void nfcSelected()
	{
		// The menu already hides this item without NFC; the check also guards direct calls.
		if (NfcUtil.isNfcAvialable)
		{
			Intent intent = new Intent(this, NFCActivity.class);
			intent.putExtra("MESSAGE_TO_WRITE", getPhoto().getPhotoURL());
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must be read before setUpViews, which reads the list through the title and button
		// checks.
		photoList = getIntent().getParcelableArrayListExtra(EXTRA_PHOTO_LIST);
		setContentView(R.layout.viewimage_screen);
		imageView = (ImageViewTouch) findViewById(R.id.photoImageView);
		// The downloader is shared, so this activity becomes its listener for download callbacks.
		imageDownloader.setImageDownloaderListener(this);
		imageView.setOnImageTouchedListener(this);
		setUpViews();
	}

	private void setUpViews()
	{
		container = (ViewGroup) findViewById(R.id.container_photo);
		previous = (ImageButton) findViewById(R.id.previous);
		next = (ImageButton) findViewById(R.id.next);
		playSlideshow = (ImageButton) findViewById(R.id.slideshow);
		pauseSlideshow = (ImageButton) findViewById(R.id.pauseSlideshow);
		editImage = (ImageButton) findViewById(R.id.editPhotoButton);
		// The first photo is loaded in onGlobalLayout, after the container has been laid out, not
		// here.
		container.getViewTreeObserver().addOnGlobalLayoutListener(this);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// A missing extra gives position 0, the first photo.
		setPosition(extras.getInt(EXTRA_PHOTO_POSITION));
		setScreenTitle();

		previous.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				current_rotation = 0;
				moveBack();
			}
		});

		next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				current_rotation = 0;
				moveForward();
			}
		});

		playSlideshow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				current_rotation = 0;
				startSlideShow();
			}
		});

		pauseSlideshow.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				current_rotation = 0;
				pauseSlideShow();
			}
		});

		editImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				editPhoto();
			}
		});

		updateChrome();
	}

	private void setScreenTitle()
	{
		int photoCount = photoList != null ? photoList.size() : 0;
		// Position is zero-based, so position 2 of 5 photos shows "3 Of 5".
		setTitle((getPosition() + 1) + " Of " + photoCount);
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		// setContentView calls this, so imageView is looked up again whenever the content view
		// changes.
		imageView = (ImageViewTouch) findViewById(R.id.photoImageView);
	}


	// Routes the back key to onBackPressed on API levels below 5
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// Stops the timer so no tick runs against a finishing activity.
		pauseSlideShow();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Also when destroyed without a back press, e.g. on rotation
		pauseSlideShow();
		super.onDestroy();
	}

	/*********************************************
	 * Slide Show methods
	 */

	private int getPosition()
	{
		return position;
	}

	private void setPosition(int position)
	{
		this.position = position;
		Intent intent = getIntent();
		// getExtras gives a copy, so the position goes into the intent itself.
		intent.putExtra(EXTRA_PHOTO_POSITION, this.position);
	}

	private boolean isPlayingSlideShow()
	{
		return currentMode == MODE_SLIDESHOW;
	}

	/**
	 * Shutting the executor down stops its periodic task from running again; the null check covers
	 * a pause before any slideshow was started.
	 */
	private void pauseSlideShow()
	{
		currentMode = MODE_NORMAL;
		if (slideShowScheduler != null)
			slideShowScheduler.shutdown();
		updateChrome();
	}

	/**
	 * A new single-thread executor is made for each start, since one that has been shut down
	 * cannot be reused.
	 */
	protected void startSlideShow()
	{
		currentMode = MODE_SLIDESHOW;
		updateChrome();
		slideShowScheduler = Executors.newScheduledThreadPool(1);
		slideShowScheduler.scheduleAtFixedRate(updateUI, SLIDESHOW_TIMEOUT, SLIDESHOW_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	/**
	 * Plays the push_left_out animation on the image, loading it again on each call.
	 */
	public void startAnimation()
	{
		slideLeftOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		imageView.startAnimation(slideLeftOut);
	}

	/**
	 * Invisible rather than gone, so hiding a button does not shift the layout of the others.
	 */
	private void updateChrome()
	{
		if (canMoveBack())
			previous.setVisibility(View.VISIBLE);
		else
			previous.setVisibility(View.INVISIBLE);

		if (canMoveForward())
			next.setVisibility(View.VISIBLE);
		else
			next.setVisibility(View.INVISIBLE);

		if (isPlayingSlideShow())
		{
			playSlideshow.setVisibility(View.INVISIBLE);
			pauseSlideshow.setVisibility(View.VISIBLE);
		}
		else
		{
			playSlideshow.setVisibility(View.VISIBLE);
			pauseSlideshow.setVisibility(View.INVISIBLE);
		}
	}

	private boolean canMoveBack()
	{
		return getPosition() > 0;
	}

	private boolean canMoveForward()
	{
		int photoCount = photoList != null ? photoList.size() : 0;
		// With 5 photos the last index is 4, so at position 4 this is false; an empty or null list
		// gives false at any position.
		return getPosition() < photoCount - 1;
	}

	private void moveBack()
	{
		if (canMoveBack())
		{
			int newPosition = getPosition() - 1;
			// The photo is fetched by the new index, so loading before setPosition still shows the
			// right one.
			loadPhoto(getPhoto(newPosition));
			setPosition(newPosition);
			setScreenTitle();
			updateChrome();
		}
	}
	/**
	 * Maps a media content URI to its file path by reading the DATA column of the first row;
	 * managedQuery ties the cursor to this activity's lifecycle.
	 */
	public String getRealPathFromURI(final Uri contentUri) {

        final String[] proj = {  MediaStore.Images.Media.DATA };
        final Cursor cursor = managedQuery(contentUri,
                        proj, // Which columns to return
                        null,       // WHERE clause; which rows to return (all rows)
                        null,       // WHERE clause selection arguments (none)
                        null); // Order-by clause (default order)
        final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        cursor.moveToFirst();

        return cursor.getString(column_index);
	}
	
	/**
	 * Prepares an empty file under the external storage folder plus "/tmp" for the editor to write
	 * into, named after the local file when the provider id is "1", else after the last part of
	 * the display text.
	 */
	private void editPhoto() {
		final Intent newIntent = new Intent(this, FeatherActivity.class);
		  
		photoToEdit = getPhoto();
		if(photoToEdit != null) {

			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard.getAbsolutePath() + SAVE_DOCUMENT_FOLDER + "/tmp");
			File file;
			if (photoToEdit.getProviderId().equals("1")){
				String path = getRealPathFromURI(Uri.parse(photoToEdit.getPhotoURL()));
				file = new File(dir, new File(path).getName());
			}
			else
				file = new File(dir, new File(photoToEdit.getDisplayText()).getName());

			// The editor gets the photo's own URL as input and the temp file as its "output"
			// extra.
			newIntent.setData(Uri.parse(photoToEdit.getPhotoURL()));
			try {
				dir.mkdirs();
				file.createNewFile();
			} catch (final IOException e1) {
				// A failed create is only printed; the editor is still started with the same
				// output path.
				e1.printStackTrace();
			}
			  
			newIntent.putExtra("output", Uri.parse("file://" + file.getAbsolutePath()));
			  
			startActivityForResult(newIntent, ACTION_REQUEST_FEATHER);
		}
		  
	}
	private void moveForward()
	{
		if (canMoveForward())
		{
			int newPosition = getPosition() + 1;
			setPosition(newPosition);
			loadPhoto(getPhoto(newPosition));
			setScreenTitle();
			updateChrome();
		}
	}
	/**
	 * Reloads the photo at the current index without moving; used after a delete has shifted the
	 * list.
	 */
	private void update_current_pic()
	{
		int newPosition = getPosition();
		loadPhoto(getPhoto(newPosition));
		setScreenTitle();
		updateChrome();
	}
	private Photo getPhoto()
	{
		int position = getPosition();
		// Returns null only when there is no list; an index outside the list makes get throw.
		return photoList != null ? photoList.get(position) : null;
	}

	private Photo getPhoto(int position)
	{
		return photoList != null ? photoList.get(position) : null;
	}

	@Override
	public void onGlobalLayout()
	{
		// Removed straight away so later layouts do not reload the photo.
		container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		loadPhoto();
	}

	private void loadPhoto()
	{
		loadPhoto(getPhoto());
	}

	private void loadPhoto(Photo photo)
	{
		if (photo != null)
		{
			// Local photos are decoded here on the calling thread; others are downloaded with the
			// current rotation by the shared downloader, which puts the result into imageView.
			if (Account.isLocalAccount(photo.getProviderId()))
			{
				ContentResolver cr = getContentResolver();
				Uri photoUri = Uri.parse(photo.getPhotoURL());

				try
				{
					if (bitmap != null)
					{
						// The view lets go of it first, so it never draws a recycled bitmap.
						imageView.setImageBitmap(null);
						bitmap.recycle();
					}

					// Decodes the full-size image, which is why OutOfMemoryError is caught below.
					bitmap = MediaStore.Images.Media.getBitmap(cr, photoUri);

					// Sets the bitmap with the current rotation; the last argument is true for
					// every load here.
					imageView.setImageBitmapReset(bitmap, current_rotation, true);

					container.setVisibility(View.VISIBLE);

				}
				catch (FileNotFoundException e)
				{
					String strException = "FileNotFoundException: " + (e.getMessage() != null ? e.getMessage() : "");
					Log.e(LOG_TAG, strException);
					e.printStackTrace();

				}
				catch (IOException e)
				{
					String strException = "IOException: " + (e.getMessage() != null ? e.getMessage() : "");
					Log.e(LOG_TAG, strException);
					e.printStackTrace();
				}
				catch (OutOfMemoryError e)
				{
					String strException = "OutOfMemoryError: " + (e.getMessage() != null ? e.getMessage() : "");
					Log.e(LOG_TAG, strException);
					e.printStackTrace();
				}
			}
			else
			{
				String photoUrl = photo.getPhotoURL();
				imageDownloader.download(this.getApplicationContext(), photoUrl, imageView, current_rotation);
				container.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void OnImageDownloaded()
	{
		isPlayingSlideShow();
	}

	@Override
	public void OnImageDownloadFailed()
	{

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Step one of copy-to: the provider chosen by PhotoProvidersActivity (request 100) opens
		// AlbumActivity in selection mode for that provider, and its answer comes back as request
		// 101.
		if (requestCode == 100 && resultCode == RESULT_OK)
		{
			Intent intent = new Intent(this, AlbumActivity.class);
			intent.putExtra("com.valtaren.primadeskclient.activitymode", "selection");
			intent.putExtra("com.valtaren.primadeskclient.provider", data.getExtras().getString("com.valtaren.primadeskclient.provider"));
			intent.putExtra("com.valtaren.primadeskclient.provider.name", data.getExtras().getString("com.valtaren.primadeskclient.provider.name"));
			startActivityForResult(intent, 101);
		}
		
		// Step two of copy-to: the chosen album's id, name and path go to CopyPhotosTask along
		// with the current photo and its provider.
		if (requestCode == 101 && resultCode == RESULT_OK)
		{
			String destProviderId = data.getExtras().getString("com.valtaren.primadeskclient.provider");
			String destAlbumId = data.getExtras().getString("com.valtaren.primadeskclient.album");
			String destAlbumName = data.getExtras().getString("com.valtaren.primadeskclient.albumName");
			String destAlbumPath = data.getExtras().getString("com.valtaren.primadeskclient.albumPath");
			Photo photo = getPhoto();
			List<Photo> copyPhotos = new ArrayList<Photo>();
			copyPhotos.add(photo);

			new ValtaRenService.CopyPhotosTask<ViewImageActivity>(this, copyPhotos, photo.getProviderId(), destProviderId, destAlbumId, destAlbumName, destAlbumPath).execute();
		}
		// The editor returns the URI of its output file, the temp file made in editPhoto, and
		// reports in "bitmap-changed" whether the image was altered; an unchanged result only
		// deletes the temp file.
		if (requestCode == ACTION_REQUEST_FEATHER && resultCode == RESULT_OK) 
		{
			final Uri imageUri = data.getData();
			Bundle extra = data.getExtras();
			if (null != extra) {
				// image has been changed by the user?
				boolean changed = extra.getBoolean("bitmap-changed");

				if (changed) 
				{
					final AlertDialog.Builder alert = new AlertDialog.Builder(this);
					
					 alert.setTitle(R.string.image_change_message_title);
					 alert.setMessage(R.string.new_name_ask);

					
				      // Set an EditText view to get user input 
				      final EditText input = new EditText(this);
				      // The name field starts with the local file name for provider id "1", else
				      // the decoded display text.
				      if (photoToEdit.getProviderId().equals("1")){
							String path = getRealPathFromURI(Uri.parse(photoToEdit.getPhotoURL()));
				        	input.setText(new File(path).getName());
				        }
				        else
				        	input.setText(Uri.decode(photoToEdit.getDisplayText()));			        	
					 alert.setView(input);
					
					 alert.setPositiveButton(R.string.registration_save, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int whichButton) 
					      {
							  String value = input.getText().toString();
								  BitmapFactory.Options options = new BitmapFactory.Options();
								  options.inPreferredConfig = Bitmap.Config.ARGB_8888;
								  // The edited file is decoded in full colour before the branch,
								  // though only the remote branch below uses bmp.
								  Bitmap bmp = BitmapFactory.decodeFile(imageUri.getPath(), options);
								  if (photoToEdit.getProviderId().equals("1")){
									  File oldFile = new File(imageUri.getPath());
									  String path = getRealPathFromURI(Uri.parse(photoToEdit.getPhotoURL()));
									  ContentResolver cr = getContentResolver();
									  if (value.length() < 1)
										  value = photoToEdit.getProviderId();
									  File newFile = new File(new File(path).getParent() + "/" + value);
									  try {
										  // The temp file is moved next to the original under the
										  // typed name and added to the media store; if the rename
										  // fails, the temp file is added as it is.
										  if (oldFile.renameTo(newFile)) {
												MediaStore.Images.Media.insertImage(cr, newFile.getAbsolutePath(), value, "");
										  } else {
											  MediaStore.Images.Media.insertImage(cr, oldFile.getAbsolutePath(), value, "");
										  }
									  } catch (FileNotFoundException e) {
										    e.printStackTrace();
									  }
										// After a successful rename nothing is left at the temp
										// path, so the exists check keeps that case from reporting
										// a failed delete.
										File file = new File(imageUri.getPath());
										if (file.exists() && !file.delete())
										{
											Toast.makeText(ViewImageActivity.this.getApplicationContext(), R.string.delete_failure, Toast.LENGTH_SHORT).show();
										}
									setResult(ACTION_EDIT, new Intent());
									// ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to
									// pick up the new file.
									ViewImageActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
										     Uri.fromFile(newFile)));
									finish();	
										  
								  }
								  else
								  {
									  // An empty name keeps the old display text; the replace task
									  // then uploads bmp for photoToEdit.
									  if (value.length() > 0)
										  photoToEdit.setDisplayText(value);
									  ValtaRenService.replacePhotoTask<ViewImageActivity> task =
											  new ValtaRenService.replacePhotoTask<ViewImageActivity>(ViewImageActivity.this, photoToEdit, bmp)
									  {
										  @Override
										  protected void onPostExecute(Integer result)
										  {
											  // On a result other than 200 an error dialog is
											  // shown and the temp file is kept; on 200 it is
											  // deleted. Either way the task detaches and the
											  // activity finishes with ACTION_EDIT.
											  if (result != 200)
											  {
												  showErrorDialog(result);
											  }
											  else
											  {
												  File file = new File(imageUri.getPath());
												  if ( !file.delete())
												  {
													  Toast.makeText(ViewImageActivity.this.getApplicationContext(), R.string.delete_failure, Toast.LENGTH_SHORT).show();
												  }
											  }
											  detach();
											  setResult(ACTION_EDIT, new Intent());
											  finish();	
										  }
										  
										  @Override
										  public int getProgressMessageId()
										  {
											  return R.string.saving_file;
										  }  
									  };
									  task.execute();						 
								  }
					        }
					      });
					 
					alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int whichButton) {
				        	 // Canceled.
								File file = new File(imageUri.getPath());
								if ( !file.delete())
								{
									Toast.makeText(ViewImageActivity.this.getApplicationContext(), R.string.delete_failure, Toast.LENGTH_SHORT).show();
								}
							  
				        	  }
				      });
					 
					alert.show();
				}
				else
				{
					File file = new File(imageUri.getPath());
					if ( !file.delete())
					{
						Toast.makeText(this.getApplicationContext(), R.string.delete_failure, Toast.LENGTH_SHORT).show();
					}

				}
			}
		}		
	}
	
	public void onCopyToMenuSelected()
	{
        // Starts step one of copy-to; the answer arrives in onActivityResult as request 100.
        Intent intent = new Intent(this, PhotoProvidersActivity.class);
		intent.putExtra("com.valtaren.primadeskclient.activitymode", "selection");
        startActivityForResult(intent, 100);        
	}
	
	public void onSendEmailMenuSelected()
	{
		List<Photo> sendPhotos = new ArrayList<Photo>();
		sendPhotos.add(getPhoto());
		// Sends only the photo on screen through the service's email path.
		ValtaRenService emailService = ValtaRenService.getInstance();
		emailService.sendEmailTo(this, sendPhotos);
	}
	
	public void showDeleteMenu()
	{
		// Item 0 deletes the photo; choosing Cancel falls to the default case and does nothing.
		final CharSequence[] items = {"Delete Photo","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch (item) {
		        case 0:		        	
		        	 ArrayList<Photo> photosToDelete = new ArrayList<Photo>();
		        	 photosToDelete.add(getPhoto());

		        	 ValtaRenService.DeletePhotosTask<ViewImageActivity> task =
		        	 new ValtaRenService.DeletePhotosTask<ViewImageActivity>(ViewImageActivity.this, photosToDelete)
		        	 {
						@Override
						protected void onPostExecute(Integer result)
						{
							// A null result or an activity that has gone shows the unknown-error
							// dialog instead.
							if ((result != null) && (getActivity() != null))
							{
								if (result != 200)
								{
									showErrorDialog(result);
								}
								else
								{
									// The photo leaves the list, and the view shows the next
									// photo, else the previous one, and finishes when neither
									// exists. RESULT_OK has the grid reload the album.
									photoList.remove(getPosition());
									setResult(RESULT_OK);
									// With 3 photos at position 1, removal leaves 2 and index 1
									// now holds the former third photo, so it is reloaded in
									// place; at position 2, index 2 is past the end, so moveBack
									// shows index 1.
									if (getPosition() < photoList.size())
										update_current_pic();
									else if (canMoveBack())
										moveBack();
									else
										finish();
									
					    			Toast.makeText(ViewImageActivity.this.getApplicationContext(), "Deleted photos", Toast.LENGTH_SHORT).show();
						 
								}
								
							}
							else
							{
								showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
							}

							// Detaches the task from the activity on every path, after the result
							// has been handled.
							detach();
						}
		        	 };
		        	 task.execute();
		            break;
		        default:
		        }
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onImageTouched(MotionEvent event)
	{
		// Any touch on the image stops the slideshow, so panning or zooming is not cut short by
		// the next step.
		pauseSlideShow();
	}

}
