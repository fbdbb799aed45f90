/*
 * Lets the user rename one provider account or renew its credentials. onCreate reads the account's
 * display name, id and OAuth flag from the launching intent and wires the two buttons. The
 * credentials button opens the OAuth authorization screen only when the flag is set. The rename
 * button runs a background task that sends the account id and the edited name to the service.
 */
package com.valtaren.primadeskclient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.apache.http.HttpResponse;

/**
 * Activity for editing all relevant information of an account
 */
public class ProviderEditActivity extends BaseTaskActivity<ProviderEditActivity> {
	
	/**
	 * Request code passed to startActivityForResult for the authorization screen.
	 */
	private static final int REQUEST_AUTHORIZE = 100;

	/**
	 * Empty until onCreate copies the values from the intent extras.
	 */
	private String accountName ="";
	private String accountId ="";
	private boolean oauthType;
	private EditText accName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_provider_edit);
		Intent intent = getIntent();
		// The extras are dereferenced directly, so this activity must be launched with extras
		// present.
		Bundle extras = intent.getExtras();
		accName = (EditText)findViewById(R.id.editAccountName);
		accountName = extras.getString("EXTRA_DISPLAY_NAME");
		accountId = extras.getString("EXTRA_ACCOUNT_ID");
		// getBoolean gives false when the key is missing, so the credentials button then does
		// nothing.
		oauthType = extras.getBoolean("EXTRA_ACCOUNT_OAUTH_TYPE");
		
		accName.setText(accountName);
		Button oauthButton = (Button) findViewById(R.id.updateCredentialsButton);

		oauthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ProviderEditActivity.this.editCredentials();
            }
        });
		Button changeNameButton = (Button) findViewById(R.id.changeNameButton);

		changeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ProviderEditActivity.this.changeName();
            }
        });
	}

	void editCredentials() {
		// Accounts that use local authentication get no action from this button.
		if(oauthType){
			startOauth();
		}
	}
	
	void startOauth() {
		 //Start OAuth provider 
     	Intent intent = new Intent(this, AddOAuthProviderAuthorizationActivity.class);
     	intent.putExtra("EXTRA_DISPLAY_NAME", accountName);
     	// The redirect path embeds the account id, so id "42" gives
     	// "/valtaren/rs/providerAccount/42/beginoauth".
     	intent.putExtra("EXTRA_REDIRECT_URL", 
     				"/valtaren/rs/providerAccount/" + accountId + "/beginoauth");
     	intent.putExtra("EXTRA_ENABLE_SEARCH", true);
     	startActivityForResult(intent, REQUEST_AUTHORIZE);	
	}

	void changeName() {
		 new ChangeNameTask(this).execute();
	}

	
	static class ChangeNameTask extends RotationAwareAsyncTask<ProviderEditActivity, Void, Void, HttpResponse> {
       
		String id;	
		String name;
		/**
		 * The name and id are copied on the UI thread while the task is built, so the background
		 * call never touches the EditText.
		 */
		ChangeNameTask(ProviderEditActivity activity) {
		    attach(activity);
		    name = activity.accName.getText().toString();
		    id = activity.accountId;
		}

        @Override
        public int getProgressMessageId() {
            return R.string.edit_progress;
        }
        
        @Override
        protected void onPreExecute() {
            showProgress();
        }

        @Override
        protected HttpResponse doInBackground(Void... args) {
			return ValtaRenService.editAccount(id, name);    
        }

        @Override
        protected void onPostExecute(HttpResponse result) {
            hideProgress();
            // Any non-null response, whatever its status, counts as success. A null response, or
            // an activity that has gone, brings up the generic error dialog.
            if (result == null || getActivity() == null) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            }
            // Releases the activity reference whatever the outcome.
            detach();
        }

    }
	
}
