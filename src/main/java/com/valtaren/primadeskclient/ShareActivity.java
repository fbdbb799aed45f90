/*
 * Reads the share form and starts a ValtaRenService.ShareTask hosted by this activity. onCreate
 * fills the expiry spinner from a resource array and the recipient field's suggestions from local
 * contact emails. The share button checks the recipient is non-empty. It then takes the selected
 * photos or documents according to EXTRA_SHARE_LIST_TYPE in the starting intent, turns the expiry
 * label into a day count and executes the task. When the activity truly finishes, the photo
 * selection held in ValtaRenService is cleared.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects recipient, password, comment, notify flag and expiry, then shares the items already
 * selected in ValtaRenService.
 */
public class ShareActivity extends BaseTaskActivity<ShareActivity> implements RotationAwareActivity<ShareActivity> {

    public ShareActivity()
    {
    }

    private AutoCompleteTextView shareToTextView;
    private EditText passwordEditText;
    private EditText shareCommentEditText;
    private CheckBox notifyCheckbox;
    private Spinner expirySpinner;
    private Button shareButton;
    private Button cancelButton;
    /**
     * Id passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_SHARE_TO_EMPTY = 2;
    /**
     * The starting intent must carry this as an int equal to Content.TYPE_PHOTO or
     * Content.TYPE_DOCUMENT.
     */
    static final String EXTRA_SHARE_LIST_TYPE = "EXTRA_SHARE_LIST_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_screen);
        // This is the same view later stored in expirySpinner; the adapter is attached through
        // this local.
        Spinner spinner = (Spinner) findViewById(R.id.share_spinner_expiry);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.share_expiry_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        shareToTextView = (AutoCompleteTextView)findViewById( R.id.share_to );
        passwordEditText = (EditText)findViewById( R.id.share_password  );
        shareCommentEditText = (EditText)findViewById(R.id.share_comments);
        notifyCheckbox = (CheckBox)findViewById(R.id.share_checkbox_notify);
        expirySpinner = (Spinner)findViewById(R.id.share_spinner_expiry);
        shareButton = (Button)findViewById(R.id.share_button);
        cancelButton = (Button)findViewById(R.id.cancel_button);

        // Suggestions only; the recipient field accepts any typed text.
        String[] emails = ValtaRenService.readLocalContactEmails(getActivity());
        ArrayAdapter<String> adapterEmailList = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line , emails);
        shareToTextView.setAdapter(adapterEmailList);
        cancelButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // this ends the activity and should take us back to the previous activity
                finish();
            }
        });
        shareButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // the share-to field has to have at least one character in it
                if( "".equals( shareToTextView.getText().toString() ) ) {
                    shareToTextView.requestFocus();
                    showDialog( DIALOG_SHARE_TO_EMPTY );
                }
                else {

                    List<Object> itemsToShare = new ArrayList<Object>();

                    //On which page the request comes int,
                    //1 for photos
                    // 4 for documents
                    //The bundle keeps this information
                    final int shareListType = getIntent().getExtras().getInt( EXTRA_SHARE_LIST_TYPE );

                    switch(shareListType) {
                        case Content.TYPE_PHOTO:
                            itemsToShare.addAll( ValtaRenService.getInstance().getSelectedPhotos() );
                            break;
                        case Content.TYPE_DOCUMENT:
                            itemsToShare.addAll( ValtaRenService.getInstance().getSelectedDocuments() );
                            break;
                        // Any other type leaves the list empty, so the click below does nothing
                        // and shows no message.
                        default:
                            break;
                    }

                    // No selected items means no task starts and no message is shown.
                    if(itemsToShare != null && itemsToShare.size() != 0) {
                        String shareTo = shareToTextView.getText().toString();
                        String password = passwordEditText.getText().toString();
                        String shareComments = shareCommentEditText.getText().toString();
                        boolean notify = notifyCheckbox.isChecked();
                        String shareExpiryDuration = expirySpinner.getSelectedItem().toString();

                        if( password == null )
                        {
                            password = "";
                        }

                        if( shareComments == null )
                        {
                            shareComments = "";
                        }

                        // The spinner label is matched case-insensitively against English text.
                        // Example: "1 Week" sends "7". A label matching none of the four, such as
                        // a translated one, sends "forever".
                        if( shareExpiryDuration.equalsIgnoreCase("1 Day") ) {
                            shareExpiryDuration = "1";
                        }
                        else if( shareExpiryDuration.equalsIgnoreCase("1 Week") ) {
                            shareExpiryDuration = "7";
                        }
                        else if( shareExpiryDuration.equalsIgnoreCase("1 Month") ) {
                            shareExpiryDuration = "30";
                        }
                        else if( shareExpiryDuration.equalsIgnoreCase("1 Year") ) {
                            shareExpiryDuration = "365";
                        }
                        else {
                            // anything else means the share never expires
                            shareExpiryDuration = "forever";
                        }
                        // The task is given this activity as its host and receives the mapped
                        // expiry string, for example "30".
                        new ValtaRenService.ShareTask<ShareActivity>(ShareActivity.this, itemsToShare, shareTo, password, shareExpiryDuration, notify, shareComments).execute();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // The selected photos were handed over for this share only; AlbumActivity would take any left
    // as photos to copy into the next album tapped.
    @Override
    protected void onDestroy() {
        // isFinishing is false when the activity is only recreated, for example on rotation, so
        // the selection survives that.
        if (isFinishing())
            ValtaRenService.getInstance().setSelectedPhotos(null);
        super.onDestroy();
    }


    @Override
    protected Dialog onCreateDialog( int id, Bundle args ) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch( id )
        {
            case DIALOG_SHARE_TO_EMPTY:
                builder = new AlertDialog.Builder( this );
                // Not cancelable, so only OK closes it, and OK puts focus back on the recipient
                // field.
                builder.setMessage( R.string.share_to_empty )
                        .setTitle( R.string.share_error )
                        .setCancelable( false )
                        .setPositiveButton( R.string.login_ok, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                                dialog.dismiss();
                                shareToTextView.requestFocus();
                            }
                        });
                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }
}
