/*
 * Lists the albums of one account and lets the user open one, pick one, or copy photos into one.
 * onCreate reads the account id, the account name and an optional mode from the intent extras,
 * then starts GetAlbumsTask. That task loads the albums off the main thread from either the
 * SD-card service or the cloud service. Its onPostExecute stores the list in albumList and calls
 * showUI, which installs the adapter and refreshes the title. A row click then either copies the
 * photos currently selected in ValtaRenService into that album, returns the album to the caller in
 * selection mode, or opens the album's photo stream.
 */
package com.valtaren.primadeskclient;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class AlbumActivity extends BaseTaskListActivity<AlbumActivity> {
	
	/**
	 * Stays null until GetAlbumsTask delivers a non-null result; the adapter and the click handler
	 * both read from it by position.
	 */
	List<Album> albumList = null;
	private ListView albumView;
	private String accountId;
	private String accountName;
	/**
	 * Compared case-insensitively with "selection"; any other value, including the empty default,
	 * makes a click open the photo stream.
	 */
	String activityMode = "";

	private static final String LOG_TAG = "AlbumActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_screen);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // extras is not null-checked, so the launching intent must carry extras.
        accountId = extras.getString("com.valtaren.primadeskclient.provider");
        accountName = extras.getString("com.valtaren.primadeskclient.provider.name");

        //Activity mode is 'selection' when invoked from settings to select default folder
        if(extras.containsKey("com.valtaren.primadeskclient.activitymode"))
        	activityMode = extras.getString("com.valtaren.primadeskclient.activitymode");
        else
        	activityMode = "";

        setScreenTitle();
		setAlbumView(getListView());
        new GetAlbumsTask(this, accountName, accountId).execute();
    }
	
    /**
     * Appends the album count in parentheses once albums are loaded, e.g. account "Home" with 12
     * albums gives "Home(12)". Before loading, the title is the bare account name.
     */
    private void setScreenTitle() {
        String stringItemCount;
        if(albumList != null)
        	stringItemCount = "(" + albumList.size() + ")"; 
        else
        	stringItemCount = "";  
        setTitle(accountName + stringItemCount);        	    	
    }

	public void setAlbumView(ListView albumView) {
		this.albumView = albumView;
	}

	public ListView getAlbumView() {
		return albumView;
	}

	/**
	 * Runs after loading. An empty or null list shows a toast and sets no adapter; otherwise a new
	 * adapter is installed. The title is refreshed in both cases so the count appears.
	 */
	private void showUI() {
        if(albumList == null || albumList.size() == 0)
        	Toast.makeText(getApplicationContext(), "There are no albums for " + accountName, Toast.LENGTH_LONG).show();
        else {
        	AlbumsAdapter albumsAdapter = new AlbumsAdapter(AlbumActivity.this);
        	setListAdapter(albumsAdapter);
        }

        setScreenTitle();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position indexes albumList directly, which matches because the adapter builds its
		// rows in that list's order.
		Album clickedAlbum = albumList.get(position);

		// A non-empty photo selection in the shared service turns the click into choosing a copy
		// target instead of navigating.
		if(ValtaRenService.getInstance().getSelectedPhotos() != null && ValtaRenService.getInstance().getSelectedPhotos().size() > 0) {
			ValtaRenService.CopyPhotosTask<AlbumActivity> copyPhotos = new ValtaRenService.CopyPhotosTask<AlbumActivity>(this, ValtaRenService.getInstance().getSelectedPhotos(), "1", accountId, clickedAlbum.getAlbumId(), clickedAlbum.getalbumName(), clickedAlbum.getValtaRenPath());
			copyPhotos.execute();
		} else {
			String selectedAlbum = clickedAlbum.getalbumName();
			String albumId = clickedAlbum.getAlbumId();
			Intent i = new Intent(AlbumActivity.this, PhotoStreamActivity.class);
			i.putExtra("com.valtaren.primadeskclient.provider", accountId);
			i.putExtra("com.valtaren.primadeskclient.album", albumId);
			i.putExtra("com.valtaren.primadeskclient.albumName", selectedAlbum);
			i.putExtra("com.valtaren.primadeskclient.albumPath", clickedAlbum.getValtaRenPath());
	
			// In selection mode the same extras go back to the caller as the result, and this
			// screen closes instead of opening the stream.
			if(activityMode.compareToIgnoreCase("selection") == 0) {
				AlbumActivity.this.setResult(RESULT_OK, i);
				AlbumActivity.this.finish();   
			}        
			else
				startActivity(i);
		}
	}

	/**
	 * Rows come from albumList by position; getItem returns the position itself rather than the
	 * album.
	 */
	private class AlbumsAdapter  extends BaseAdapter {
		private LayoutInflater mInflater;
		private final ImageDownloader imageDownloader = ImageUtilities.getImageDownloader();

		AlbumsAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return albumList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_with_image, null);

				// Creates a ViewHolder and store references to the two children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.listText);
				holder.icon = (ImageView) convertView.findViewById(R.id.listIcon);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			Album album = albumList.get(position);
			// Alternates the background by parity, so rows 0, 2 and 4 get the even selector.
			if ( (position % 2) == 0 ) //even
				convertView.setBackgroundResource(R.layout.listview_selector_even);
			else //odd 
				convertView.setBackgroundResource(R.layout.listview_selector_odd);

			if (album != null) {
				holder.text.setText(album.getalbumName());

				String thumbnailUrl = album.getThumbnailImageURL();

				// A missing or empty thumbnail URL falls back to the bundled placeholder instead
				// of starting a download.
				if (thumbnailUrl == null || thumbnailUrl.length() == 0) {
					Log.w(LOG_TAG, "Album url not specified, using default image");
					Drawable placeholder = getResources().getDrawable(R.drawable.placeholder);
					holder.icon.setImageDrawable(placeholder);
				} else {
					imageDownloader.download(getApplicationContext(), thumbnailUrl, holder.icon, 0);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}

	/**
	 * Keeps its own copies of the account id and name so the background work does not read the
	 * activity's fields; attach binds the task to the creating activity.
	 */
	static class GetAlbumsTask extends RotationAwareAsyncTask <AlbumActivity, Void, Void, List<Album>> {
		String accountName;
		String accountId;

		GetAlbumsTask(AlbumActivity activity, String accountName, String accountId) {
			this.accountName = accountName;
			this.accountId = accountId;
			attach(activity);
		}

			@Override
			public String getProgressMessage() {
				return getActivity().getString(R.string.albums_loading, accountName);
			}

			@Override
			protected List<Album> doInBackground(Void... params) {

				PhotoServiceInterface service;

				//When Sd card album is requested, use SD photo retrieval service instead of cloud service
				if(Integer.toString(1).compareTo(accountId) == 0 &&
						"SDCard".compareTo(accountName) == 0) {
					service = SDPhotoService.getInstance();
				}
				else {
					service = ValtaRenService.getInstance();
				}

				return service.getAlbums(getActivity(), accountId);
			}

			@Override
			protected void onPostExecute(List<Album> result) {
				// With no activity attached, the result is dropped and an error dialog is
				// requested. A null result leaves the screen unchanged. detach runs in every case.
				if (getActivity() == null) {
					showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
				} else if (result != null) {

					getActivity().albumList = result;

					getActivity().showUI();
				}

				detach();
			}
		}
}
