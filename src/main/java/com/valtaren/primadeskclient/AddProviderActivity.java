/*
 * Shows the providers of one type fetched from the service and sends a tapped one to the matching
 * add-account flow. onCreate takes the type from EXTRA_PROVIDER_TYPE and restores the provider
 * list and any running task carried over through onRetainNonConfigurationInstance.
 * GetProvidersTask starts only when no task is running and the list is empty. A row opens the
 * local form, the OAuth screen or the web portal, depending on what the provider supports. A
 * successful result from either screen marks this activity RESULT_OK and runs RefreshAccountsTask
 * to reload the service's shared account lists.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents a list of available providers and allows user to add account to them.
 * 
 */
public class AddProviderActivity extends BaseTaskListActivity<AddProviderActivity> {

	/**
	 * Reads myProviders directly, so every replacement of that list must be followed by
	 * notifyDataSetChanged.
	 */
	private ProviderAdapter myAdapter;
	/**
	 * Starts empty so the first onCreate triggers a fetch; replaced whole by the fetch result or
	 * by the retained state.
	 */
	private List<Provider> myProviders = new ArrayList<Provider>();
	/**
	 * Stays null unless the intent carries EXTRA_PROVIDER_TYPE or setProviderType is called;
	 * passed unchanged to getProviders.
	 */
	private String myProviderType = null;

	/**
	 * Compared with Provider.getProviderType in the adapter to choose a document or photo icon.
	 */
	static final String PROVIDER_TYPE_DOCUMENTS = "docs";
	static final String PROVIDER_TYPE_PHOTOS = "photos";
	static final String PROVIDER_TYPE_TRAVEL = "travel";
	static final String PROVIDER_TYPE_SHOPPING = "shopping";
	static final String PROVIDER_TYPE_EMAIL = "email";
	static final String PROVIDER_TYPE_FINANCE = "Finance";
	static final String PROVIDER_NAME_BACKUP = "Backup";

	void setProviderType(String type) {
		myProviderType = type;
	}

	static final String EXTRA_PROVIDER_TYPE = "EXTRA_PROVIDER_TYPE";

	/**
	 * Both request codes get the same handling in onActivityResult; they only tell the two
	 * launched screens apart.
	 */
	static final int REQUEST_ADD_OAUTH_PROVIDER = 100;
	static final int REQUEST_ADD_PROVIDER = 101;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_with_valtaren_header);

		Intent intent = getIntent();
		if (intent.hasExtra(EXTRA_PROVIDER_TYPE)) {
			myProviderType = intent.getStringExtra(EXTRA_PROVIDER_TYPE);
		}

		myAdapter = new ProviderAdapter(this);
		setListAdapter(myAdapter);

		// Non-null only after a configuration change; the restored task may still be running.
		InstanceState state = (InstanceState) getLastNonConfigurationInstance();
		if (state != null) {
			setCurrentTask(state.task);
			myProviders = state.providers;
		}

		if (getCurrentTask() != null) {
			// Reattaching lets the running task's onPostExecute reach this new instance instead of
			// the destroyed one.
			getCurrentTask().attach(this);
		} else {
			// Skipped when the list survived the change; a fetch that returned an empty list is
			// repeated after rotation.
			if (myProviders.size() == 0) {
				new GetProvidersTask(this).execute();
			}
		}

		// Stays canceled until an add succeeds in onActivityResult.
		setResult(Activity.RESULT_CANCELED);
	}

	/**
	 * Refresh the UI.
	 */
	private void updateUI() {
		// Skipped while finishing, because a fetch can complete after the user has left.
		if (!isFinishing()) {
			if ((myProviders == null) || (myProviders.size() == 0)) {
				Toast.makeText(getApplicationContext(), R.string.error_noproviders, Toast.LENGTH_LONG).show();
			}

			// The empty view comes from the layout; it shows a message only when no providers were
			// loaded.
			TextView empty = (TextView) getListView().getEmptyView();
			if (myProviders.size() == 0) {
				empty.setText(R.string.list_empty_message);
			} else {
				empty.setText("");
			}

			setScreenTitle();
		}
	}

	/**
	 * Sets the screen title.
	 */
	private void setScreenTitle() {
		// With 7 providers the title becomes "Providers(7)".
		setTitle("Providers" + (myProviders != null ? "(" + myProviders.size() + ")" : ""));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View,
	 * int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		UserMgr userMgr = UserMgr.getInstance();
		// Without this account flag, taps only offer registration through LoginActivity.
		if (userMgr.getPDaccount()) {
			// The position indexes myProviders directly, in the same order the adapter draws the
			// rows.
			Provider provider = myProviders.get(position);

			// The local form is checked first, so a provider that supports both ways gets the
			// form.
			if (provider.canRegisterProviderLocally()) {
				// This provider needs custom UI
				Intent intent = new Intent(this, AddProviderAccountActivity.class);
				intent.putExtra("com.valtaren.primadeskclient.provider.name", provider.getDisplayName());
				intent.putExtra("com.valtaren.primadeskclient.provider.id", provider.getProviderID());
				intent.putExtra("com.valtaren.primadeskclient.provider.uniqueid", provider.getProviderUniqueId());
				intent.putExtra("com.valtaren.primadeskclient.provider.authtype", provider.getProviderAuthType());

				startActivityForResult(intent, REQUEST_ADD_PROVIDER);
			} else if (provider.canRegisterProviderWithOauth()) {
				// This provider implements OAuth login interface
				Intent intent = new Intent(this, AddOAuthProviderAccountActivity.class);
				intent.putExtra("com.valtaren.primadeskclient.provider.name", provider.getDisplayName());
				intent.putExtra("com.valtaren.primadeskclient.provider.id", provider.getProviderID());
				intent.putExtra("com.valtaren.primadeskclient.provider.uniqueid", provider.getProviderUniqueId());
				intent.putExtra("com.valtaren.primadeskclient.provider.authtype", provider.getProviderAuthType());

				startActivityForResult(intent, REQUEST_ADD_OAUTH_PROVIDER);
			} else {
				// This provider has no local UI or OAuth login
				// Open the website in the web browser
				Intent webViewIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.vendor.example/portal/start.action"));
				startActivity(webViewIntent);
			}
		} else {
			// OK opens LoginActivity with is_register set and finishes this screen.
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.welcome_add_accounts)
					.setMessage(R.string.msg_need_PD_account)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							intent.putExtra("is_register", true);
							startActivity(intent);
							getActivity().finish();
						}
					}).create().show();
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_ADD_OAUTH_PROVIDER:
		// Falls through, so both request codes share this block.
		case REQUEST_ADD_PROVIDER: {
			if (resultCode == Activity.RESULT_OK) {
				// Both launched screens must attach an intent when they report RESULT_OK; a
				// display name of "Work" is formatted into the add_account_success string.
				String displayName = data.getStringExtra("EXTRA_DISPLAY_NAME");
				String format = getResources().getString(R.string.add_account_success);
				String message = String.format(format, displayName);

				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_OK);
				// Reloads both the document and the photo account lists after an add.
				new RefreshAccountsTask(this, true, true).execute();
			}
		}
		}

		// Called for every request code, including unhandled ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detached before being handed over, so the old instance is no longer referenced by the
		// task.
		RotationAwareTask<AddProviderActivity> task = getCurrentTask();
		if (task != null) {
			task.detach();
		}

		InstanceState state = new InstanceState();
		state.task = task;
		state.providers = myProviders;

		return (state);
	}

	private static class GetProvidersTask
			extends
			com.valtaren.primadeskclient.RotationAwareAsyncTask<AddProviderActivity, Void, Void, ValtaRenService.GetProvidersResult> {
		/**
		 * Attaching in the constructor makes getActivity usable from the first callback.
		 */
		GetProvidersTask(AddProviderActivity a) {
			attach(a);
		}

		@Override
		public int getProgressMessageId() {
			// Shows a different progress message when the user lacks the account flag.
			return UserMgr.getInstance().getPDaccount() ? R.string.providers_refreshing : R.string.msg_need_PD_account;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[] )
		 */
		@Override
		protected ValtaRenService.GetProvidersResult doInBackground(Void... args) {
			ValtaRenService.GetProvidersResult result = null;
			if (getActivity() != null) {
				// Reads the type on the background thread; returns null if the activity was
				// detached before this point.
				result = ValtaRenService.getProviders(getActivity().myProviderType);
			}
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ValtaRenService.GetProvidersResult result) {
			// A null result also covers a fetch skipped because the activity was gone.
			if ((result == null) || (getActivity() == null)) {
				showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
			} else if (result.getHttpStatus() != 200) {
				showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
			} else {
				// Replace the list, notify the adapter, then refresh the title and empty text, in
				// that order.
				getActivity().myProviders = result.getProviders();
				getActivity().myAdapter.notifyDataSetChanged();
				getActivity().updateUI();
			}

			// Detached in every branch once the result has been handled.
			detach();
		}
	}

	static class RefreshAccountsTask
			extends
			com.valtaren.primadeskclient.RotationAwareAsyncTask<AddProviderActivity, Void, Void, Boolean> {
		/**
		 * Choose which of the two lists doInBackground fetches.
		 */
		private boolean fetchDocumentAccounts;
		private boolean fetchPhotoAccounts;
		/**
		 * Filled on the background thread and read in onPostExecute; null means that list was not
		 * fetched.
		 */
		ValtaRenService.DocumentAccountListResult documentAccountListResult;
		ValtaRenService.PhotoAccountListResult photoAccountListResult;

		RefreshAccountsTask(AddProviderActivity a, boolean documents, boolean photos) {
			attach(a);
			fetchDocumentAccounts = documents;
			fetchPhotoAccounts = photos;
		}

		@Override
		public int getProgressMessageId() {
			return UserMgr.getInstance().getPDaccount() ? R.string.providers_refreshing : R.string.msg_need_PD_account;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[] )
		 */
		@Override
		protected Boolean doInBackground(Void... args) {
			if (fetchDocumentAccounts) {
				documentAccountListResult = ValtaRenService.getDocumentAccountList();
			}

			if (fetchPhotoAccounts) {
				// Photos are fetched when documents were not requested or returned 200; a failed
				// document fetch skips them.
				if (documentAccountListResult == null || documentAccountListResult.getHttpStatus() == 200) {
					photoAccountListResult = ValtaRenService.getPhotoAccountList(null);
				}
			}

			// Always true; failures travel in the two result fields instead.
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if ((result == null) || (!result) || (getActivity() == null)) {
				showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
			} else {
				if (null != documentAccountListResult) {
					// A document error shows its dialog and returns early; photos were not fetched
					// in that case anyway.
					if (documentAccountListResult.getHttpStatus() != 200) {
						showErrorDialog(documentAccountListResult.getHttpStatus(),
								documentAccountListResult.getExtendedStatus());
						detach();
						return;
					} else {
						// Successful lists are stored on the service, so other screens see the new
						// account.
						ValtaRenService.setDocumentAccountsList(documentAccountListResult.getAccounts());
					}
				}

				if (null != photoAccountListResult) {
					if (photoAccountListResult.getHttpStatus() != 200) {
						showErrorDialog(photoAccountListResult.getHttpStatus(),
								photoAccountListResult.getExtendedStatus());
					} else {
						ValtaRenService.setPhotoAccountList(photoAccountListResult.getAccounts());
					}
				}
			}
			detach();
		}
	}

	/**
	 * Carries the list and task across a configuration change through
	 * onRetainNonConfigurationInstance.
	 */
	private static class InstanceState {
		List<Provider> providers;
		RotationAwareTask<AddProviderActivity> task;
	}

	/**
	 * 
	 * An adapter that presents the providers in a list view.
	 * 
	 */

	private class ProviderAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		ProviderAdapter(Context localContext) {
			mInflater = LayoutInflater.from(localContext);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			return (myProviders != null ? myProviders.size() : 0);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Returns the position, not the Provider; callers index myProviders instead.
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled rows reuse the holder stored in the tag, so the inner views are looked up
			// once per row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_with_image, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.listText);
				holder.icon = (ImageView) convertView.findViewById(R.id.listIcon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			View v = convertView;

			// Even positions, such as 0 and 2, get one background and odd positions get the other.
			if ((position % 2) == 0) {
				v.setBackgroundResource(R.layout.listview_selector_even);
			} else {
				v.setBackgroundResource(R.layout.listview_selector_odd);
			}

			Provider provider = myProviders.get(position);

			IconUtilities imageUtil = IconUtilities.getInstance();

			String displayName = provider.getDisplayName();
			// A provider with neither a local form nor OAuth gets a second line saying it must be
			// registered on the website.
			if (!provider.canRegisterProviderLocally()
					&& !provider.canRegisterProviderWithOauth()) {
				// Indicate that user must register through the website
				displayName += "\n(Register at www.vendor.example)";
			}

			holder.text.setText(displayName);

			int imageId;
			// Only the "docs" type uses the document icon; every other type, including email, uses
			// the photo icon.
			if (PROVIDER_TYPE_DOCUMENTS.equals(provider.getProviderType())) {
				imageId = imageUtil.getProviderIcon(provider.getProviderUniqueId(), Content.TYPE_DOCUMENT);
			} else {
				imageId = imageUtil.getProviderIcon(provider.getProviderUniqueId(), Content.TYPE_PHOTO);
			}

			holder.icon.setImageDrawable(parent.getContext().getResources().getDrawable(imageId));

			return convertView;
		}

		class ViewHolder {
			TextView text;
			ImageView icon;
		}
	}
}
