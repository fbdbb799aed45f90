/*
 * Password recovery screen. The email typed into the field is checked against a local pattern, and
 * only a match is sent to ValtaRenService in the background by RecoveryTask, while a mismatch
 * shows an invalid-email dialog. The task's result becomes a dialog, and only a successful send
 * closes the screen, once its OK button is pressed.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

public class PasswordRecoveryActivity extends BaseTaskActivity<PasswordRecoveryActivity> implements RotationAwareActivity<PasswordRecoveryActivity> {
	private EditText emailText;

    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
    		"[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(" +
    		"\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
    		);

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_recovery);
		
		emailText = (EditText) this.findViewById(R.id.restore_emailTextField);
		emailText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				// Pressing Done on the keyboard acts like the recovery button and consumes the
				// event; other actions fall through.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					recoveryPasswordClick(v);
					ret = true;
				}
				
				return ret;
			}});

	}
	
	public void recoveryPasswordClick(View v){
		if(validateEmail(emailText.getText().toString())) {
			new RecoveryTask(this, emailText.getText().toString()).execute();
		} else {
			new AlertDialog.Builder(PasswordRecoveryActivity.this)
			.setTitle(R.string.restore_password)
			.setMessage(R.string.registration_dialog_email_invalid)
			.setPositiveButton(R.string.registration_dialog_ok, null)
			.show();
		}

	}

	public boolean validateEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
	
	
	/**
	 * Static, so it holds no implicit reference to the activity; it reaches the screen through
	 * attach and getActivity instead.
	 */
	static class RecoveryTask extends RotationAwareAsyncTask<PasswordRecoveryActivity, Void, Void, ValtaRenService.RecoveryPasswordResult>{
		String email;
		
		RecoveryTask(PasswordRecoveryActivity activity, String mail){
			super();
			email = mail;
			attach(activity);
		}
		
		@Override
		protected ValtaRenService.RecoveryPasswordResult doInBackground(Void... args) {
			return ValtaRenService.recoveryPassword(email);
		}
		
		
		@Override
		protected void onPostExecute(ValtaRenService.RecoveryPasswordResult result) {
			// Status 200 messages from the server are mapped to string resources, and other
			// statuses get a message from getMessageForStatus. Only NEW_PASSWORD_WAS_SENT keeps
			// the task attached, so the OK button can still reach the activity to finish it before
			// detaching.
			boolean detach = true;
			hideProgress();
			
			DialogInterface.OnClickListener okBtn = null;
			
			String resultmessage;
			if(result.getHttpStatus() == 200) {
				resultmessage = result.message;
				if(resultmessage.equals("CANNOT_FIND_USER_WITH_EMAI")){
					resultmessage = getActivity().getString(R.string.cannot_find_user_with_email);
				}
				
				if(resultmessage.equals("NEW_PASSWORD_WAS_SENT")) {
					resultmessage = getActivity().getString(R.string.new_password_was_sent);
					detach = false;
					okBtn = new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
							detach();
						}
					};
				}
			} else{
				resultmessage = ValtaRenService.RecoveryPasswordResult.getMessageForStatus(getActivity(), result.getHttpStatus());
			}
			new AlertDialog.Builder(getActivity()).setTitle(R.string.restore_password)
			.setMessage(resultmessage)
			.setPositiveButton(R.string.registration_dialog_ok, okBtn).show();
			
			if(detach)
				detach();
		}
	}

}
