package com.valtaren.primadeskclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

/**
 * Searches the user's content of every type, or of the one type a subclass sets in myContentType.
 * In recent mode (ValtaRenService.getisRecentOn) it asks at once for the last month's content.
 */
public class ContentSearchActivity extends ContentListActivity {

	private static final int MENU_SHARE = Menu.FIRST;

	private EditText mySearchText;

	public ContentSearchActivity() {
		isSearch = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mySearchText = (EditText) findViewById(R.id.search_text);
		findViewById(R.id.search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		if (ValtaRenService.getisRecentOn())
			search();
	}

	private void search() {
		new SearchTask(this, mySearchText.getText().toString(), myContentType).execute();
	}

	@Override
	void selectItemAtPosition(int position, View view) {
		Content content = myContents.get(position);
		switch (content.getType()) {
		case Content.TYPE_PHOTO:
			ArrayList<Photo> photos = getListPhotos();
			Intent intent = new Intent(this, ViewImageActivity.class);
			intent.putExtra(ViewImageActivity.EXTRA_PHOTO_POSITION, photos.indexOf(content));
			intent.putParcelableArrayListExtra(ViewImageActivity.EXTRA_PHOTO_LIST, photos);
			startActivity(intent);
			break;
		case Content.TYPE_DOCUMENT:
			new DocumentViewer<ContentListActivity>(this).viewDocument((Document) content);
			break;
		case Content.TYPE_EMAIL:
			Email email = (Email) content;
			new GetEmailTask(this, email.getProviderId(), email.getContentId(), email.getDate()).execute();
			break;
		}
	}

	@Override
	void longClickItemAtPosition(int position, View view) {
		((SelectableContentView) view.getTag()).checkbox.toggle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SHARE, 0, R.string.documents_share);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_SHARE)
			return super.onOptionsItemSelected(item);

		// ShareActivity's list type is the content type: 1 photos, 4 documents.
		int type = typeOfSelectedContents();
		if (type == Content.TYPE_PHOTO) {
			ValtaRenService.getInstance().setSelectedPhotos(getListSelectedPhotos());
		} else if (type == Content.TYPE_DOCUMENT) {
			ValtaRenService.getInstance().setSelectedDocuments(getListSelectedDocuments());
		} else {
			Toast.makeText(this, R.string.search_select_to_share, Toast.LENGTH_SHORT).show();
			return true;
		}
		Intent intent = new Intent(this, ShareActivity.class);
		intent.putExtra(ShareActivity.EXTRA_SHARE_LIST_TYPE, type);
		startActivity(intent);
		return true;
	}

	static class SearchTask extends RotationAwareAsyncTask<ContentListActivity, Void, Void, ValtaRenService.ContentSearchListResult> {

		private String query;
		private int type;

		SearchTask(ContentSearchActivity activity, String query, int type) {
			this.query = query;
			this.type = type;
			attach(activity);
		}

		@Override
		protected ValtaRenService.ContentSearchListResult doInBackground(Void... args) {
			return ValtaRenService.searchContent(query, type);
		}

		@Override
		protected void onPostExecute(ValtaRenService.ContentSearchListResult result) {
			if ((result == null) || (getActivity() == null)) {
				showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
			} else if (result.getHttpStatus() != 200) {
				showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
			} else {
				getActivity().setContents(result.getContents());
			}
			detach();
		}
	}

	/**
	 * Fetches the whole mail of a result, then shows it.
	 */
	static class GetEmailTask extends RotationAwareAsyncTask<ContentListActivity, Void, Void, ValtaRenService.EmailResult> {

		private String provider;
		private String emailId;
		private Date emailDate;

		GetEmailTask(ContentSearchActivity activity, String provider, String emailId, Date emailDate) {
			this.provider = provider;
			this.emailId = emailId;
			this.emailDate = emailDate;
			attach(activity);
		}

		@Override
		public int getProgressMessageId() {
			return R.string.email_loading;
		}

		@Override
		protected ValtaRenService.EmailResult doInBackground(Void... args) {
			return ValtaRenService.getEmail(provider, emailId, emailDate);
		}

		@Override
		protected void onPostExecute(ValtaRenService.EmailResult result) {
			if ((result == null) || (getActivity() == null)) {
				showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
			} else if (result.getHttpStatus() != 200) {
				showErrorDialog(result.getHttpStatus(), result.getExtendedStatus());
			} else if (result.getEmail() == null) {
				Toast.makeText(getActivity(), R.string.email_empty, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getActivity(), ViewEmailActivity.class);
				intent.putExtra(ViewEmailActivity.EXTRA_EMAIL, result.getEmail());
				getActivity().startActivity(intent);
			}
			detach();
		}
	}
}
