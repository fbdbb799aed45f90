/*
 * Loads the user's recent content list in a background task and shows it through an inner list
 * adapter; tapping a row opens that item. doRefresh starts RecentContentTask only when
 * getCurrentTask() is null. The task's onPostExecute either shows an error dialog or hands the
 * result to setRecentContent, which swaps myRecentContent and redraws. The adapter reads that
 * field on every call, and each row's click listener finds its item by the position kept in its
 * ViewHolder before calling viewContent. Documents open through DocumentViewer and photos through
 * ViewImageActivity; emails are fetched by GetEmailTask before setEmail shows them.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the user's recent content from ValtaRenService as a list; tapping a row opens it as a
 * photo, an email or a document, depending on its subtype.
 */
public class RecentContentActivity extends BaseTaskListActivity<RecentContentActivity> {

    /**
     * Created in onCreate and set as the list adapter; setRecentContent notifies it after each
     * successful load.
     */
    private RecentContentAdapter myAdapter;
    /**
     * Latest recent-content result, read by the adapter on every call and replaced as a whole by
     * setRecentContent.
     */
    private ValtaRenService.RecentContentResult myRecentContent;
    /**
     * Created anew on each document tap in viewContent and kept here afterwards.
     */
    private DocumentViewer<RecentContentActivity> myDocumentViewer;

    public RecentContentActivity() {
        // Starts with a freshly constructed result so the adapter has an object to read before the
        // first load completes.
        myRecentContent = new ValtaRenService.RecentContentResult();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.recent_content_menu, menu);
        return true;
    }

    /**
     * Returns true for the two items handled here and leaves any other item to the base class,
     * whose answer is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.documents_refresh:
                doRefresh();
                break;
            case R.id.addProvider:
                Intent providerIntent = new Intent(this, AddProviderActivity.class);
                startActivity(providerIntent);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void doRefresh()
    {
        // Skips the request while a task is current, so a repeated refresh tap or the call from
        // onCreate cannot start a second fetch alongside the first.
        if (getCurrentTask() == null)
            new RecentContentTask(this).execute();
    }
    
    public String getFolderOrProviderPath() { return null; }




    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.recent_content);

        // The adapter must exist before doRefresh runs, because setRecentContent notifies it when
        // the task finishes.
        myAdapter = new RecentContentAdapter(this);
        setListAdapter(myAdapter);
        
        doRefresh();
    }

    public void setDocuments(List<Document> documents)
    {
        
    }


    public void documentsDeleted()
    {
    }


    /**
     * Called only after a 200 response. The empty-list text is set once a result arrives and
     * cleared when the list has rows.
     */
    private void setRecentContent(ValtaRenService.RecentContentResult recentContentResult) {
        this.myRecentContent = recentContentResult;
        myAdapter.notifyDataSetChanged();
        // The cast assumes the list's empty view in the recent_content layout is a TextView.
        TextView empty = (TextView)getListView().getEmptyView();
        if (recentContentResult.getRecentContentList().size() == 0) {
            empty.setText(R.string.recentcontent_empty);
        } else {
            empty.setText("");
        }
    }

    /**
     * A 200 response may still carry no email; in that case an alert with a single OK button is
     * shown instead of opening the viewer.
     */
    private void setEmail(ValtaRenService.EmailResult emailResult) {
        if (emailResult.getEmail() == null) {
        
            new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
                    .setMessage(getString(R.string.email_empty)).setPositiveButton(
                    R.string.http_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else {
            Intent viewIntent = new Intent(this, ViewEmailActivity.class);
            viewIntent.putExtra(ViewEmailActivity.EXTRA_EMAIL, emailResult.getEmail());
            startActivity(viewIntent);
        }
    }

    /**
     * Chooses the viewer by subtype; a subtype matching none of the three cases makes the tap do
     * nothing.
     */
    private void viewContent(RecentContent recentContent) {
        // subtype 1 = photo, 2 = email, 4 = document
        switch (recentContent.getSubtype())
        {
            case Content.TYPE_DOCUMENT:
                myDocumentViewer = new DocumentViewer<RecentContentActivity>(this);
                // A false return is reported as no installed app being able to view the document,
                // in a short toast naming it.
                if (!myDocumentViewer.viewDocument(recentContent))
                    Toast.makeText(getActivity(), "No Application available to view " + recentContent.getDocumentName(), Toast.LENGTH_SHORT).show();
                break;

            case Content.TYPE_PHOTO:
                // ViewImageActivity takes a list plus a start position, so the single photo is
                // wrapped in a one-element list and opened at index 0.
                ArrayList<Photo> photoList = new ArrayList<Photo>(1);
                photoList.add(new Photo(recentContent));
                Intent viewIntent = new Intent( this, ViewImageActivity.class );
                viewIntent.putExtra(ViewImageActivity.EXTRA_PHOTO_POSITION, 0);
                viewIntent.putParcelableArrayListExtra(ViewImageActivity.EXTRA_PHOTO_LIST, photoList);
                startActivity(viewIntent);
                break;

            case Content.TYPE_EMAIL:
                // The email itself is fetched by a separate task keyed on provider, content id and
                // date; setEmail runs only after that request succeeds.
                new GetEmailTask(this, recentContent.getProviderId(), recentContent.getContentId(), recentContent.getDate()).execute();
                break;

        }
    }

    /**
     * Fetches recent content off the UI thread and supplies its progress message through
     * getProgressMessageId.
     */
    private class RecentContentTask
            extends RotationAwareAsyncTask<RecentContentActivity, Void, Void, ValtaRenService.RecentContentResult> {

        RecentContentTask(RecentContentActivity activity) {
            attach(activity);
        }

        public int getProgressMessageId() {
            return R.string.recentcontent_loading;
        }

        /**
         * Runs on a worker thread; its result, possibly null, is passed to onPostExecute.
         */
        protected ValtaRenService.RecentContentResult doInBackground(Void... args) {
            return ValtaRenService.getRecentContent();
        }

        protected void onPostExecute(ValtaRenService.RecentContentResult recentContentResult) {
            // Runs on the UI thread. A null result or a task with no activity gives a generic
            // error, any status other than 200 shows that status with its extended detail, and
            // only a 200 result reaches setRecentContent.
            if ((recentContentResult == null) || (getActivity() == null)) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            } else if (recentContentResult.getHttpStatus() != 200) {
                showErrorDialog(recentContentResult.getHttpStatus(),
                        recentContentResult.getExtendedStatus());
            } else {
                getActivity().setRecentContent(recentContentResult);
            }
            // Reached on every branch, including the error ones.
            detach();
        }
    }

    /**
     * Same flow as RecentContentTask, but for a single email: a 200 result is handed to setEmail.
     */
    private class GetEmailTask
            extends RotationAwareAsyncTask<RecentContentActivity, Void, Void, ValtaRenService.EmailResult> {

        private String provider;
        private String emailId;
        private Date emailDate;

        /**
         * The identifiers are copied into fields here so doInBackground can use them on its worker
         * thread.
         */
        GetEmailTask(RecentContentActivity activity, String provider, String emailId, Date emailDate) {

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
        protected void onPostExecute(ValtaRenService.EmailResult emailResult) {
            if ((emailResult == null) || (getActivity() == null)) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            } else if (emailResult.getHttpStatus() != 200) {
                showErrorDialog(emailResult.getHttpStatus(), emailResult.getExtendedStatus());
            } else {
                getActivity().setEmail(emailResult);
            }
            detach();
        }
    }



    /**
     * Holds no data of its own: every call reads the outer myRecentContent, so replacing that
     * field and calling notifyDataSetChanged is enough to redraw.
     */
    private class RecentContentAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        RecentContentAdapter(Context localContext) {
            mInflater = LayoutInflater.from(localContext);
        }

        public int getCount() {
            return myRecentContent.getRecentContentList().size();
        }

        /**
         * Returns the position rather than the item; click handling uses ViewHolder.position
         * instead of getItem.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView title;
            TextView text;
            ImageView icon;
            ImageView providerIcon;
            /**
             * Position of the row currently bound to this view. It is rewritten on each getView,
             * so a recycled view's click listener opens the item it now shows rather than the one
             * it was created for.
             */
            int position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            final int layout = R.layout.recent_content_list_item;


            if (convertView == null) {
                // Inflated without a parent, so the layout parameters on the row's root element
                // are not applied and the ListView attaches the row itself.
                convertView = mInflater.inflate(layout, null);
                holder = new ViewHolder();
                holder.title = (TextView)convertView.findViewById(R.id.recent_content_list_item_title);
                holder.text = (TextView)convertView.findViewById(R.id.recent_content_list_item_detail);
                holder.icon =  (ImageView)convertView.findViewById(R.id.recent_content_list_icon);
                holder.providerIcon =  (ImageView)convertView.findViewById(R.id.recent_content_list_provider_icon);
                convertView.setTag(holder);
                // Attached once per new view; it reads the holder from the clicked view's tag, so
                // it stays correct after recycling.
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder)v.getTag();
                        RecentContent recentContent = myRecentContent.getRecentContentList().get(holder.position);
                        viewContent(recentContent);
                    }
                });
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Runs for both new and recycled views. Each of the three branches sets title, detail
            // and icon, so a recycled row keeps nothing from its earlier item.
            RecentContent recentContent = myRecentContent.getRecentContentList().get(position);

            IconUtilities iconUtilities = IconUtilities.getInstance();
            ImageDownloader imageDownloader = ImageUtilities.getImageDownloader();

            switch (recentContent.getSubtype())
            {
                case Content.TYPE_DOCUMENT:
                {
                    holder.title.setText(recentContent.getDocumentName());
                    String detailString = recentContent.getDateString();
                    String summary = recentContent.getSummary();
                    // The detail line prefers the date string, then the summary; with neither it
                    // is hidden with GONE so the title stands alone.
                    if (detailString != null && detailString.length() > 0) {
                        holder.text.setText(detailString);
                        holder.text.setVisibility(View.VISIBLE);
                    } else if (summary != null && summary.length() > 0) {
                        holder.text.setText(summary);
                        holder.text.setVisibility(View.VISIBLE);
                    } else {
                        holder.text.setText("");
                        holder.text.setVisibility(View.GONE);
                    }
                    holder.icon.setImageResource(iconUtilities.getDocumentIcon(recentContent.getDocumentName()));

                    break;
                }
                case Content.TYPE_PHOTO:
                {
                    String album = getResources().getString(R.string.recentcontent_album);
                    holder.title.setText(recentContent.getDocumentName());
                    holder.text.setText(album + " " + recentContent.getPhotoAlbum());
                    holder.text.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(iconUtilities.getDocumentIcon(recentContent.getDocumentName()));
                    // Hands holder.icon and the thumbnail URL to the downloader after the type
                    // icon has been set on it.
                    imageDownloader.download(getApplicationContext(), recentContent.getThumbnailURL(), holder.icon, 0);
                    break;
                }
                case Content.TYPE_EMAIL:
                {
                    holder.title.setText(recentContent.getEmailHeader());
                    String detailString = "";
                    String dateString = recentContent.getDateString();
                    String fromString = recentContent.getEmailFrom();

                    if (dateString != null) {
                        detailString = dateString;
                    }

                    if (fromString  != null) {
                        // show only the part between the parentheses of the sender, if present
                        int firstc = fromString.indexOf('(');
                        int lastc = fromString.indexOf(')');
                        // For a sender written as "x (y)", the first '(' and first ')' give "y";
                        // with no parentheses, or a ')' before the '(', the whole sender string is
                        // kept.
                        String sender = (firstc >= 0 && lastc > firstc) ? fromString.substring(firstc+1, lastc) : fromString;

                        // Here the sender is known: the text becomes "date, sender", or just the
                        // sender when there is no date. With no sender, detailString stays the
                        // date or the empty string.
                        detailString = dateString != null ? dateString + ", " + sender : sender;
                    }

                    holder.text.setText(detailString);
                    holder.text.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(R.drawable.ic_email);
                    break;
                }
            }

            int providerUniqueId = recentContent.getProviderUniqueId();

            // The provider badge depends on both the provider's unique id and the subtype, and it
            // is set for every row, including one whose subtype matched no case.
            holder.providerIcon.setImageResource(iconUtilities.getProviderIcon(providerUniqueId, recentContent.getSubtype()));

            holder.position = position;

            return convertView;
        }
    }
}
