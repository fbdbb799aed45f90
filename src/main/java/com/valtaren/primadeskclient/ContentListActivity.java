/*
 * Base list screen for mixed contents (documents, photos and emails) that tracks which row
 * positions the user has checked. Subclasses supply rows through setContents and handle taps
 * through selectItemAtPosition and longClickItemAtPosition. Each row's checkbox feeds
 * selectContentItemAt or deselectContentItemAt, which keep mySelectedIndices up to date. The
 * getListSelected methods map those positions back to contents, filtered by type. myContentType
 * decides whether selection is single-choice (TYPE_ALL) or multiple, and isSearch switches both
 * the screen layout and the row layouts.
 */
package com.valtaren.primadeskclient;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ContentListActivity extends BaseTaskListActivity<ContentListActivity> {
	/**
	 * Defines the row order; every index in mySelectedIndices refers to a position in this list.
	 */
	protected List<Content> myContents = new LinkedList<Content>();

	/**
	 * Becomes true once setContents has supplied a list.
	 */
	protected boolean        myContentsValid = false;
	/**
	 * Holds positions, not content objects, so it must be emptied whenever myContents is replaced,
	 * as setContents does.
	 */
	protected Set<Integer> mySelectedIndices = new HashSet<Integer>();
	protected boolean  isSearch = false;
	/**
	 * TYPE_ALL makes selection single-choice and disables select-all; any other value allows
	 * several checked rows.
	 */
	protected int  myContentType = Content.TYPE_ALL;

	private ContentsListAdapter   myContentsAdapter;

	/**
	 * Called from a row's long-click listener with that row's adapter position.
	 */
	abstract void longClickItemAtPosition(int position, View view);
	/**
	 * Called from a row's click listener; checkbox taps go through the selection set instead.
	 */
	abstract void selectItemAtPosition(int position, View view);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_with_valtaren_header);
		// isSearch is read here, so it must already be true before this method runs for the search
		// layout to replace the default one.
		if(isSearch)
			setContentView(R.layout.search_list_with_valtaren_header);

		myContentsAdapter = new ContentsListAdapter(this);
		setListAdapter(myContentsAdapter);
	}

	protected void selectContentItemAt(int position) {
		// In single-choice mode, any earlier pick is cleared first and the rows are redrawn so its
		// checkbox shows unchecked.
		if(myContentType == Content.TYPE_ALL && mySelectedIndices.size() > 0)
		{
			mySelectedIndices.clear();
			myContentsAdapter.notifyDataSetChanged();
		}

		mySelectedIndices.add(position);
	}

	protected void deselectContentItemAt(int position) {
		mySelectedIndices.remove(position);
	}

	/**
	 * The result follows HashSet iteration order, not list order.
	 */
	protected List<Content> getListSelectedContents() {
		List<Content> result = new LinkedList<Content>();
		for(Integer position : mySelectedIndices) {
			Content content = myContents.get(position);
			result.add(content);
		}

		return result;
	}

	/**
	 * Returns only selected documents and skips selected items of other types; the photo and email
	 * getters below follow the same pattern.
	 */
	protected List<Document> getListSelectedDocuments() {
		List<Document> result = new LinkedList<Document>();

		for(Integer position : mySelectedIndices) {
			Content content = myContents.get(position);
			if (content.getType() == Content.TYPE_DOCUMENT) {
				result.add((Document)content);
			}
		}

		return result;
	}

	protected List<Photo> getListSelectedPhotos() {
		List<Photo> result = new LinkedList<Photo>();

		for(Integer position : mySelectedIndices) {
			Content content = myContents.get(position);
			if (content.getType() == Content.TYPE_PHOTO) {
				result.add((Photo)content);
			}
		}

		return result;
	}

	/**
	 * Returns every photo in the list, selected or not, in list order.
	 */
	protected ArrayList<Photo> getListPhotos(){
		ArrayList<Photo> result = new ArrayList<Photo>();
		for(Content content : myContents) {
			if (content.getType() == Content.TYPE_PHOTO) {
				result.add((Photo)content);
			}
		}
		return result;
	}
	protected List<Email> getListSelectedEmails() {
		List<Email> result = new LinkedList<Email>();

		for(Integer position : mySelectedIndices) {
			Content content = myContents.get(position);
			if (content.getType() == Content.TYPE_EMAIL) {
				result.add((Email)content);
			}
		}

		return result;
	}

	protected int selectedItemCount() {
		return mySelectedIndices.size();
	}

	/**
	 * Returns -1 when nothing is selected and the shared type when all selected items agree. When
	 * types differ it returns TYPE_ALL; e.g. a photo plus an email gives 7.
	 */
	protected int typeOfSelectedContents() {
		int result = -1;

		for(Integer position : mySelectedIndices) {
			Content content = myContents.get(position);
			int thisType = content.getType();

			if (result == -1 ) {
				result = thisType;
			} else if (result != thisType) {
				result = Content.TYPE_ALL;
			}
		}

		return result;
	}

	/**
	 * Adds every position to the set but ticks only the rows currently on screen. Rows scrolled
	 * into view later take their state from getView.
	 */
	protected void doSelectAll() {
		if (myContentType == Content.TYPE_ALL)
			return;
		int count;
		if ( myContents != null ) {
			count = myContents.size();
		} else {
			count = 0;
		}

		for(int i = 0; i < count; ++i) {
			mySelectedIndices.add(i);
		}

		int first = getListView().getFirstVisiblePosition();
		int last  = getListView().getLastVisiblePosition();

		for(int i = first; i <= last; ++i) {
			SelectableContentView s = getVisibleView(i);
			s.checkbox.setChecked(true);
		}
	}

	/**
	 * Empties the set first, then unticks the visible rows; their listeners then remove positions
	 * that are already gone.
	 */
	protected void doDeselectAll() {
		mySelectedIndices.clear();
		int first = getListView().getFirstVisiblePosition();
		int last  = getListView().getLastVisiblePosition();

		for(int i = first; i <= last; ++i) {
			SelectableContentView s = getVisibleView(i);
			s.checkbox.setChecked(false);
		}
	}

	/**
	 * ListView children cover only the visible rows, so the position is shifted by the first
	 * visible one; e.g. first visible 10 and position 12 give child 2.
	 */
	private 	ContentListActivity.SelectableContentView  getVisibleView(int position) {
		int firstVisible = getListView().getFirstVisiblePosition();

		int wantedChild = position - firstVisible;
		View wantedView = getListView().getChildAt(wantedChild);
		ContentListActivity.SelectableContentView view =
				(ContentListActivity.SelectableContentView) wantedView.getTag();

		return view;
	}

	/**
	 * Deselects before notifying so old positions cannot land on the new list's rows. An empty
	 * list also shows a no-results toast.
	 */
	void setContents(List<Content> contents) {
		myContents = contents;
		myContentsValid = true;
		doDeselectAll();
		myContentsAdapter.notifyDataSetChanged();
		if(myContents.size() == 0)
		{
			Toast toast = Toast.makeText(
					this.getApplicationContext(), R.string.search_noresults, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
	}

	/**
	 * Row holder stored as the tag of both the row and its checkbox, so each listener can read the
	 * row's current position.
	 */
	class SelectableContentView {
		TextView  text;
		TextView dateNsize;
		TextView subjectText;
		ImageView icon;
		ImageView providerIcon;
		CheckBox checkbox;
		int       position;
	}

	/**
	 * Rows map to myContents by position; getItem returns the position itself.
	 */
	private class ContentsListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private final ImageDownloader imageDownloader = ImageUtilities.getImageDownloader();

		ContentsListAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return myContents.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean ismailcontent = false;
			Content content = myContents.get(position);
			int layout;
			// Email search results use a separate mail layout with a subject line. Other search
			// items use the document search layout, and all non-search rows use the plain document
			// layout.
			if(isSearch) {
				if (content.getType() == Content.TYPE_EMAIL) {
					layout = R.layout.mail_search_list_item;
					ismailcontent = true;
				}
				else
					layout = R.layout.document_search_list_item;
			}
			else
				layout = R.layout.document_list_item;
			
			// A fresh row is inflated on every call and convertView is not reused, so each row
			// gets new listeners and a new holder.
			View v = mInflater.inflate(layout, null);


			SelectableContentView  holder = new SelectableContentView ();
			holder.text = (TextView) v.findViewById(R.id.document_list_text);
			holder.icon = (ImageView) v.findViewById(R.id.document_list_icon);
			holder.checkbox = (CheckBox) v.findViewById(R.id.document_list_checkbox);
			holder.dateNsize = (TextView) v.findViewById(R.id.document_list_item_date);
			// subjectText is looked up only for mail search rows and providerIcon only in search
			// mode; elsewhere both stay null.
			if(ismailcontent)
				holder.subjectText = (TextView) v.findViewById(R.id.document_list_subject_text);
            if(isSearch)
                holder.providerIcon = (ImageView) v.findViewById(R.id.document_list_provider_icon);
			v.setTag(holder);
			holder.checkbox.setTag(holder);

			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ContentListActivity.SelectableContentView holder = (SelectableContentView) v.getTag();
					selectItemAtPosition(holder.position, v);
				}
			});

			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					ContentListActivity.SelectableContentView holder = (SelectableContentView) v.getTag();
					longClickItemAtPosition(holder.position, v);
					return true;
				}
			});

			// Ticking or unticking the checkbox updates the selection set through the holder's
			// position.
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					ContentListActivity.SelectableContentView holder = (SelectableContentView) buttonView.getTag();
					if (isChecked) {
						selectContentItemAt(holder.position);
					} else {
						deselectContentItemAt(holder.position);
					}
				}
			});

			if ( (position % 2) == 0 ) //even
				v.setBackgroundResource(R.layout.listview_selector_even);
			else //odd 
				v.setBackgroundResource(R.layout.listview_selector_odd);

			IconUtilities imageUtil = IconUtilities.getInstance();

			// Bind the data efficiently with the holder.
			switch (content.getType()) {
			case Content.TYPE_DOCUMENT:
				Document doc = (Document)content;

				if(doc.isFolder())
					holder.icon.setImageResource(R.drawable.ic_folder);
				else {
					holder.icon.setImageResource(imageUtil.getDocumentIcon(doc.getName()));
				}
				holder.text.setText(doc.getName());
				holder.checkbox.setVisibility(View.VISIBLE);

				String date1          = doc.getDateString();
				// A missing or empty date hides the date view so the row collapses.
				if (date1 == null || date1.length() <= 0)
				{
					holder.dateNsize.setText(" ");
					holder.dateNsize.setVisibility(View.GONE);
				}
				else {
					holder.dateNsize.setText(date1);
					holder.dateNsize.setVisibility(View.VISIBLE);
				}
				break;

			case Content.TYPE_PHOTO:
				Photo photo = (Photo)content;
				holder.text.setText(photo.getDisplayText());
				imageDownloader.download(getApplicationContext(), photo.getThumbnailURL(), holder.icon, 0);
				holder.checkbox.setVisibility(View.VISIBLE);
				break;

			case Content.TYPE_EMAIL:
				Email email = (Email)content;

				// Use fromHtml() to parse HTML entities
				Pattern p = Pattern.compile("<br><br>(.*?)<br><br>");
				Matcher m1 = p.matcher(email.getSubject());
				if(m1.find())
					holder.text.setText(Html.fromHtml(m1.group(1)));
				else
					holder.text.setText(Html.fromHtml(email.getSubject()));

				// The first bold fragment of the subject, if any, becomes the separate subject
				// line.
				Pattern p2 = Pattern.compile("<b>(.*?)</b>");
				Matcher m2 = p2.matcher(email.getSubject());

				//Subject
				if(m2.find())
					holder.subjectText.setText(m2.group(1));

				holder.icon.setImageResource(R.drawable.ic_email);
				String dateNfrom = "";
				String date          = email.getDateString();
				String from			 = email.getFrom();
				if (date != null) {
					dateNfrom = date;
				}
				if( from!= null)
				{
					// Keeps the text between the first '(' and the first ')', e.g. "user@host
					// (Sender)" becomes "Sender". With no ')' substring throws and from is kept
					// whole. With a ')' but no '(' the text before the ')' is kept.
					int firstc = from.indexOf('(');
					int lastc = from.indexOf(')');
					try{						
						from = from.substring(firstc+1, lastc);//putting only the name of the sender
					}
					catch(IndexOutOfBoundsException e){
						//just keep going
					}
					// The sender comes first, then the date, separated by spaces; a null date
					// leaves just the sender.
					dateNfrom = from + "       " + dateNfrom;
				}				

				holder.dateNsize.setText(dateNfrom);
				holder.dateNsize.setVisibility(View.VISIBLE);
				// Emails show no checkbox, so they cannot be checked from the row itself.
				holder.checkbox.setVisibility(View.INVISIBLE);
				break;
			}

			if(isSearch) {
				int resId = imageUtil.getProviderIcon(content.getProviderUniqueId(), content.getType());
				holder.providerIcon.setImageResource(resId);
			}			

			// Set before setChecked because the checkbox listener reads holder.position when the
			// checked state changes.
			holder.position = position;
			boolean isSelected = mySelectedIndices.contains(position);
			holder.checkbox.setChecked(isSelected);

			return v;
		}
	}
}
