/*
 * Landing screen that greets the user by first name, shows counts of document and photo accounts
 * held in static ValtaRenService state, and routes taps to adding accounts, documents, photos,
 * search, help, rating and invites. On every resume, doRefresh either starts RefreshAccountsTask
 * to fetch the account list in the background or just redraws the counts from the cached lists.
 * The task splits the fetched accounts by type into the two static lists on the UI thread and then
 * updates the counts. Screens that need accounts go through askAddAccount when none exist, and a
 * successful add-provider result forces a fresh fetch.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import uk.co.jasonfry.android.tools.util.NfcUtil;

public class WelcomeActivity extends BaseTaskActivity<WelcomeActivity> {
	private static final String TAG = "Valtaren";
	private Menu savemenu;

	/**
	 * Static, so it outlives this activity instance and survives recreation such as rotation; it
	 * is set once the NFC hints are shown, and later onCreate calls in the same process skip them.
	 */
	private static boolean messageShown = false;
	
	private UserMgr userMgr = UserMgr.getInstance();
    /**
     * Request code passed to startActivityForResult in doAddProvider and matched in
     * onActivityResult to decide whether to refetch the accounts.
     */
    static final int REQUEST_ADD_PROVIDER = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome_screen2);
		updateFirstName();
		// Clears the shared recent-content flag each time the landing screen is created; only the
		// recent-content tile turns it back on before a search starts.
		ValtaRenService.setisRecentOn(false);

        View addAccounts = this.findViewById(R.id.welcome_add_accounts_clickable);
        addAccounts.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doAddProvider();
			}
        });

        View documents = this.findViewById(R.id.welcome_documents_clickable);
        documents.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doDocuments();
			}
        });
        
        View photos = this.findViewById(R.id.welcome_photos_clickable);
        photos.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				doPhotos();
			}
        });
        
        View help = this.findViewById(R.id.welcome_help_clickable);
        help.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doHelp();
			}
        });
          
        View recentContent = this.findViewById(R.id.welcome_recent_content_clickable);
        recentContent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The flag is set in shared service state before doSearch, so whichever search
				// screen starts afterwards sees recent mode; the plain search tile below clears it
				// instead.
				ValtaRenService.setisRecentOn(true);
				GlobalUtilities.AddAnalyticsEvent("Recent activity from landing page");
				doSearch();
			}
        });
        
        View search = this.findViewById(R.id.welcome_search_clickable);
        search.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ValtaRenService.setisRecentOn(false);
				GlobalUtilities.AddAnalyticsEvent("Search activity from landing page");
				doSearch();
			}
        });
        
        View rateus = this.findViewById(R.id.newuser_rate_clickable);
        rateus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doRateus();
				
			}
        });
        
        View inviteFriends = this.findViewById(R.id.newuser_invite_clickable);
        inviteFriends.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				    	     invite_friends();				
			}
        });
		
		// Show the NFC hints only once per process
		if (!messageShown && NfcUtil.isNfcAvialable){
			Toast toast = Toast.makeText(getApplicationContext(),R.string.nfc_fyi_1, Toast.LENGTH_LONG);
			// Both hints are centered vertically and queued one after the other, so the second
			// long toast shows after the first.
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			toast = Toast.makeText(getApplicationContext(),R.string.nfc_fyi_2, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			messageShown = true;
		}
		
}
	
	 
	private void doAddProvider() {		
		// start Add Account activity
		GlobalUtilities.AddAnalyticsEvent("Add Account activity from landing page");
		// Started for a result so onActivityResult can force an account refetch once the
		// add-provider screen returns RESULT_OK.
		startActivityForResult(new Intent(WelcomeActivity.this, AddProviderActivity.class), REQUEST_ADD_PROVIDER);
	}
	
	private void doRateus() {		
		// open the store page
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.valtaren.primadeskclient");
		Intent it = new Intent(Intent.ACTION_VIEW, uri);		
		GlobalUtilities.AddAnalyticsEvent("Rating activity ");
		
		startActivity(it);
	}
	
	private void invite_friends(){
		
		   Intent i=new Intent(Intent.ACTION_SEND);
		   i.setType("message/rfc822" );
		   i.putExtra(Intent.EXTRA_SUBJECT, getString( R.string.invite_subject) );
		   String st1= getString (R.string.invite_content1);
		   String st2= getString (R.string.invite_content2);
		   String st3= getString (R.string.invite_content3);
		   String st4= getString (R.string.invite_content4);
		   
           String st5= "\n\n https://play.google.com/store/apps/details?id=com.valtaren.primadeskclient";		   
			
		   // The body is the four string resources joined in order with no separator, followed by
		   // two blank lines and the store link.
		   i.putExtra(Intent.EXTRA_TEXT, st1 + st2 +st3 +st4 + st5);
		   GlobalUtilities.AddAnalyticsEvent("Invite Friends activity");

		   try {		  
			   
		    // The chooser lists apps that handle the message/rfc822 type; an
		    // ActivityNotFoundException is caught here, so no chooser or message appears in that
		    // case.
		    startActivity(Intent.createChooser(i, "Send mail..."));
		    
		   } catch (ActivityNotFoundException ex) {
		    
		   }
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Not forced, so it only fetches when no document accounts are cached and otherwise just
		// redraws the counts from the current lists.
		doRefresh( false);	        
	}
	
	private void doDocuments() {
		// With no document accounts the dialog is shown instead; its negative button still opens
		// the documents screen, so adding an account is offered rather than required.
		if (!ValtaRenService.hasDocumentAccounts()) {
			askAddAccount( 1);
		} else {
			recordEvent (1);
			// start Documents activity
			startActivity(new Intent(WelcomeActivity.this, DocumentProvidersActivity.class));
		}
	}

	private void doPhotos() {		
		if (!ValtaRenService.hasPhotoAccounts()) {
				askAddAccount(2);
		} else {
			recordEvent (2);
			// start Photos activity
			startActivity(new Intent(WelcomeActivity.this, PhotoProvidersActivity.class));
		}
	}
	
	private void doHelp() {		
		// start Help  activity
		GlobalUtilities.AddAnalyticsEvent("Help activity from landing page");
		startActivity(new Intent(WelcomeActivity.this, HelpActivity.class));
	}
	
	/**
	 * Search needs at least one account of either kind; type 3 makes the dialog's negative button
	 * simply close it without opening a screen.
	 */
	private void doSearch() {	
		// start Search   activity
		if (!ValtaRenService.hasDocumentAccounts() && !ValtaRenService.hasPhotoAccounts())
		{
			askAddAccount(3);
		
		}
		else
			startActivity(new Intent(WelcomeActivity.this, ContentSearchActivity.class));
	}
	
	/**
	 * Falls back to an empty first name when there is no user info or the name is empty, so the
	 * welcome_title format string always gets an argument.
	 */
	private void updateFirstName() {

		String firstName = "";
		  
	    UserInfo ui = UserMgr.getInstance().getUserInfo();
		if (ui !=null && !Utils.isEmpty (ui.getFirstName())) {
			firstName = ui.getFirstName();
		}
		String msg = getString(R.string.welcome_title, firstName );
		TextView tv = (TextView) this.findViewById(R.id.welcome_title);
		tv.setText(msg);
	}
	
	private void updateCounts() {
		updateDocumentAccountCount();
		updatePhotoAccountCount();		
	}
	
	private void doRefresh(boolean forceRefresh) 
	{
	    // Fetches when no document accounts are cached or when forced, but only while
	    // getCurrentTask returns null; for example, a forced refresh during an ongoing fetch just
	    // redraws the counts from the current lists.
	    if ((!ValtaRenService.hasDocumentAccounts() || forceRefresh) && getCurrentTask() == null ){
	       new RefreshAccountsTask(this, forceRefresh).execute();
	    } else {	        
		    updateCounts();
		}
	}
	
	private void recordEvent (int type) 
	{
			// These counts are list size minus one, like the on-screen counts but without the
			// clamp, so an empty list is logged as -1.
			int  dacc=	ValtaRenService.getDocumentAccountsList().size()-1;
			int  pacc=	ValtaRenService.getPhotoAccountList().size()-1;		
			
			String msg =" Doc acc = " + Integer.toString (dacc) + " Photo acc = " +  Integer.toString (pacc);
			
			// Type 1 logs the documents event and type 2 the photos event; any other value logs
			// nothing.
			if (type == 1)
				GlobalUtilities.AddAnalyticsEvent("Documents from landing page  " + msg);
			else
               if (type ==2)
            	   GlobalUtilities.AddAnalyticsEvent("Photos from Landing page  " + msg);
        		
		}
	
	private void updateDocumentAccountCount() {
		TextView tv = (TextView) this.findViewById(R.id.welcome_document_accounts_count);
		if (tv != null) {
			// The shown count is list size minus one, clamped at zero: a list of 3 shows 2, and a
			// list of 1 or 0 shows 0. The null check skips the update when the layout has no such
			// view.
			int  numAccounts = ValtaRenService.getDocumentAccountsList().size() - 1;
			if (numAccounts < 0)
				numAccounts = 0;
			String msg = String.valueOf( numAccounts);
			tv.setText(msg);
		}
	}
	
	private void updatePhotoAccountCount() {
		TextView tv = (TextView) this.findViewById(R.id.welcome_photo_accounts_count);
		if (tv != null) {
			int  numAccounts = ValtaRenService.getPhotoAccountList().size() - 1;
			if (numAccounts < 0)
				numAccounts = 0;
			String msg = String.valueOf( numAccounts);
				
			tv.setText(msg);
		}
	}

	 /**
	  * acctype is 1 for documents, 2 for photos and 3 for search, and only the negative button
	  * reads it. The positive button goes to add-provider, whose OK result then triggers a forced
	  * refresh.
	  */
	 private void askAddAccount (final int acctype ){
		 
		   AlertDialog.Builder builder = new AlertDialog.Builder (this);
		   String message = getString(R.string.welcome_no_accounts);		   
		   builder.setMessage(message)
	       .setTitle(R.string.welcome_no_accounts_title)
	       .setCancelable(true)
	       .setPositiveButton(	       R.string.welcome_no_accounts_yes,
	                              new DialogInterface.OnClickListener()
	                              {
	                                  public void onClick(final DialogInterface dialog,
	                                                      final int id)
	                                  {                                    	  
	                                      dialog.dismiss();
	                                      doAddProvider();	                                     
	                                  }
	                              })
	       .setNegativeButton(	R.string.welcome_no_accounts_no,
	                              new DialogInterface.OnClickListener()
	                              {
	                                  public void onClick(final DialogInterface dialog,
	                                                      final int id)
	                                  {
	                                      dialog.dismiss();
	                                      if (acctype == 1)
	                                    	  startActivity(new Intent(WelcomeActivity.this, DocumentProvidersActivity.class));
	                                      else if (acctype == 2)
	                                    	  startActivity( new Intent(WelcomeActivity.this, PhotoProvidersActivity.class));	                                        
	                                      
	                                  }
	                              });
		   AlertDialog alert = builder.create();
		   alert.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		savemenu =menu;					
				// Inflate the menu items for use in the action bar
				getMenuInflater().inflate( 	R.menu.welcome_menu, menu);
			// Returning true makes the inflated welcome_menu items appear.
			return true;
		
		
	}	
	
	   @Override
	    public boolean onOptionsItemSelected(final MenuItem item) {
	    	boolean handled;

	        switch (item.getItemId()) {
	        case R.id.documents_refresh:
	            // A forced refresh refetches even when document accounts are cached, unless a task
	            // is already running.
	            doRefresh( true);
	            handled = true;
	            break;
	        
	         case R.id.logout:

			    	// The logout item opens the account edit screen rather than clearing any state
			    	// here.
			    	Intent intent = new Intent( getActivity(), AccountEditActivity.class);
		  			startActivity (intent); 		  		
	  			
		  			handled = true;	            
		            break;
	        default:
	            handled = super.onOptionsItemSelected(item);
	            break;
	        }

	        return handled;
	    }
	   
	   @Override
	   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		     // Check which request we're responding to
		     switch (requestCode) {
			     case REQUEST_ADD_PROVIDER:
			    	 // Make sure the request was successful
			    	 if (resultCode == RESULT_OK) {
			    		 // Canceled or failed add-provider results leave the cached account lists
			    		 // untouched.
			    		 doRefresh( true);
			    	 }
			    	 break;
	    	 default:
	    	 }
		     // The superclass still receives every result, including the one handled above.
		     super.onActivityResult(requestCode, resultCode, data);
	   }

	   private void doRegister() {
	    	Intent intent = new Intent( getActivity(), LoginActivity.class);
	    	intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity (intent);
	    	getActivity().finish();
	 }
	
	   /**
	    * Fetches the full account list off the UI thread; attach binds the task to the activity
	    * given to the constructor, and detach at the end of onPostExecute releases it.
	    */
	   static class RefreshAccountsTask extends RotationAwareAsyncTask<WelcomeActivity, Void, Void, RefreshResult> {

	        boolean forceRefreshPhotos = false;
	        RefreshAccountsTask(WelcomeActivity activity) {
	            attach(activity);
	        }
	        
	        RefreshAccountsTask(WelcomeActivity activity, boolean forceRefresh) {
	            attach(activity);
	            forceRefreshPhotos = forceRefresh;
	        }
	        	       
	        @Override
	        public String getProgressMessage() {
	        	return getActivity().getString(R.string.document_providers_refresh);
	        }
	        
	        @Override
	        protected void onPreExecute() {
	            if (GlobalUtilities.isDebugBuild()) Log.d(TAG, "WelcomeActivity.RefreshAccountsTask.onPreExecute"); 
	           
	           
	        }

	        @Override
	        protected RefreshResult doInBackground(Void... arg0) {
	            if (GlobalUtilities.isDebugBuild()) Log.d(TAG, "WelcomeActivity.RefreshAccountsTask.doInBackground");
	            RefreshResult result = new RefreshResult();
	            
	            // The whole list result is kept so onPostExecute can split it by type on the UI
	            // thread.
	            result.accountListResult = ValtaRenService.getAccountList();
	            // Copies the HTTP and extended status into the task result so onPostExecute can test
	            // and show them on the UI thread.
	            result.setErrorStatus(result.accountListResult.getHttpStatus(), result.accountListResult.getExtendedStatus());	           	            	            	            
	            return result;
	        }

	        @Override
	        protected void onPostExecute(RefreshResult result) {
	            if (GlobalUtilities.isDebugBuild()) Log.d(TAG, "WelcomeActivity.RefreshAccountsTask.onPostExecute");
	            
	            hideProgress();
	            // A null result is reported as an unknown error; any status other than 200 shows
	            // the returned HTTP and extended status instead of touching the cached lists.
	            if (result == null) {
	                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
	            } else if (result.getHttpStatus() == 200) {

	            	// web service completed successfully
	            	ArrayList<Account> documentAccountList = new ArrayList<Account>();
	            	ArrayList<Account> photoAccountList = new ArrayList<Account>();
	            	
	            	// Split the accounts into document and photo accounts
	            	for (Account account : result.accountListResult.getAccounts()) {
	            		if (account.getType().equals("photos")) {
	            			photoAccountList.add( account);
	            		}
	            		if( account.getType().equals("docs")) {
	            			documentAccountList.add (account);
	            		}
	            	}
	            	ValtaRenService.setDocumentAccountsList(documentAccountList);
	            	ValtaRenService.setPhotoAccountList(photoAccountList);
	            	// empty lists are allowed here
	                getActivity().updateCounts();
	                
	            } else {
	                showErrorDialog( result.getHttpStatus(), result.getExtendedStatus());
	            }
	            // Runs after all three outcomes, so the task releases the activity once it has
	            // reported.
	            detach();
	        }
	    }

	    /**
	     * Carries the fetched account list alongside the HTTP and extended status fields that
	     * setErrorStatus fills in and onPostExecute reads.
	     */
	    static class RefreshResult extends ValtaRenService.HttpResult {
	    	ValtaRenService.AccountListResult accountListResult;
	    	ValtaRenService.DocumentAccountListResult documentAccountListResult;
	        ValtaRenService.PhotoAccountListResult photoAccountListResult;
	    }
	    
}
