/*
 * The adapter reads myAccounts directly. RefreshAccountsTask fills that list when the screen is
 * created and again after every successful delete, and setAccounts also pushes it into the
 * service's shared lists. A row tap goes to onAccountSelected; a delete tap opens a confirm dialog
 * that runs DeleteAccountTask. Both tasks are RotationAwareAsyncTasks: each attaches to the
 * activity when it is built and detaches when it is done, and DeleteAccountTask starts the refresh
 * only after its own detach.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.http.HttpStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Lists the user's document accounts (myProviderType 4) or photo accounts (1), the SD card
 * account included. A tap opens the account's folders or albums; in selection mode it returns the
 * account to the caller instead; with files to copy (share-in) it takes them on to the account.
 * The delete button removes an account. The search key searches documents or photos only.
 */
public class ProvidersActivity extends BaseTaskListActivity<ProvidersActivity> {

	static final String EXTRA_PROVIDER = "com.valtaren.primadeskclient.provider";
	static final String EXTRA_PROVIDER_NAME = "com.valtaren.primadeskclient.provider.name";
	static final String EXTRA_ACTIVITY_MODE = "com.valtaren.primadeskclient.activitymode";
	/**
	 * Unlike the other keys, this one has no package prefix. The same key carries the uris on to
	 * DocumentsActivity.
	 */
	static final String EXTRA_DOCUMENTS_TO_COPY = "DOCUMENTS_TO_COPY";

	/**
	 * Set by the subclass constructor: 4 for documents, 1 for photos.
	 */
	protected int myProviderType;

	/**
	 * Starts empty, so the list shows no rows until the first refresh. setAccounts replaces the
	 * whole list rather than changing it in place.
	 */
	private List<Account> myAccounts = new LinkedList<Account>();
	private ProvidersAdapter myAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_with_valtaren_header);
		// myProviderType must already be set when onCreate runs; any value other than
		// Content.TYPE_DOCUMENT is treated as photos.
		setTitle(isDocuments() ? R.string.documents : R.string.photos);

		myAdapter = new ProvidersAdapter(this);
		setListAdapter(myAdapter);
		// The rows appear only when this task's onPostExecute calls setAccounts.
		new RefreshAccountsTask(this).execute();
	}

	@Override
	public boolean onSearchRequested() {
		// The search screens read the recent flag, so it is cleared as the welcome search tile does.
		ValtaRenService.setisRecentOn(false);
		startActivity(new Intent(this, isDocuments() ? DocumentsSearchActivity.class : PhotosSearchActivity.class));
		return true;
	}

	private boolean isDocuments() {
		return myProviderType == Content.TYPE_DOCUMENT;
	}

	private void setAccounts(List<Account> accounts) {
		myAccounts = accounts;
		// The shared list follows, so the welcome screen's counts match after a removal.
		if (isDocuments()) {
			ValtaRenService.setDocumentAccountsList(accounts);
		} else {
			ValtaRenService.setPhotoAccountList(accounts);
		}
		// Needed because the adapter reads myAccounts directly, and without this call it would
		// keep showing the old count and rows.
		myAdapter.notifyDataSetChanged();
	}

	private void onAccountSelected(Account account) {
		Intent intent = new Intent(this, isDocuments() ? DocumentsActivity.class : AlbumActivity.class);
		intent.putExtra(EXTRA_PROVIDER, account.getProviderId());
		intent.putExtra(EXTRA_PROVIDER_NAME, account.getName());

		// Selection mode: the intent built above, carrying the provider id and name, goes back as
		// the result, and no screen is opened.
		if ("selection".equals(getIntent().getStringExtra(EXTRA_ACTIVITY_MODE))) {
			setResult(RESULT_OK, intent);
			finish();
			return;
		}

		ArrayList<Uri> filesToCopy = getIntent().getParcelableArrayListExtra(EXTRA_DOCUMENTS_TO_COPY);
		// Share-in: documents pass the uris on in the intent, while photos are first turned into
		// Photo objects and stored in the service.
		if (filesToCopy != null) {
			if (isDocuments()) {
				intent.putParcelableArrayListExtra(EXTRA_DOCUMENTS_TO_COPY, filesToCopy);
			} else {
				// AlbumActivity copies the selected photos into the album tapped, as device photos.
				List<Photo> photos = new ArrayList<Photo>();
				for (Uri uri : filesToCopy) {
					Photo photo = new Photo();
					photo.setProviderId("1");
					photo.setPhotoURL(uri.getPath());
					// The content id is the last path segment: a uri path of /sdcard/DCIM/a.jpg
					// gives a.jpg.
					photo.setContentId(new File(uri.getPath()).getName());
					photos.add(photo);
				}
				ValtaRenService.getInstance().setSelectedPhotos(photos);
			}
		}
		// Reached both by a plain tap and by share-in; only selection mode returns earlier.
		startActivity(intent);
	}

	private void onDeleteAccount(final Account account) {
		new AlertDialog.Builder(this)
			.setMessage(getString(R.string.providers_delete_confirm, account.getName()))
			.setPositiveButton(R.string.providers_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The delete runs only on confirm; the cancel button just closes the dialog.
					new DeleteAccountTask(ProvidersActivity.this, account).execute();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private class ProvidersAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		ProvidersAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return myAccounts.size();
		}

		@Override
		public Object getItem(int position) {
			return myAccounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so ids do not follow an account across
			// refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, so every field and listener below is set on each call, not only
			// when the row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.provider_with_delete_list_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.providerName);
				holder.icon = (ImageView) convertView.findViewById(R.id.providerIcon);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.providerDelete);
				holder.editButton = (Button) convertView.findViewById(R.id.providerEdit);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Backgrounds alternate by position: row 0 uses the even selector, row 1 the odd one.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.layout.listview_selector_even);
			} else {
				convertView.setBackgroundResource(R.layout.listview_selector_odd);
			}

			final Account account = myAccounts.get(position);
			holder.icon.setImageResource(IconUtilities.getInstance().getProviderIcon(account.getProviderUniqueId(), myProviderType));
			holder.text.setText(account.getName());
			// The shared layout has an edit button, which this screen always hides.
			holder.editButton.setVisibility(View.GONE);
			// The SD card is the device's own storage, not an account on the server.
			holder.deleteButton.setVisibility(Account.isLocalAccount(account.getProviderId()) ? View.GONE : View.VISIBLE);

			// New listeners on every call make a recycled row act on the account it shows now, not
			// on the one it first showed.
			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeleteAccount(account);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onAccountSelected(account);
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
			ImageButton deleteButton;
			Button editButton;
		}
	}

	/**
	 * Loads the document or photo accounts; the service adds the SD card account to either list.
	 */
	static class RefreshAccountsTask extends RotationAwareAsyncTask<ProvidersActivity, Void, Void, List<Account>> {

		/**
		 * Read in the constructor, on the UI thread, so that doInBackground never touches the
		 * activity.
		 */
		private final boolean documents;
		/**
		 * Written in doInBackground and read in onPostExecute, which runs after it.
		 */
		private ValtaRenService.HttpResult httpResult;

		RefreshAccountsTask(ProvidersActivity activity) {
			documents = activity.isDocuments();
			attach(activity);
		}

		@Override
		public int getProgressMessageId() {
			return R.string.providers_refreshing;
		}

		@Override
		protected List<Account> doInBackground(Void... args) {
			if (documents) {
				ValtaRenService.DocumentAccountListResult result = ValtaRenService.getDocumentAccountList();
				httpResult = result;
				return result.getAccounts();
			}
			ValtaRenService.PhotoAccountListResult result = ValtaRenService.getPhotoAccountList(null);
			httpResult = result;
			return result.getAccounts();
		}

		@Override
		protected void onPostExecute(List<Account> accounts) {
			// On an error status the dialog is shown instead of updating the list, so the old rows
			// stay.
			if (httpResult.getHttpStatus() != HttpStatus.SC_OK) {
				showErrorDialog(httpResult.getHttpStatus(), httpResult.getExtendedStatus());
			} else if (getActivity() != null) {
				getActivity().setAccounts(accounts);
			}
			detach();
		}
	}

	/**
	 * Removes the account on the server, then loads the list again.
	 */
	static class DeleteAccountTask extends RotationAwareAsyncTask<ProvidersActivity, Void, Void, ValtaRenService.DeleteProviderResult> {

		private final Account account;

		DeleteAccountTask(ProvidersActivity activity, Account account) {
			this.account = account;
			attach(activity);
		}

		@Override
		public int getProgressMessageId() {
			return R.string.providers_deleting;
		}

		@Override
		protected ValtaRenService.DeleteProviderResult doInBackground(Void... args) {
			return ValtaRenService.deleteProvider(account);
		}

		@Override
		protected void onPostExecute(ValtaRenService.DeleteProviderResult result) {
			// Read before detach, because the refresh is started on this activity after the
			// detach.
			ProvidersActivity activity = getActivity();
			// On failure the list is not reloaded, and the account's row stays.
			if (result.getHttpStatus() != HttpStatus.SC_OK) {
				showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
				detach();
			} else {
				// Detached first: the new task becomes the activity's current task.
				detach();
				if (activity != null) {
					new RefreshAccountsTask(activity).execute();
				}
			}
		}
	}
}
