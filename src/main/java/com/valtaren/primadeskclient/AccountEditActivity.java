/*
 * Lets a logged-in user change their name, email, password and hint question/answer, then saves
 * the change to ValtaRenService and signs in again. The save button, or Enter on the hint answer
 * field, calls clickEdit, which runs validate and then starts EditTask. EditTask's constructor
 * copies the field text on the UI thread; doInBackground sends the edit, logs in and refreshes the
 * user info; onPostExecute either shows an error or calls finishEdit, which stores the credentials
 * and refills the fields. The UserMgr singleton holds the credentials and user info that both the
 * activity and the task read and replace. Error messages go through showDialog ids that
 * onCreateDialog turns into alerts.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

/**
 * The activity passes itself as the type argument, and EditTask names AccountEditActivity as its
 * activity type, which lets onPostExecute call finishEdit on getActivity() without a cast.
 */
public class AccountEditActivity extends BaseTaskActivity<AccountEditActivity> {
    /**
     * Holds everything one edit attempt produced. Its own HTTP status is copied from the edit
     * call, and myLoginResult and myCredentials stay null unless the edit returned 200 with no
     * registration error.
     */
    static class EditAndLoginResult extends ValtaRenService.HttpResult {
        ValtaRenService.RegisterUserResult myRegisterUserResult;
        ValtaRenService.PhotoAccountListResult myLoginResult;
        Credentials myCredentials;
    }

    /**
     * Runs one edit-and-login round off the UI thread. All input is copied from the views in the
     * constructor, so doInBackground never touches widgets.
     */
    static class EditTask extends RotationAwareAsyncTask<AccountEditActivity, Void, Void, EditAndLoginResult> {

        String myFirstName;
        String myLastName;
        String myEmail;
        String myPassword;
        String myHintQuestion1;
        String myHintAnswer1;
        String myTimeZone;
        /**
         * Comes from the stored credentials, not the old-password field; validate has already
         * checked that the two are equal before the task is created.
         */
        String oldPassword;
        /**
         * Set to false when the new-password field is empty, so that the login after the edit uses
         * oldPassword instead of myPassword.
         */
        boolean passwordChange = true;
        EditAndLoginResult  myRegisterUserResult;

        EditTask(AccountEditActivity _activity) {
            super();
            // The activity is attached before its fields are read, so getActivity works in the
            // later callbacks.
            attach(_activity);
            myFirstName = _activity.firstName.getText().toString();
            myLastName = _activity.lastName.getText().toString();
            myEmail = _activity.email.getText().toString();
            myPassword = _activity.password.getText().toString();
            myHintQuestion1 = _activity.hintQuestion1.getText().toString();
            myHintAnswer1 = _activity.hintAnswer1.getText().toString();
            oldPassword = UserMgr.getInstance().getCredentials().getPassword();

            myTimeZone = "";

            GregorianCalendar now = new GregorianCalendar();
            // ZONE_OFFSET is the raw offset in milliseconds without daylight saving, and the
            // integer division truncates toward zero. For example, +5:30 (19,800,000 ms) gives 5,
            // and -3:30 gives -3.
            int timeZoneOffset = now.get(Calendar.ZONE_OFFSET) / (60*60*1000);

            // An offset of 0 yields "GMT" with no parentheses. -5 yields "(GMT-5)", because %d
            // prints the minus sign itself, and 9 yields "(GMT+9)".
            if ( timeZoneOffset == 0)  myTimeZone = "GMT";
            else if (timeZoneOffset < 0 ) myTimeZone = String.format("(GMT%d)", timeZoneOffset);
            else if (timeZoneOffset > 0  ) myTimeZone = String.format("(GMT+%d)", timeZoneOffset);

            // An empty field keeps the current password / hint answer
            if(myPassword.equals("")){
                passwordChange = false;
                // With no user info loaded, the stored password is sent, so the server receives
                // the current password again.
                myPassword = (_activity.userInfo != null) ? _activity.userInfo.getPasswordNotChange() : oldPassword;
            }

            if(myHintAnswer1.equals("")){
                // This path needs userInfo to be non-null. validate only lets an empty answer
                // through when userInfo exists and the hint question is unchanged.
                myHintAnswer1 = _activity.userInfo.getHintQuestionAnswerNotChange();
            }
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
        protected EditAndLoginResult doInBackground(Void... params) {
            EditAndLoginResult returnValue;

            //First register:
           returnValue = new EditAndLoginResult();
            // This is a blocking network call, and it is the reason the work runs in
            // doInBackground.
            returnValue.myRegisterUserResult = ValtaRenService.editUser(myFirstName, myLastName, myEmail, myPassword, myHintQuestion1, myHintAnswer1, "", "", myTimeZone);
            // The status is copied so that onPostExecute can test a single status on the combined
            // result.
            returnValue.setHttpStatus(returnValue.myRegisterUserResult.getHttpStatus());

            // The re-login and the user-info refresh happen only after a fully accepted edit. A
            // registration error skips them even when the status is 200.
            if ((returnValue.getHttpStatus() == 200) && (returnValue.myRegisterUserResult.getRegistrationError() == null)) {
                //Then login: With OldPassword or NewPassword(if it changed)
                if(passwordChange) returnValue.myCredentials = Credentials.makeUserCredentials(myEmail, myPassword);
                else returnValue.myCredentials = Credentials.makeUserCredentials(myEmail, oldPassword);

                // The status of this login result decides the branch finishEdit takes.
                returnValue.myLoginResult = ValtaRenService.getPhotoAccountList(returnValue.myCredentials);

                //Update UserInfo
                UserInfo tempUserInfo = ValtaRenService.getUserInfoFromServer();
                // A null reply leaves the previous user info in UserMgr, and finishEdit reads back
                // whichever one is there.
                if (tempUserInfo != null) UserMgr.getInstance().setUserInfo(tempUserInfo);
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(EditAndLoginResult result) {
            hideProgress();

            // A null result, or an activity that has gone away during the call, gets the generic
            // unknown-error dialog.
            if ((result == null) || (getActivity() == null)) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            } else if ((result.getHttpStatus() != 200) && (result.myRegisterUserResult.getRegistrationError() == null)) {
                showErrorDialog(result.getHttpStatus());
            } else if (!getActivity().isFinishing()) {
                getActivity().finishEdit(result);
            }
            // Every branch ends by releasing the activity reference.
            detach();
        }
    }


    /**
     * These ids are passed to showDialog and mapped to messages in onCreateDialog. Only
     * DIALOG_REGISTRATION_FAILED also needs a bundle.
     */
    private static final int DIALOG_FIRST_NAME_EMPTY = 0;
    private static final int DIALOG_LAST_NAME_EMPTY = 1;
    private static final int DIALOG_EMAIL_EMPTY = 2;
    private static final int DIALOG_PASSWORD_EMPTY = 3;
    private static final int DIALOG_CONFIRM_PASSWORD_EMPTY = 4;
    private static final int DIALOG_PASSWORD_MISMATCH = 5;
    private static final int DIALOG_HINT_QUESTION_1_EMPTY = 6;
    private static final int DIALOG_HINT_ANSWER_1_EMPTY = 7;
    private static final int DIALOG_WRONG_OLD_PASSWORD = 8;
    private static final int DIALOG_EMAIL_INVALID = 10;
    private static final int DIALOG_REGISTRATION_FAILED = 11;
    /**
     * This request code is matched in onActivityResult when the hint question picker returns.
     */
    private static final int REQUEST_HINT = 100;
    private static final Pattern EMAIL_ADDRESS_PATTERN =
            Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                            "\\@" +
                            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                            "(" + "\\." +
                            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                            ")+"
            );

    /**
     * This is the bundle key that carries the server's registration error into onCreateDialog.
     */
    private static final String DIALOG_REGISTRATION_FAILED_REASON = "failedReason";
    private Button saveButton;
    private Button logoutButton;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText oldPassword;
    private EditText password;
    private EditText confirmPassword;
    private Button hintQuestion1;
    private EditText hintAnswer1;
    private TextView versionText;
    /**
     * Read once when the activity is constructed and replaced in finishEdit after a successful
     * save. It may be null, in which case the fields stay as laid out.
     */
    UserInfo userInfo = UserMgr.getInstance().getUserInfo();
    /**
     * validate refuses to save while this is false. It is set from the button text in
     * setUserInfoFields and by a returned pick in onActivityResult.
     */
    private boolean hintQuestion1Set = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_info_edit_screen);
        saveButton = (Button) findViewById(R.id.save_button);
        logoutButton = (Button) findViewById(R.id.logout_button);
        firstName = (EditText) findViewById(R.id.registration_first_name);
        lastName = (EditText) findViewById(R.id.registration_last_name);
        email = (EditText) findViewById(R.id.registration_email);
        oldPassword = (EditText) findViewById(R.id.registration_old_password);
        password = (EditText) findViewById(R.id.registration_password);
        confirmPassword = (EditText) findViewById(R.id.registration_password_confirm);
        hintQuestion1 = (Button) findViewById(R.id.registration_hint_question_1);
        hintAnswer1 = (EditText) findViewById(R.id.registration_hint_answer_1);
        versionText = (TextView) (findViewById(R.id.version_text));
        try {
            // The app's version name is shown; a lookup failure is only logged and leaves the text
            // unchanged.
            versionText.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickEdit();
            }
        });
        // The test button is hidden and disabled, so its listener is not reachable from the
        // screen.
        Button testButton = (Button) findViewById(R.id.test_button);
        testButton.setVisibility(View.GONE);
        testButton.setEnabled(false);
        testButton.setClickable(false);

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ProvidersAccountsEditActivity.class);
                startActivity(i);
            }
        });



        logoutButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final String yesMsg = getActivity().getString(R.string.logout_message);

                // Logging out needs a confirmation; Cancel does nothing and leaves the user on
                // this screen.
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.app_name))
                        .setMessage(yesMsg)
                        .setPositiveButton(R.string.http_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        UserMgr.getInstance().logoutUser(AccountEditActivity.this);

                                        Intent returnIntent = new Intent(getActivity(), LoginActivity.class);
                                        // CLEAR_TASK together with NEW_TASK removes the existing
                                        // back stack, so Back from the login screen cannot return
                                        // to this logged-out screen.
                                        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(returnIntent);
                                        getActivity().finish();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }
                        )
                        .create();
                dialog.show();

            }
        });


        hintQuestion1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Index 0 means hint question 1. HintQuestionActivity gets it as an extra and
                // hands it back, so onActivityResult knows which button to update.
                touchHintQuestion(0);
            }
        });
        hintAnswer1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter submits only when the quick check passes and no task is
                            // running. Otherwise handled stays false and the key goes on to the
                            // default handling.
                            if (allFieldsFilled() && (getCurrentTask() == null)) {
                                clickEdit();
                                handled = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                return handled;
            }
        });

        // This runs after every view is bound, because setUserInfoFields writes into them.
        setUserInfoFields();
    }

    /**
     * Only the profile fields and the hint question are refilled; the password and answer fields
     * are never prefilled. hintQuestion1Set follows whether the button ended up with text, and a
     * null userInfo leaves both the views and the flag untouched.
     */
    public void setUserInfoFields(){
        if(userInfo != null){
            firstName.setText(userInfo.getFirstName());
            lastName.setText(userInfo.getLastName());
            email.setText(userInfo.getEmail());
            hintQuestion1.setText(userInfo.getHintQuestion());

            //check if question1 is set(not empty)
            if(hintQuestion1.getText().length() > 0){ hintQuestion1Set = true;}
            else{hintQuestion1Set = false;}

        }
    }

    private void touchHintQuestion(int hintQuestionField) {
        Intent i = new Intent(getApplicationContext(), HintQuestionActivity.class);
        i.putExtra("hintQuestionField", hintQuestionField);
        // The picked question comes back through onActivityResult under REQUEST_HINT.
        startActivityForResult(i, REQUEST_HINT);
    }

    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case (REQUEST_HINT) :
                // Only a RESULT_OK pick applies. A cancelled picker leaves the previous question
                // and flag in place.
                if (resultCode == Activity.RESULT_OK) {
                    String hintQuestion = data.getStringExtra("hintQuestion");
                    int hintQuestionField = data.getIntExtra("hintQuestionField", 0);
                    switch(hintQuestionField) {
                        case 0:
                            hintQuestion1.setText(hintQuestion);
                            hintQuestion1Set = true;
                            break;
                    }
                }
                break;
        }
        // Other request codes, and this one after handling, still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isValidEmail(String email) {
            return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * This is a lighter check used only for the Enter key. It ignores the new password, the
     * confirmation and the answer, so clickEdit still runs the full validate.
     */
    private boolean allFieldsFilled() {return (firstName.getText().length() > 0) &&
            (lastName.getText().length() > 0) &&
            (email.getText().length() > 0) &&
            (oldPassword.getText().length() > 0) &&
            (hintQuestion1Set);
}

    /**
     * Checks run in a fixed order: first name, last name, old password present, old password equal
     * to the stored one, new password equal to its confirmation, email present, hint question set,
     * answer present when the question changed, then email format. The first failure shows one
     * dialog and moves focus; true is returned only when every check passes. With alertOnError
     * false, a failure just returns false. Leaving both password fields empty passes, and EditTask
     * then keeps the current password.
     */
    private boolean validate(boolean alertOnError) {

        String firstNameString = firstName.getText().toString();
        String lastNameString = lastName.getText().toString();
        String emailString = email.getText().toString();
        String passwordString = password.getText().toString();
        String oldPasswordString = oldPassword.getText().toString();
        String confirmPasswordString = confirmPassword.getText().toString();
        String hintQuestion1String = hintQuestion1.getText().toString();
        String hintAnswer1String = hintAnswer1.getText().toString();

        if ("".equals(firstNameString)) {
            if (alertOnError) {
                showDialog(DIALOG_FIRST_NAME_EMPTY);
                firstName.requestFocus();
            }
        } else if ("".equals(lastNameString)) {
            if (alertOnError) {
                showDialog(DIALOG_LAST_NAME_EMPTY);
                lastName.requestFocus();
            }

        } else if ("".equals(oldPasswordString)) {
            if (alertOnError) {
                showDialog(DIALOG_PASSWORD_EMPTY);
                oldPassword.requestFocus();
            }
        }  else {

            // A null stored password is reported the same way as a wrong old password, in the else
            // branch below.
            String curPassword = UserMgr.getInstance().getCredentials().getPassword();

            if (curPassword != null) {

                if (!curPassword.equals(oldPasswordString)) {
                    if (alertOnError) {
                        showDialog(DIALOG_WRONG_OLD_PASSWORD);
                        oldPassword.requestFocus();
                    }
                }else {

                    // When the two differ, an empty side is reported first. For example, password
                    // "abc" with confirmation "" shows DIALOG_CONFIRM_PASSWORD_EMPTY, and "abc"
                    // with "abd" shows DIALOG_PASSWORD_MISMATCH.
                    if (!passwordString.equals(confirmPasswordString)) {
                        if (alertOnError) {
                            if ("".equals(passwordString)) {
                                if (alertOnError) {
                                    showDialog(DIALOG_PASSWORD_EMPTY);
                                    password.requestFocus();
                                }
                            } else if ("".equals(confirmPasswordString)) {
                                if (alertOnError) {
                                    showDialog(DIALOG_CONFIRM_PASSWORD_EMPTY);
                                    confirmPassword.requestFocus();
                                }
                            } else {
                                showDialog(DIALOG_PASSWORD_MISMATCH);
                                confirmPassword.requestFocus();
                            }
                        }
                    } else {
                        if ("".equals(emailString)) {
                            if (alertOnError) {
                                showDialog(DIALOG_EMAIL_EMPTY);
                                email.requestFocus();
                            }
                        } else {

                            if (!hintQuestion1Set) {
                                if (alertOnError) {
                                    showDialog(DIALOG_HINT_QUESTION_1_EMPTY);
                                    hintAnswer1.requestFocus();
                                }
                            } else if ((userInfo == null) || !hintQuestion1String.equals(userInfo.getHintQuestion())) {
                                // a changed hint question needs a new answer
                                if ("".equals(hintAnswer1String)) {
                                    if (alertOnError) {
                                        showDialog(DIALOG_HINT_ANSWER_1_EMPTY);
                                        hintAnswer1.requestFocus();
                                    }
                                } else {
                                    if (!isValidEmail(emailString)) {
                                        if (alertOnError) {
                                            showDialog(DIALOG_EMAIL_INVALID);
                                            email.requestFocus();
                                        }
                                    } else {
                                        return true;
                                    }
                                }
                            } else {
                                // An unchanged question accepts an empty answer, because EditTask
                                // then sends the stored answer.
                                if (!isValidEmail(emailString)) {
                                    if (alertOnError) {
                                        showDialog(DIALOG_EMAIL_INVALID);
                                        email.requestFocus();
                                    }
                                } else {
                                    return true;
                                }
                            }
                        }

                    }
                }
            }else{
                if (alertOnError) {
                    showDialog(DIALOG_WRONG_OLD_PASSWORD);
                    oldPassword.requestFocus();
                }
            }

        }

        return false;
    }

    /**
     * Called only from onPostExecute, either when the edit returned 200 with no registration error
     * (so the login ran and myLoginResult is set) or when a registration error is present, which
     * this method checks first. A successful login stores the credentials, reloads the fields and
     * shows a toast; a failed login still stores them and shows the login's HTTP error.
     */
    void finishEdit(EditAndLoginResult _result) {

                String registrationError = _result.myRegisterUserResult.getRegistrationError();
                if (registrationError != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString(DIALOG_REGISTRATION_FAILED_REASON, registrationError);
                    // onCreateDialog reads the reason from this bundle. Its OK button calls
                    // removeDialog, so the next failure builds a new dialog with the new reason
                    // instead of reusing the cached one.
                    showDialog(DIALOG_REGISTRATION_FAILED, bundle);
                }else if (_result.myLoginResult.getHttpStatus() == 200) {
                    if (_result.myCredentials != null) {
                        // The fields are refilled from the user info that doInBackground may have
                        // replaced.
                        UserMgr.getInstance().setCredentials(_result.myCredentials);
                        _result.myCredentials.store(this);
                        // userInfo is re-read because doInBackground may have put fresh user info
                        // into UserMgr.
                        userInfo = UserMgr.getInstance().getUserInfo();
                        setUserInfoFields();

                        Toast toast = Toast.makeText(getActivity(), getString(
                                R.string.edit_dialog_edit_success), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    // The edit is saved on the server, so its credentials are kept for the next
                    // login, and the failed login is reported.
                    UserMgr.getInstance().setCredentials(_result.myCredentials);
                    // These credentials are non-null here, because any result that reaches this
                    // branch went through the login step in doInBackground, which sets them.
                    _result.myCredentials.store(this);
                    RotationAwareAsyncTask.showErrorDialog(this, _result.myLoginResult.getHttpStatus());
                }
    }

    private void clickEdit() {
        // validate runs first so that its dialogs appear even while a task is running. The task
        // check then stops a second save from starting until the current one has finished.
        if (validate(true) && (getCurrentTask() == null)) {
            (new EditTask(this)).execute();
        }
    }

    /**
     * Each id becomes a non-cancelable alert whose OK button calls removeDialog(id), so every
     * showDialog builds the dialog again. DIALOG_REGISTRATION_FAILED uses the bundle and returns
     * early, and ids not listed here go to the base class.
     */
    protected Dialog onCreateDialog(final int id, Bundle bundle) {
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int messageId = 0;


        switch (id) {
            case DIALOG_FIRST_NAME_EMPTY:
                messageId = R.string.registration_dialog_first_name_empty;
                break;
            case DIALOG_LAST_NAME_EMPTY:
                messageId = R.string.registration_dialog_last_name_empty;
                break;
            case DIALOG_EMAIL_EMPTY:
                messageId = R.string.registration_dialog_email_empty;
                break;
            case DIALOG_PASSWORD_EMPTY:
                messageId = R.string.registration_dialog_password_empty;
                break;
            case DIALOG_CONFIRM_PASSWORD_EMPTY:
                messageId = R.string.registration_dialog_confirm_password_empty;
                break;
            case DIALOG_PASSWORD_MISMATCH:
                messageId = R.string.registration_dialog_password_mismatch;
                break;
            case DIALOG_HINT_QUESTION_1_EMPTY:
                messageId = R.string.registration_dialog_hint_question_1_empty;
                break;
            case DIALOG_HINT_ANSWER_1_EMPTY:
                messageId = R.string.registration_dialog_hint_answer_1_empty;
                break;
            case DIALOG_WRONG_OLD_PASSWORD:
                messageId = R.string.edit_dialog_wrong_password;
                break;
            case DIALOG_EMAIL_INVALID:
                messageId = R.string.registration_dialog_email_invalid;
                break;

            case DIALOG_REGISTRATION_FAILED:
                String msg;
                String reason = bundle.getString(DIALOG_REGISTRATION_FAILED_REASON);
                // A null or empty reason falls back to the generic edit-failed text; otherwise the
                // reason is formatted into registration_result.
                if ((reason != null) && (reason.length() > 0)) {
                    msg = getString(R.string.registration_result, reason);
                } else {
                    msg = getString(R.string.edit_dialog_edit_failed);
                }
                builder.setMessage(msg) // String
                        .setTitle(R.string.edit_dialog_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.registration_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(id);
                            }
                        });
                dialog = builder.create();
                return dialog;

        }
        // A messageId of 0 means the id matched no case above.
        if (messageId != 0) {
            builder.setMessage(messageId).setTitle(R.string.edit_dialog_title).setCancelable(false)
                    .setPositiveButton(R.string.registration_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    removeDialog(id);
                                }
                            });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
}
