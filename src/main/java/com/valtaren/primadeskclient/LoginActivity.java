/*
 * Shows a splash layout, collects any files handed to the app by a VIEW, SEND or SEND_MULTIPLE
 * intent, and then signs the user in. Content URIs are first copied into a tmp folder on external
 * storage, so filesToCopy holds local file URIs. onStart reloads saved credentials and, if they
 * are invalid, either shows the login form (register flag set) or switches to guest credentials
 * and opens NewUserActivity. onResume, the form and the Facebook button each start a LoginTask,
 * which fetches the photo account list and user info in the background and updates UserMgr on
 * success. finishLogin then routes to the guest, welcome, document or photo screen, or rebuilds
 * the form when no user is logged in.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.IOUtils;

import uk.co.jasonfry.android.tools.util.NfcUtil;

public class LoginActivity extends BaseTaskActivity<LoginActivity> implements RotationAwareActivity<LoginActivity> {

	/**
	 * Request codes for registration and Facebook authorization, told apart in onActivityResult.
	 */
	private static final int REQUEST_REGISTER = 100;
	private static final int REQUEST_FB_AUTHORIZE = 101;

	private Button loginView;
	private ImageButton loginWithFacebookView;
	private EditText userNameView;
	private EditText passwordView;
	private Button registerView;
	private Button forgot_passwordView;
	private Button browselocal;

	/**
	 * Credentials of the current attempt: reloaded from preferences in onStart, replaced by the
	 * form handlers or the Facebook flow, and read by finishLogin to refill the fields or to
	 * detect the guest account.
	 */
	private Credentials myLoginCredentials;
	private UserMgr userMgr = UserMgr.getInstance();

	/**
	 * Ids for showDialog, built in onCreateDialog; DIALOG_FB_ERROR also needs a bundle carrying
	 * DIALOG_FB_ERROR_MESSAGE.
	 */
	private static final int DIALOG_INVALID = 1;
	private static final int DIALOG_USERNAME_EMPTY = 2;
	private static final int DIALOG_PASSWORD_EMPTY = 3;
	private static final int DIALOG_NO_NETWORK = 4;
	private static final int DIALOG_FB_AUTH_ERROR = 5;
	private static final int DIALOG_FB_ERROR = 6;
	private static final int DIALOG_FORGOT_PASSWORD = 7;


	/**
	 * Local URIs from the incoming intent, or null when there is nothing to upload; finishLogin
	 * hands them on as the DOCUMENTS_TO_COPY extra.
	 */
	private ArrayList<Uri> filesToCopy;

	private static final String DIALOG_FB_ERROR_MESSAGE = "DIALOG_FB_ERROR_MESSAGE";


	/**
	 * Static, so onCreate resets it to false before reading the "is_register" extra; onStart shows
	 * the form instead of the guest path when it is true.
	 */
	public static boolean isRegister;
	
	/**
	 * Takes the text after the last dot of the URI path and looks it up in MimeTypeMap, e.g.
	 * "/x/IMG_1.jpg" gives "jpg" and then "image/jpeg"; returns null for a null URI, a path
	 * without a usable dot, or an unknown extension.
	 */
	public static String getMimeType(Uri url) {
		String type = null;
		String exten = null;
		if (url != null) {
			int i = url.getPath().lastIndexOf('.');
		 
			// i > 0 rules out both "no dot" (-1) and a path whose only dot is its first character.
			if (i > 0) {
				exten = url.getPath().substring(i + 1);
			}
			if (exten != null) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				type = mime.getMimeTypeFromExtension(exten);
			}
		}
		return type;
	}


	/**
	 * First asks the provider for the display name and, if a cursor comes back, returns the first
	 * row's value; only if that query returns null does it read the DATA column and keep the part
	 * after the last slash, e.g. "/storage/x/report.pdf" gives "report.pdf". Any exception yields
	 * null, and the cursor is closed in finally.
	 */
	public static String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
			if (cursor != null) {
				// An empty cursor makes getString throw, which the catch below turns into null.
				cursor.moveToFirst();
				int nameIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
				if (nameIndex >= 0) {
					return cursor.getString(nameIndex);
				}
				return null;
			} else {
				// Reached only when the display-name query returned no cursor at all.
				cursor = resolver.query(uri, new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
				cursor.moveToFirst();

				int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				if (nameIndex >= 0) {
					String contentName = cursor.getString(nameIndex);
					if (contentName != null && contentName.length() > 0) {
						
						// A DATA value without any slash gives null, not the whole string.
						int lastIndexOfSlash = contentName.lastIndexOf("/");
						if (lastIndexOfSlash != -1)
						{
							return contentName.substring(lastIndexOfSlash+1, contentName.length());
						}
					}
				}
				return null;
			}
	    }catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Queries every column and returns the raw DATA value, a full path rather than a trimmed name,
	 * or null when that column is absent.
	 */
	public static String getContentName1(ContentResolver resolver, Uri uri) 
	{
		Cursor cursor = resolver.query(uri, null, null, null, null);
		cursor.moveToFirst();
		int nameIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
		if (nameIndex >= 0) 
		{
			return cursor.getString(nameIndex);
		}
		else 
			return null;
	}



	public Uri createFileUriFromContent(Uri contentUri) {
		if (contentUri == null)
			return null;

		String tempFileName = getContentName(getContentResolver(), contentUri);
		if (tempFileName != null) {
			// getName keeps only the last path segment, so a name like "a/b.txt" becomes "b.txt";
			// empty, "." and ".." are rejected so the copy stays inside the tmp folder.
			tempFileName = new File(tempFileName).getName();
			if (tempFileName.length() == 0 || tempFileName.equals(".") || tempFileName.equals("..")) {
				tempFileName = null;
			}
		}
		if (tempFileName == null) {
			// Fall back to a timestamp-based file name
			tempFileName = String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".tmp";
		}

		File sdCard = Environment.getExternalStorageDirectory();
		File tempFileLocation = new File(sdCard.getAbsolutePath() + "/Valtaren documents"
				+ "/tmp");
		File tempFile = new File(tempFileLocation, tempFileName);


		InputStream fileStream = null;
		OutputStream outStream = null;
		try {
			// The input is opened before any directory or file is created, so an unreadable URI
			// leaves nothing new on disk.
			fileStream  = getContentResolver().openInputStream(contentUri);

			tempFileLocation.mkdirs();
			// createNewFile does nothing if the file exists, and FileOutputStream then truncates
			// it, so a second item with the same name overwrites the earlier copy.
			tempFile.createNewFile();

			outStream  = new FileOutputStream(tempFile);

			IOUtils.copy(fileStream, outStream);

			// The finally block still closes both streams before this value is returned.
			return Uri.fromFile(tempFile);
		} catch (Exception ex) {
            ex.printStackTrace();
        } finally {
			IOUtils.closeQuietly(fileStream);
			IOUtils.closeQuietly(outStream);
		}
        // Reached only after an exception was caught above.
        return null;

	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		
		// The static field survives between instances, so it is cleared before the extras are read
		// further down.
		isRegister = false;

		// VIEW carries a single file in the intent's data URI.
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			Uri fileUploadUri = intent.getData();

			String contentScheme = fileUploadUri.getScheme();


			if (ContentResolver.SCHEME_CONTENT.equals(contentScheme)) {
				// Content URIs are copied to a local file first
				fileUploadUri = createFileUriFromContent(fileUploadUri);

				// The copy failed: the same intent is cleared of its component and re-offered to
				// other apps that can open it.
				if (fileUploadUri == null) {
					// Offer every other app that can open the file
					intent.setComponent(null);
					intent.setExtrasClassLoader(null);
					
					final List<Intent> targetedOpenIntents = new ArrayList<Intent>();
					
					final PackageManager packageManager = getPackageManager();
					// Activities in this app's own package are left out, so the chooser never
					// offers this app again.
					List<ResolveInfo> fileEditingActivities = packageManager.queryIntentActivities(intent, 0);
							
					for (ResolveInfo resolveInfo : fileEditingActivities) 
					{
						String packageName = resolveInfo.activityInfo.packageName;
						if (!packageName.equals(getApplicationContext().getPackageName())) {
							Intent targetedIntent = new Intent(intent);
							targetedIntent.setPackage(packageName);
							targetedOpenIntents.add(targetedIntent);
						}
					}
					if (targetedOpenIntents.size() > 0)  
					{
						// The first targeted intent becomes the chooser's main entry and the rest
						// go in EXTRA_INITIAL_INTENTS, e.g. three matching apps give one main
						// entry and two initial ones; with no match, nothing is shown.
						Intent chooserIntent = Intent.createChooser(targetedOpenIntents.remove(0), "Couldn't open, choose another application:");
						chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedOpenIntents.toArray(new Parcelable[] {}));
						startActivity(chooserIntent);
					}
					// finish() does not end onCreate; the code below still runs, and filesToCopy
					// stays unset because the URI is null.
					finish();
				}
				
			}
			
			
			// URIs with other schemes, such as file, are kept as they are.
			if (fileUploadUri != null) {
				filesToCopy = new ArrayList<Uri>();
				filesToCopy.add(fileUploadUri);
			}
			
		} 
		
		
		if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_SEND) || intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE))) 
		{
			
			ArrayList<Uri> fileUris = new ArrayList<Uri>();

			if (intent.getAction().equals(Intent.ACTION_SEND)) 
			{
				// SEND carries a single Uri in EXTRA_STREAM.
				Uri tmp = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);

				if (tmp != null) {
					fileUris.add(tmp);
				}
			} 
			else 
			{
				Object tmp = getIntent().getExtras().get(Intent.EXTRA_STREAM);
				// Make sure we don't cast <Parcelable> into <Uri> as it could be something else.
				if (tmp != null && tmp instanceof ArrayList &&
						((ArrayList) tmp).size() > 0) {

					for (Object obj : (ArrayList) tmp) {
						if (obj instanceof Uri)
							fileUris.add((Uri) obj);
					}
				}
			}

			// Each content URI is copied and failed copies are dropped, e.g. three shared items
			// with one failing copy leave two entries.
			filesToCopy = new ArrayList<Uri>();
			for (Uri tmp : fileUris) {
				if (ContentResolver.SCHEME_CONTENT.equals(tmp.getScheme())) {
					// Content URIs are copied to a local file first
					tmp = createFileUriFromContent(tmp);
				}
				if (tmp != null) {
					filesToCopy.add(tmp);
				}
			}


			// An empty list becomes null, so finishLogin treats "nothing shared" and "nothing
			// copied" the same way.
			if (filesToCopy.size() == 0) {
				filesToCopy = null;
			}
			
		}
		
		
		Bundle extras = intent.getExtras();
		
		// Created with the application context and not stored.
		new NfcUtil(getApplicationContext()); 
		if (extras != null) {
			isRegister = extras.getBoolean("is_register", false);
		}
		
		// Only the splash layout is set here; the form's view fields stay null until
		// setLoginScreen runs.
		setContentView(R.layout.valtaren_splash);
		CacheMgr.initialize(this);
		GlobalUtilities.initialize(getApplicationContext());

	}
	
	/**
	 * Swaps in the login layout, binds the views and wires every handler; it is called from
	 * onStart, finishLogin and errorDialogButtonClicked, and rebinds the views each time.
	 */
	private void setLoginScreen() {
		setContentView(R.layout.login_screen);
		
		userNameView = (EditText) findViewById(R.id.loginUserName);
		passwordView = (EditText) findViewById(R.id.loginPassword);
		loginView = (Button) findViewById(R.id.loginLogin);
		loginWithFacebookView = (ImageButton) findViewById(R.id.loginWithFacebook);
		forgot_passwordView = (Button)findViewById(R.id.forgot_password); 

		userNameView.setFocusableInTouchMode(true);
		passwordView.setFocusableInTouchMode(true);

		// Prefill uses myLoginCredentials, which onStart sets before any caller reaches here.
		if (UserMgr.getInstance().getPDaccount())
		{
			userNameView.setText(myLoginCredentials.getUserName());
			passwordView.setText(myLoginCredentials.getPassword());
		}


		// The Done key repeats the login button's checks and calls; for empty fields it returns
		// false, so the keyboard's default handling still runs.
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					myLoginCredentials = Credentials.makeUserCredentials(userNameView.getText()
							.toString(), passwordView.getText().toString());

					if ("".equals(myLoginCredentials.getUserName())) {
						userNameView.requestFocus();
						showDialog(DIALOG_USERNAME_EMPTY);
						return handled;
					}

					if ("".equals(myLoginCredentials.getPassword())) {
						passwordView.requestFocus();
						showDialog(DIALOG_PASSWORD_EMPTY);
						return handled;
					}

					// The current session is logged out before the new attempt; the task runs in
					// the background, so the flags below are set after it has been started.
					userMgr.logoutUser(LoginActivity.this);
					userMgr.setuserSwitch(true);
					new LoginTask(LoginActivity.this, myLoginCredentials).execute();
					userMgr.setPDaccount(true);
					userMgr.setjustloggedout(false);
					
					handled = true;
				}

				return handled;
			}

		});

		loginView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				myLoginCredentials = Credentials.makeUserCredentials(userNameView.getText()
						.toString(), passwordView.getText().toString());

				// Only exactly empty strings are rejected; whitespace-only input is sent to the
				// server.
				if ("".equals(myLoginCredentials.getUserName())) {
					userNameView.requestFocus();
					showDialog(DIALOG_USERNAME_EMPTY);
					return;
				}

				if ("".equals(myLoginCredentials.getPassword())) {
					passwordView.requestFocus();
					showDialog(DIALOG_PASSWORD_EMPTY);
					return;
				}
				
				userMgr.logoutUser(LoginActivity.this);
				userMgr.setuserSwitch(true);
				GlobalUtilities.AddAnalyticsEvent("Login activity");
				new LoginTask(LoginActivity.this, myLoginCredentials).execute();
				
				userMgr.setPDaccount(true);
				userMgr.setjustloggedout(false);
			}

		});
		
		forgot_passwordView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GlobalUtilities.AddAnalyticsEvent("Forgot Password activity");
				startActivity(new Intent(LoginActivity.this, PasswordRecoveryActivity.class));
				
			}
		});


		View help = findViewById(R.id.newuser_help_clickable);

		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalUtilities.AddAnalyticsEvent("Help activity");
				startActivity(new Intent(LoginActivity.this, HelpActivity.class));
			}
		});
		
		
		View loginregister = findViewById(R.id.newuser_loginregister_clickable);

		loginregister.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
				GlobalUtilities.AddAnalyticsEvent("Registration activity");
				startActivityForResult(intent, REQUEST_REGISTER);
			}
		});

		// If the current credentials are already valid Facebook ones, logs in at once; otherwise
		// it makes new Facebook credentials and starts authorization with the "email" permission,
		// whose result comes back through onActivityResult.
		loginWithFacebookView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (myLoginCredentials.isFacebook() && myLoginCredentials.isValid()) {
						
						// An existing session is dropped here only when the account flag is false.
						if (!userMgr.getPDaccount())
						{
							userMgr.logoutUser(LoginActivity.this);
						}
						
						
						GlobalUtilities.AddAnalyticsEvent("Login activity Facebook");
						
						new LoginTask(LoginActivity.this, myLoginCredentials).execute();
						userMgr.setPDaccount(true);
					}
				else {
					String[] permissions = new String[] {
						"email"	};

					Facebook.DialogListener fbListener = new Facebook.DialogListener() {

						@Override
						public void onFacebookError(FacebookError e) {
							// The message travels in a bundle because onCreateDialog builds
							// DIALOG_FB_ERROR from it.
							Bundle bundle = new Bundle();
							bundle.putString(DIALOG_FB_ERROR_MESSAGE, e.getMessage());

							showDialog(DIALOG_FB_ERROR, bundle);

							Credentials.logout(LoginActivity.this);
						}

						@Override
						public void onError(DialogError e) {
							// Pop up a dialog
							showDialog(DIALOG_FB_AUTH_ERROR);

							Credentials.logout(LoginActivity.this);
						}

						@Override
						public void onComplete(Bundle values) {
							if (!userMgr.getPDaccount())
							{
								userMgr.logoutUser(LoginActivity.this);
							}
							
							// The listener reads the field when it is called, so this uses the
							// Facebook credentials assigned below before authorize.
							new LoginTask(LoginActivity.this, myLoginCredentials).execute();
							userMgr.setPDaccount(true);

						}

						@Override
						public void onCancel() {
							Toast.makeText(LoginActivity.this, R.string.login_cancelled,
									Toast.LENGTH_SHORT).show();

							Credentials.logout(LoginActivity.this);
						}

					};
					// Assigned before authorize so that onActivityResult and onComplete both reach
					// this same Facebook object.
					myLoginCredentials = Credentials.makeFacebookCredentials();
					myLoginCredentials.getFacebook().authorize(LoginActivity.this, permissions,
							REQUEST_FB_AUTHORIZE, fbListener);
				}
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Called by LoginTask after a 200 or a 401 result, and branches on whether UserMgr now reports
	 * a logged-in user.
	 */
	private void finishLogin() {

		if (userMgr.isUserLoggedIn() ) {

				// The guest account goes to NewUserActivity; CLEAR_TASK with NEW_TASK removes this
				// activity from the task without calling finish.
				if (myLoginCredentials.getUserName().equals("guest.account@demo.example")){
				
				startActivity(new Intent(this, NewUserActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
					
				}
				else
				{
					String msg = getString(R.string.openingscreen_login, UserMgr.getInstance().getUserInfo().getEmail());
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
							
					if (this.filesToCopy != null && this.filesToCopy.size() > 0) {

						// Stays true only if every URI has a MIME type containing "image"; e.g.
						// [a.jpg, b.pdf] gives false, so the files go straight to the document
						// screen.
						boolean all_photos = true;

						for (Uri tmp : this.filesToCopy) {
							if (LoginActivity.getMimeType(tmp) != null) {
								if (!LoginActivity.getMimeType(tmp).contains("image"))
									all_photos = false;
							} else
								all_photos = false;
						}

						if (all_photos) {

							AlertDialog.Builder adb = new AlertDialog.Builder(this);

							CharSequence[] items = {getResources().getString(R.string.documents),
									getResources().getString(R.string.photos)};

							// Item 0 is preselected; choosing 0 sends the files to the document
							// screen and any other item to the photo screen, and either choice
							// finishes this activity.
							adb.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface d, int n) {

									if (n == 0) {       //document

										Intent intent = new Intent(LoginActivity.this, DocumentProvidersActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setAction(Intent.ACTION_VIEW);
										intent.putParcelableArrayListExtra("DOCUMENTS_TO_COPY", LoginActivity.this.filesToCopy);

										LoginActivity.this.startActivity(intent);

									} else {
										Intent intent = new Intent(LoginActivity.this, PhotoProvidersActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
										intent.setAction(Intent.ACTION_VIEW);
										intent.putParcelableArrayListExtra("DOCUMENTS_TO_COPY", LoginActivity.this.filesToCopy);
										LoginActivity.this.startActivity(intent);
									}

									finish();
								}
							});
							adb.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface d, int n) {

									finish();
								}
							});

							adb.setTitle(getResources().getString(R.string.where_to_upload));

							adb.show();

						} else {
							Intent intent = new Intent(LoginActivity.this, DocumentProvidersActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setAction(Intent.ACTION_VIEW);
							intent.putParcelableArrayListExtra("DOCUMENTS_TO_COPY", LoginActivity.this.filesToCopy);
							LoginActivity.this.startActivity(intent);

							finish();
						}

					}else {
						// With no pending files the user lands on the welcome screen.
						startActivity(new Intent(this, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
						finish();
					}
				}
			} 
		else {
			// No logged-in user: the form is rebuilt and refilled with the credentials just tried.
			setLoginScreen();
			userNameView.setText(myLoginCredentials.getUserName());
			passwordView.setText(myLoginCredentials.getPassword());
		}
	}

	/**
	 * Runs when an error dialog is dismissed, taking the user back to the form.
	 */
	@Override
	public void errorDialogButtonClicked() {
		setLoginScreen();
		userNameView.requestFocus();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (GlobalUtilities.isDebugBuild()) {
			Log.d("Valtaren", "LoginActivity.onActivityResult " + requestCode + " result=" + resultCode);
		}
		switch (requestCode) {
		case REQUEST_REGISTER:
			// After a successful registration the account flag picks the welcome screen or the
			// new-user screen.
			if (resultCode == RESULT_OK) {
				 
				if (userMgr.getPDaccount())
				{
					startActivity(new Intent(this, WelcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
				else{
					startActivity(new Intent(this, NewUserActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				}
					
				finish();

			}
			break;
		case REQUEST_FB_AUTHORIZE:
			try {
				// Hands the result to the Facebook SDK, which then calls fbListener; any exception
				// is only logged.
				myLoginCredentials.getFacebook().authorizeCallback(requestCode, resultCode, data);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			break;
		
		default:
			break;
		}
		
		// Called for every request code, after this class's handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// onStart runs each time the activity becomes visible, so this overwrites whatever the
		// form handlers put in the field.
		myLoginCredentials = Credentials.getCredentialsFromPrefs(this);
		userMgr.setjustloggedout(false);

		if (!myLoginCredentials.isValid()) {
			if(isRegister){
				setLoginScreen();
			}
			else{
				userMgr.setPDaccount(false);
				// The guest credentials go to UserMgr directly; no LoginTask is started on this
				// path.
				myLoginCredentials = Credentials.makeUserCredentials("guest.account@demo.example","GUEST_PASSWORD_PLACEHOLDER");
				UserMgr.getInstance().setCredentials(myLoginCredentials);
				Intent intent = new Intent(this, NewUserActivity.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
	            finish();
			}
		}
		
 	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// finish() does not return; the checks below still run.
		if(userMgr.getjustloggedout())
		{
			finish();
		}
			
		// A valid Facebook session always starts a login, while the stored-credential path below
		// starts one only when no task is attached.
		if(userMgr.isFacebookSessionValid(this) ) {
			
			new LoginTask(this, myLoginCredentials).execute();
		}		
		else if( !GlobalUtilities.isNetworkAvailable(this)){
			showDialog(DIALOG_NO_NETWORK);
		}
		else if( myLoginCredentials.isValid()){
			if (getCurrentTask() == null) {
				new LoginTask(this, myLoginCredentials).execute();
			}
		}

	}

	/**
	 * Managed dialogs: this runs the first time each id is shown, and an unknown id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId, Bundle bundle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog alert = null;

		String message;

		switch (dialogId) {

		case DIALOG_INVALID:
			builder.setMessage(R.string.login_invalid).setTitle(R.string.login_authentication_failed)
					.setCancelable(false);

			builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			alert = builder.create();
			break;
		case DIALOG_USERNAME_EMPTY:
			builder.setMessage(R.string.login_username_empty).setTitle(R.string.login_error)
					.setCancelable(false);

			builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					userNameView.requestFocus();
				}
			});

			alert = builder.create();
			break;
		case DIALOG_PASSWORD_EMPTY:
			builder.setMessage(R.string.login_password_empty).setTitle(R.string.login_error)
					.setCancelable(false);

			builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					passwordView.requestFocus();
				}
			});

			alert = builder.create();
			break;
		case DIALOG_NO_NETWORK:
			alert = GlobalUtilities.createNoNetworkDialog(this, new GlobalUtilities.RetryCallback() {
				
				@Override
				public void onRetryNetworkAvailable() {
					// Retry starts a fresh LoginTask with the credentials held at that moment.
					new LoginTask(LoginActivity.this, myLoginCredentials).execute();
					
				}
			});
			break;

		case DIALOG_FB_AUTH_ERROR:
			builder.setMessage(R.string.login_invalid).setTitle(R.string.login_authentication_failed);
			builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			alert = builder.create();
			break;
		case DIALOG_FB_ERROR:

			// Only onFacebookError supplies this bundle entry.
			String fbMessage = bundle.getString(DIALOG_FB_ERROR_MESSAGE);

			message = getString(R.string.login_fb_error, fbMessage);
			builder.setMessage(message).setTitle(R.string.login_error).setCancelable(false);
			builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			alert = builder.create();
			break;
		case DIALOG_FORGOT_PASSWORD:
			builder.setMessage(R.string.login_forgot_password_msg).setTitle(R.string.login_info).setCancelable(false);

			builder.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					passwordView.requestFocus();
				}
			});
			alert = builder.create();
			break;

		}

		return alert;
	}
	
	/**
	 * The combined status of both requests plus the two payloads that onPostExecute copies into
	 * UserMgr.
	 */
	static class LoginResult extends ValtaRenService.HttpResult {
		ValtaRenService.PhotoAccountListResult photoAccountListResult;
		UserInfo userInfo;
	}

	/**
	 * Runs the login requests for an attached LoginActivity; attach in the constructor and detach
	 * at the end of onPostExecute bracket the activity link.
	 */
	static class LoginTask extends
			RotationAwareAsyncTask<LoginActivity, Void, Void, LoginResult> {

		Credentials myCredentials;

		LoginTask(LoginActivity a, Credentials cr) {
			myCredentials = cr;
			attach(a);
		}

		@Override
		public String getProgressMessage() {
			String progressString;

			// The progress text depends on the account flag in UserMgr.
			if(UserMgr.getInstance().getPDaccount())
				progressString = getActivity().getString(R.string.login_logging_in);
			else 
				progressString = getActivity().getString(R.string.login_msg_localbrowse);

			return progressString;
		}

		@Override
		protected LoginResult doInBackground(Void... args) {
			LoginResult result = new LoginResult();
			result.photoAccountListResult = ValtaRenService.getPhotoAccountList(myCredentials);
			result.setHttpStatus(result.photoAccountListResult.getHttpStatus());

			if(result.photoAccountListResult.getHttpStatus() == 200 ) {

				result.userInfo = ValtaRenService.getUserInfoFromServer();

				// ERROR_SERVER_FAIL is not 200, so onPostExecute takes the error branch even though
				// the first request succeeded.
				if (result.userInfo == null) {
					// Make sure an error dialog is shown.
					result.setHttpStatus(ValtaRenService.HttpResult.ERROR_SERVER_FAIL);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(LoginResult result) {
			hideProgress();

			if (getActivity() != null && result != null) {

				if (result.getHttpStatus() == 401) {
					UserMgr.getInstance().logoutUser(getActivity());
					showErrorDialog(result.getHttpStatus());

					getActivity().finishLogin();
				} else if(result.getHttpStatus() != 200) {
					showErrorDialog(result.getHttpStatus());
				} else {

					// Credentials are saved only on success, and onStart reads them back from
					// preferences the next time.
					myCredentials.store(getActivity());

					UserMgr.getInstance().setCredentials(myCredentials);
					UserMgr.getInstance().setUserInfo(result.userInfo);
					ValtaRenService.setPhotoAccountList(result.photoAccountListResult
							.getAccounts()); 

					getActivity().finishLogin();
				}
			} else {
				// A missing activity or result is reported as ERROR_UNKNOWN.
				showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
			}

			// Detach runs after every outcome, releasing the activity link.
			detach();
		}
	}
		
}
