/*
 * Collects a display name for a new OAuth-based account, asks the service to add the provider, and
 * passes the returned redirect URL to AddOAuthProviderAuthorizationActivity for the authorization
 * step. The provider id, unique id, auth type and name arrive as intent extras in onCreate. They
 * are returned unchanged, together with the trimmed display name, when authorization comes back
 * with RESULT_OK. onNext validates the name, then runs an AddProviderTask. Its onPostExecute
 * stores the result in addProviderResult before choosing a dialog, so the error dialog built in
 * onCreateDialog and refreshed in onPrepareDialog can read the status and message.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AddOAuthProviderAccountActivity extends BaseTaskActivity<AddOAuthProviderAccountActivity> {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; they must stay
	 * distinct or the switch would build the wrong dialog.
	 */
	private static final int DIALOG_DISPLAY_NAME_EMPTY = 0;
	private static final int DIALOG_ERROR_ADD_PROVIDER = 1;
	private static final int DIALOG_ERROR_NEED_UPGRADE = 2;
	
	/**
	 * Request code that onActivityResult matches to recognise the reply from the authorization
	 * screen.
	 */
	private static final int REQUEST_AUTHORIZE = 100;
	
	/**
	 * Key for the display name in the result intent handed back to whoever started this screen.
	 */
	public final static String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
	
	private int providerId;
	private int providerUniqueId;
	private int providerAuthType;
	private String providerName;
	private TextView title;
	private EditText accountName;
	private Button next;
	
	/**
	 * Assigned on every task completion, including a null result, which is why both dialog methods
	 * fall back to status -1 and message "?".
	 */
	private ValtaRenService.AddProviderResult addProviderResult;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_account_oauth_screen);
        
        Intent intent = getIntent();
        
        Bundle extras = intent.getExtras();

        // The launching intent must carry extras; a missing int key reads as 0.
        this.providerId = extras.getInt("com.valtaren.primadeskclient.provider.id");

        this.providerUniqueId = extras.getInt("com.valtaren.primadeskclient.provider.uniqueid");

        this.providerAuthType = extras.getInt("com.valtaren.primadeskclient.provider.authtype");

        this.providerName = extras.getString("com.valtaren.primadeskclient.provider.name");
        
        // add_account_title is a format string whose placeholder receives the provider name.
        String titleText = String.format(getResources().getString(R.string.add_account_title), providerName);
        
        this.title = (TextView)findViewById(R.id.add_account_title);
        
        this.title.setText(titleText);
        
        this.accountName = (EditText)findViewById(R.id.add_account_name);
        
        // Prefilled with the provider name, so validate passes unless the user clears the field.
        this.accountName.setText(providerName);
        
        next = ((Button)findViewById(R.id.add_account_next));
        
        next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onNext();
			}
		});
    }
    
    /**
     * Trims before checking, so a whitespace-only entry such as "   " counts as empty; on failure
     * it shows the empty-name dialog itself and returns false.
     */
    private boolean validate() {
    	
    	boolean validate = false;
    	
    	String displayName = this.accountName.getText().toString().trim();
    	
    	if ("".equals(displayName)) {
    		
    		showDialog(DIALOG_DISPLAY_NAME_EMPTY);
    	
    	} else {
    		
    		validate = true;
    	}
    	
    	return validate;
    }
    
    private void onNext() {
    	
    	if(validate()) {
    		
    		// Re-read and trimmed the same way validate does; final so the anonymous task can
    		// capture it for the authorization intent.
    		final String displayName = this.accountName.getText().toString().trim();
    			
    		// Only the name, provider id and OAuth type carry values; password, confirmation and
    		// PIN are empty strings and every mail server field is null.
    		ValtaRenService.AddProviderParams addProviderParams = new ValtaRenService.AddProviderParams(
    				/* name */ 					displayName, 
    				/* password */ 				"", 
    				/* confirmPassword */ 		"", 
    				/* pinCode */ 				"", 
    				/* providerId */ 			String.valueOf(providerId), 
    				/* oAuthType */ 			String.valueOf(providerAuthType), 
    				/* mailImapHost */ 			null, 
    				/* mailImapPort */			null, 
    				/* mailImapUseSS */ 		null, 
    				/* mailSmtpHost */ 			null, 
    				/* mailSmtpPort */ 			null, 
    				/* mailSmtpUseSS */ 		null, 
    				/* mailUserName */ 			null, 
    				/* mailCheckIntervalList */ null, 
    				/* mailForwardName */ 		null);
    		
    		ValtaRenService.AddProviderTask<AddOAuthProviderAccountActivity> addProviderTask = ValtaRenService.getInstance().new AddProviderTask<AddOAuthProviderAccountActivity>(this, addProviderParams) {
    			
    			@Override
    			protected void onPostExecute(ValtaRenService.AddProviderResult result) {
    				
    				// Stored before any dialog is shown so DIALOG_ERROR_ADD_PROVIDER can format
    				// the status and message from it.
    				AddOAuthProviderAccountActivity.this.addProviderResult = result;
    				
    				if(result != null) {
    					
    		        	// On 200 the authorization screen is launched with the redirect URL and
    		        	// search enabled; its outcome returns through onActivityResult under
    		        	// REQUEST_AUTHORIZE.
    		        	if(result.getHttpStatus() == 200) {
    		        		
    		        		String redirectUrl = result.getRedirectUrl();
    		        		
    		        		Intent intent = new Intent(AddOAuthProviderAccountActivity.this, AddOAuthProviderAuthorizationActivity.class);
    		        		
    		        		intent.putExtra(AddOAuthProviderAuthorizationActivity.EXTRA_DISPLAY_NAME, displayName);
    		        		intent.putExtra(AddOAuthProviderAuthorizationActivity.EXTRA_REDIRECT_URL, redirectUrl);
    		        		intent.putExtra(AddOAuthProviderAuthorizationActivity.EXTRA_ENABLE_SEARCH, true);
    		        		
    				    	AddOAuthProviderAccountActivity.this.startActivityForResult(intent, REQUEST_AUTHORIZE);

    		        		
    		        	} else if(result.getHttpStatus() == ValtaRenService.HttpResult.ERROR_ACCOUNT_LIMIT_EXCEEDED) {
    		            	
    		            	// The account-limit status gets the upgrade prompt instead of the
    		            	// generic error.
    		            	AddOAuthProviderAccountActivity.this.showDialog(DIALOG_ERROR_NEED_UPGRADE);
    		            	
    		            } else {
    		        		
    		        		// Every other status goes to the inherited error dialog along with the
    		        		// server's message.
    		        		showErrorDialog(result.getHttpStatus(), result.getErrorMessage());
    		        	}
    		        } else {
    			    	
    			    	// add provider failed, so we show the dialog
    			    	
    			    	AddOAuthProviderAccountActivity.this.showDialog(DIALOG_ERROR_ADD_PROVIDER);
    		        }
    				
    				detach();
    			}
    		};
    		
    		addProviderTask.execute();
    	}
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	switch(requestCode) {
    	
    		case REQUEST_AUTHORIZE:
    			
    			// The authorization screen sets RESULT_CANCELED on start, so backing out of it
    			// leaves this screen open and the user can press next again.
    			if(resultCode == RESULT_OK) {

    				Intent intent = new Intent();
    				
    				String displayName = this.accountName.getText().toString().trim();
    				
    				intent.putExtra(EXTRA_DISPLAY_NAME, displayName);
    				// Same keys onCreate reads, so the caller gets back the provider identity
    				// alongside the chosen name.
    				intent.putExtra("com.valtaren.primadeskclient.provider.id", this.providerId);
    				intent.putExtra("com.valtaren.primadeskclient.provider.uniqueid", this.providerUniqueId);
    				intent.putExtra("com.valtaren.primadeskclient.provider.authtype", this.providerAuthType);
    				intent.putExtra("com.valtaren.primadeskclient.provider.name", this.providerName);
    				
    				setResult(RESULT_OK, intent);
    				
    				finish();
    			}
    			
    			break;
    	
    	}
    	
    	// Reached for every request code, including REQUEST_AUTHORIZE.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id, Bundle args) {
    	
    	Dialog dialog = null;
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	Resources res = getResources();

    	switch(id) {

    		case DIALOG_DISPLAY_NAME_EMPTY:
    			builder.setMessage(R.string.add_account_display_name_empty)
    			.setTitle(R.string.add_account_dialog_title)
    			.setCancelable(false)
    			.setPositiveButton(R.string.add_account_dialog_ok, 
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					// removeDialog discards the managed dialog, so the next showDialog with
    					// this id calls onCreateDialog again instead of reusing it.
    					removeDialog(id);
    				}
    			});
    			dialog = builder.create();
    			break;
    		
    		case DIALOG_ERROR_ADD_PROVIDER:
    			// Example: status 500 with message "Server error" fills the two placeholders of
    			// add_account_error; with no result they become -1 and "?".
    			int httpStatus = addProviderResult != null ? addProviderResult.getHttpStatus() : -1;
    			String errorMessage = addProviderResult != null ? addProviderResult.getErrorMessage() : "?";
    			String message = String.format(res.getString(R.string.add_account_error), httpStatus, errorMessage);
    			builder.setMessage(message)
    			.setTitle(R.string.registration_dialog_title)
    			.setCancelable(false)
    			.setPositiveButton(R.string.add_account_dialog_ok, 
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					removeDialog(id);
    				}
    			});
    			dialog = builder.create();
    			break;
    		
    		case DIALOG_ERROR_NEED_UPGRADE:
    			message = String.format(res.getString(R.string.add_account_upgrade_message));
    			builder.setMessage(message)
    			.setTitle(R.string.registration_dialog_title)
    			.setCancelable(false)
    			.setPositiveButton(R.string.add_account_upgrade, 
    					new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog, int which) {
    							// The positive button opens the vendor login page in a browser and
    							// leaves this screen open underneath.
    							dialog.dismiss();
    							
    							Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/login"));
    							startActivity(launchBrowser);
    						}
    					})
    			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    					// Cancel closes this whole screen, not just the dialog.
    					finish();
    				}
    			});
    			dialog = builder.create();
    			break;
    	
    		default:
    			// Ids not listed here go to the superclass.
    			dialog = super.onCreateDialog(id, args);
    	}
    	
    	return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {

    	Resources res = getResources();

    	switch (id) {

    		case DIALOG_ERROR_ADD_PROVIDER:
    			// Managed dialogs are reused once created, so the message is rebuilt on every
    			// show; unlike onCreateDialog, this also maps a null error message from a present
    			// result to "?".
    			AlertDialog alert = (AlertDialog)dialog;
    			String message = null;
    			int httpStatus = -1;
    			if(this.addProviderResult != null) {
    				message = addProviderResult.getErrorMessage();
    				httpStatus = addProviderResult.getHttpStatus();
    			}
    			if (message == null) message = "?";
    			alert.setMessage(String.format(res.getString(R.string.add_account_error), httpStatus, message));
    			break;

    	}

    	super.onPrepareDialog(id, dialog, args);
    }
}
