/*
 * Landing screen for a user without accounts. On create it clears the just-logged-out and
 * PD-account flags on the shared UserMgr, fills the welcome title, and wires each clickable area
 * to its action. Most areas log an analytics event first and then open another screen; register,
 * rate and invite go through helper methods. The title is refreshed again in onResume, so a first
 * name that becomes available while another screen is open shows on return.
 */
package com.valtaren.primadeskclient;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class NewUserActivity extends BaseTaskActivity<NewUserActivity> {
	
	/**
	 * Request code for the add-account screen; onActivityResult does nothing with it beyond the
	 * default handling.
	 */
	static final int REQUEST_ADD_PROVIDER = 100;
	/**
	 * Shared singleton; updateFirstName fetches the same instance again.
	 */
	private UserMgr userMgr = UserMgr.getInstance();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.newuser_screen);
        
        
    	userMgr.setjustloggedout(false);
    	userMgr.setPDaccount(false);
    	
    	
    	updateFirstName();
    	
    	View addAccountButton = findViewById(R.id.newuser_addaccounts_clickable);
        // Add Account is started for a result, while the other screens are started plainly.
        addAccountButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		GlobalUtilities.AddAnalyticsEvent("Add Account activity from New User landing page");
    			Intent intent = new Intent(NewUserActivity.this, AddProviderActivity.class);
    			startActivityForResult(intent, REQUEST_ADD_PROVIDER);
        	}
        });
        
    	View documentsButton = findViewById(R.id.newuser_documents_clickable);
    	documentsButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		GlobalUtilities.AddAnalyticsEvent("Documents from New User landing page");
    			Intent intent = new Intent(NewUserActivity.this, DocumentProvidersActivity.class);
    			startActivity(intent);
        	}
        });
    	
    	View photosButton = findViewById(R.id.newuser_photos_clickable);
    	photosButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		GlobalUtilities.AddAnalyticsEvent("Photos from New User landing page");
    			Intent intent = new Intent(NewUserActivity.this, PhotoProvidersActivity.class);
    			startActivity(intent);
        	}
        });
    	
    	
    	View helpButton = findViewById(R.id.newuser_help_clickable);
    	helpButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		GlobalUtilities.AddAnalyticsEvent("Help activity from New User landing page");
    			startActivity(new Intent(NewUserActivity.this, HelpActivity.class));
        	}
        });
    	
    	View loginregisterButton = findViewById(R.id.newuser_loginregister_clickable);
    	loginregisterButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		doRegister();
        	}
        });
    	
    	View rateusButton = findViewById(R.id.newuser_rate_clickable);
    	rateusButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		doRateus();
        	}
        });
    	
    	
    	// Invite friends listener
    	View inviterButton = findViewById(R.id.newuser_invite_clickable);
    	inviterButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		invite_friends();
        	}
        });
    	
    	
    	
    }
    
	/**
	 * Builds a mail intent. The message/rfc822 type limits the chooser to apps that handle mail,
	 * the subject comes from a string resource, and the body is the four invite resources joined
	 * in order with the store listing link appended. If no app can handle it, the exception is
	 * swallowed and nothing is shown.
	 */
	private void invite_friends()
	{

        final Intent intent=new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.invite_subject));
        String st1 = getString(R.string.invite_content1);
        String st2 = getString(R.string.invite_content2); 
        String st3 = getString(R.string.invite_content3);
        String st4 = getString(R.string.invite_content4);
        String st5 = "\n\n https://play.google.com/store/apps/details?id=com.valtaren.primadeskclient";
        intent.putExtra(
        		android.content.Intent.EXTRA_TEXT, 
        		st1+st2+st3+st4+st5

        		);
		GlobalUtilities.AddAnalyticsEvent("Invite Friends activity New User");
		try {
		    startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {

		}

	}
	
    /**
     * Opens the store listing in any app that handles ACTION_VIEW on it, logging the rating event
     * first.
     */
    void doRateus() {
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.valtaren.primadeskclient");
		Intent rateintent = new Intent(Intent.ACTION_VIEW, uri);
		GlobalUtilities.AddAnalyticsEvent("Rating activity New User");
		startActivity(rateintent);	
	}

    
	/**
	 * Falls back to the guest name resource when there is no UserInfo or its first name is empty.
	 * It then formats the chosen name into the welcome_title resource and sets it on the title
	 * view.
	 */
	private void updateFirstName() {
		UserMgr um = UserMgr.getInstance();
		String firstName = getString(R.string.welcome_guest_name);

		UserInfo ui = um.getUserInfo();
		if (ui!=null && !Utils.isEmpty(ui.getFirstName())) {
			firstName = ui.getFirstName();
		}
		
		String msg = getString(R.string.welcome_title, firstName);
		TextView tv = (TextView)findViewById(R.id.welcome_title);
		tv.setText(msg);
		
	}


	@Override
	protected void onResume() {
		super.onResume();
		updateFirstName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			
	}
    

    /**
     * Reuses LoginActivity in registration mode by setting the is_register extra to true.
     */
    private void doRegister() {

		Intent intent = new Intent(getActivity(), LoginActivity.class);
		intent.putExtra("is_register", true);
		startActivity(intent);
		
	}
    
	
}
