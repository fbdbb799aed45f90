/*
 * Collects a new account's name, email, password and one hint question and answer, validates them,
 * and then registers and logs in the user in a background task. clickRegister runs validate(true),
 * which shows a dialog for the first failing check, and starts RegisterTask only when no task is
 * current. RegisterTask reads the field values on the UI thread and logs out any current user. It
 * then registers in the background, builds credentials and fetches the account list as a login.
 * Its onPostExecute hands the combined result to finishRegistration, which shows a failure dialog
 * or stores the credentials and finishes with RESULT_OK.
 */
package com.valtaren.primadeskclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class RegistrationActivity extends BaseTaskActivity<RegistrationActivity> {

    private Button registerButton;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText confirmPassword;
    private Button hintQuestion1;
    private EditText hintAnswer1;
    /**
     * Set only when HintQuestionActivity returns a question; validation and allFieldsFilled test
     * this flag rather than the button text.
     */
    private boolean hintQuestion1Set = false;

    /**
     * Ids passed to showDialog and matched in onCreateDialog, so each must be distinct; all but
     * DIALOG_REGISTRATION_FAILED map to a fixed message.
     */
    private static final int DIALOG_FIRST_NAME_EMPTY = 0;
    private static final int DIALOG_LAST_NAME_EMPTY = 1;
    private static final int DIALOG_EMAIL_EMPTY = 2;
    private static final int DIALOG_PASSWORD_EMPTY = 3;
    private static final int DIALOG_CONFIRM_PASSWORD_EMPTY = 4;
    private static final int DIALOG_PASSWORD_MISMATCH = 5;
    private static final int DIALOG_HINT_QUESTION_1_EMPTY = 6;
    private static final int DIALOG_HINT_ANSWER_1_EMPTY = 7;
    private static final int DIALOG_EMAIL_INVALID = 10;
    private static final int DIALOG_REGISTRATION_FAILED = 11;

    /**
     * Bundle key that carries the server's registration error text into the failure dialog.
     */
    private static final String DIALOG_REGISTRATION_FAILED_REASON = "failedReason";

    /**
     * Request code that marks a result in onActivityResult as coming from HintQuestionActivity.
     */
    private static final int REQUEST_HINT = 100;

    /**
     * Used with matches(), so the whole string must fit. It needs 1 to 256 letters, digits or + .
     * _ % -, then '@' and a label of 1 to 65 characters starting with a letter or digit. One or
     * more dot-led labels of 1 to 26 characters follow, so a domain without a dot fails.
     */
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(

            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_screen);
        registerButton  = (Button)findViewById(R.id.registration_button);
        firstName = (EditText)findViewById(R.id.registration_first_name);
        lastName = (EditText)findViewById(R.id.registration_last_name);
        email = (EditText)findViewById(R.id.registration_email);
        password = (EditText)findViewById(R.id.registration_password);
        confirmPassword = (EditText)findViewById(R.id.registration_password_confirm);
        hintQuestion1 = (Button)findViewById(R.id.registration_hint_question_1);
        hintAnswer1  = (EditText)findViewById(R.id.registration_hint_answer_1);
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickRegister();
            }
        });
        hintQuestion1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                touchHintQuestion(0);
            }
        });

        // pressing enter on the last field registers once all fields are filled
        hintAnswer1.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean retValue = false;
                // Only the key-down of Enter is considered, and it is consumed only when
                // registration actually starts; otherwise false lets the EditText handle the key
                // as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // allFieldsFilled only checks for non-empty fields; clickRegister still
                        // runs the full validation, so a password mismatch or bad email still
                        // shows its dialog.
                        if (allFieldsFilled() && getCurrentTask() == null)
                        {
                            clickRegister();
                            retValue = true;
                        }
                    }
                }
                return retValue;
            }
        });
    }

    /**
     * The field index goes to HintQuestionActivity; onActivityResult reads it back to know which
     * question button to fill.
     */
    private void touchHintQuestion (int hintQuestionField) {
        Intent intent = new Intent(getApplicationContext(), HintQuestionActivity.class);
        intent.putExtra("hintQuestionField", hintQuestionField);
        startActivityForResult(intent, REQUEST_HINT);
    }

    /**
     * Only a RESULT_OK reply to REQUEST_HINT is used, and field index 0, also the default when the
     * extra is missing, is the only one filled. The base class is called for every result.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_HINT:
                if (resultCode == RESULT_OK) {
                    String hintQuestion = data.getStringExtra("hintQuestion");
                    int hintQuestionField = data.getIntExtra("hintQuestionField", 0);
                    switch (hintQuestionField) {
                        case 0:
                            hintQuestion1.setText(hintQuestion);
                            hintQuestion1Set = true;
                            break;
                    }
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isValidEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    /**
     * A lighter check than validate: every field must be non-empty and a hint question chosen,
     * with no password match or email format test and no dialogs.
     */
    private boolean allFieldsFilled() {
        return firstName.length() > 0 && lastName.length() > 0 && email.length() > 0 && password.length() > 0 && confirmPassword.length() > 0 && hintQuestion1Set && hintAnswer1.length() > 0;
    }

    /**
     * Stops at the first failing check, so at most one dialog appears per attempt; with
     * showDialogs false it only returns the verdict. The email format is tested last, so an empty
     * email gets the empty-field message rather than the invalid one.
     */
    private boolean validate(boolean showDialogs) {

        boolean retValue = false;


        String firstNameString = firstName.getText().toString();
        String lastNameString = lastName.getText().toString();
        String emailString = email.getText().toString();
        String passwordString = password.getText().toString();
        String confirmPasswordString = confirmPassword.getText().toString();
        String hintAnswer1String = hintAnswer1.getText().toString();

        if ("".equals(firstNameString)) {
            if (showDialogs) {
                showDialog(DIALOG_FIRST_NAME_EMPTY);
                firstName.requestFocus();
            }
        } else if ("".equals(lastNameString)) {
            if (showDialogs) {
                showDialog(DIALOG_LAST_NAME_EMPTY);
                lastName.requestFocus();
            }
        } else if ("".equals(passwordString)) {
            if (showDialogs) {
                showDialog(DIALOG_PASSWORD_EMPTY);
                password.requestFocus();
            }
        } else if ("".equals(confirmPasswordString)) {
            if (showDialogs) {
                showDialog(DIALOG_CONFIRM_PASSWORD_EMPTY);
                confirmPassword.requestFocus();
            }
        } else if (!passwordString.equals(confirmPasswordString)) {
            if (showDialogs) {
                showDialog(DIALOG_PASSWORD_MISMATCH);
                confirmPassword.requestFocus();
            }
        } else if ("".equals(emailString)) {
            if (showDialogs) {
                showDialog(DIALOG_EMAIL_EMPTY);
                email.requestFocus();
            }
        } else if (!hintQuestion1Set) {
            if (showDialogs) {
                showDialog(DIALOG_HINT_QUESTION_1_EMPTY);
                hintAnswer1.requestFocus();
            }
        } else if ("".equals(hintAnswer1String)) {
            if (showDialogs) {
                showDialog(DIALOG_HINT_ANSWER_1_EMPTY);
                hintAnswer1.requestFocus();
            }
        } else if (!isValidEmail(emailString)) {
            if (showDialogs) {
                showDialog(DIALOG_EMAIL_INVALID);
                email.requestFocus();
            }
        } else {
            retValue = true;
        }

        return retValue;
    }

    /**
     * Called from RegisterTask.onPostExecute. A server-reported registration error comes first and
     * is shown with its text. Otherwise success needs both a 200 login status and credentials:
     * they are set on UserMgr and stored, RESULT_OK is set and the activity finishes. If neither
     * case holds, nothing is shown here.
     */
    void finishRegistration(RegisterAndLoginResult registerAndLoginResult) {

        String registrationError = registerAndLoginResult.myRegisterUserResult.getRegistrationError();
        if ( registrationError != null) {
            Bundle bundle = new Bundle();
            bundle.putString(DIALOG_REGISTRATION_FAILED_REASON, registrationError);
            showDialog(DIALOG_REGISTRATION_FAILED, bundle);
        } else if ((registerAndLoginResult.myLoginResult.getHttpStatus() == 200) && (registerAndLoginResult.myCredentials != null)) {
            UserMgr.getInstance().setCredentials(registerAndLoginResult.myCredentials);
            registerAndLoginResult.myCredentials.store(this);
            setResult(RESULT_OK);
            UserMgr userMgr = UserMgr.getInstance();
            if (!userMgr.getPDaccount()) {
                userMgr.setPDaccount(true);
            }
            finish();
        }
    }


    /**
     * Validation with dialogs runs first; the task check then stops a second tap from starting a
     * duplicate registration while one is running.
     */
    private void clickRegister() {
        if (validate(true))  {
            if (getCurrentTask() == null) {
                new RegisterTask(this).execute();
            }
        }
    }


    /**
     * Carries the registration result, the login's account-list result and the credentials; its
     * own HTTP status is copied from the registration call so onPostExecute can test it directly.
     */
    static class RegisterAndLoginResult extends ValtaRenService.HttpResult {
        ValtaRenService.RegisterUserResult myRegisterUserResult;
        ValtaRenService.PhotoAccountListResult myLoginResult;
        Credentials myCredentials;
    }

    /**
     * Static, so it keeps no hidden reference to the activity that created it and reaches an
     * activity only through getActivity().
     */
    static class RegisterTask
            extends RotationAwareAsyncTask<RegistrationActivity, Void, Void, RegisterAndLoginResult> {

        String myFirstName;
        String myLastName;
        String myEmail;
        String myPassword;
        String myHintQuestion1;
        String myHintAnswer1;
        String myTimeZone;

        RegisterAndLoginResult myRegisterUserResult;

        /**
         * Runs on the UI thread, so the views are read here into plain strings; doInBackground
         * runs on a worker thread and does not touch them.
         */
        RegisterTask(RegistrationActivity activity) {
            attach(activity);

            myFirstName = activity.firstName.getText().toString();
            myLastName = activity.lastName.getText().toString();
            myEmail = activity.email.getText().toString();
            myPassword = activity.password.getText().toString();
            myHintQuestion1 = activity.hintQuestion1.getText().toString();
            myHintAnswer1  = activity.hintAnswer1.getText().toString();

            myTimeZone = "";

            GregorianCalendar gCal = new GregorianCalendar();
            // ZONE_OFFSET is the raw offset from UTC in milliseconds, without daylight saving.
            int millisecondTimeZone = gCal.get(Calendar.ZONE_OFFSET);
            // Integer division truncates toward zero: -18000000 gives -5 and "(GMT-5)", 19800000
            // (UTC+5:30) gives 5 and "(GMT+5)", and any offset under an hour either way gives 0
            // and plain "GMT" without parentheses.
            int hours = millisecondTimeZone / (3600 * 1000);
            if (hours == 0)
                myTimeZone = "GMT";
            else if (hours < 0)
                myTimeZone = String.format("(GMT%d)", hours);
            else if (hours > 0)
                myTimeZone = String.format("(GMT+%d)", hours);

            // Flush out everything about the current user
            UserMgr.getInstance().logoutUser(activity);
        }

        public int getProgressMessageId() {
            return R.string.registration_progress;
        }

        /**
         * Runs on a worker thread. A login is tried only after a 200 registration with no
         * registration error; otherwise myLoginResult and myCredentials stay null.
         */
        protected RegisterAndLoginResult doInBackground(Void... args) {

            RegisterAndLoginResult retValue = new RegisterAndLoginResult();

            // Register the user
            retValue.myRegisterUserResult = ValtaRenService.registerUser (myFirstName, myLastName, myEmail, myPassword, myHintQuestion1, myHintAnswer1, "", "", myTimeZone);
            // The combined status mirrors the registration call, not the later login;
            // finishRegistration checks the login's own status.
            retValue.setHttpStatus(retValue.myRegisterUserResult.getHttpStatus());


            // Try to login the user
            if ((retValue.getHttpStatus() == 200) && (retValue.myRegisterUserResult.getRegistrationError() == null)) {
                // Credentials are built from the email and password just registered, and the
                // account list fetch is the first login made with them.
                retValue.myCredentials = Credentials.makeUserCredentials(myEmail, myPassword);
                retValue.myLoginResult = ValtaRenService.getPhotoAccountList(retValue.myCredentials);
                // The new user's info, as a login fetches it: the welcome and profile screens read it
                UserMgr.getInstance().setUserInfo(ValtaRenService.getUserInfoFromServer());
            }

            return retValue;
        }

        /**
         * A null result or a task with no activity gives a generic error. A non-200 status shows
         * an error only when there is no registration error text; with such text,
         * finishRegistration shows it whatever the status.
         */
        protected void onPostExecute(RegisterAndLoginResult result) {
            if ((result == null) || (getActivity() == null)) {
                showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
            }
            else if  ((result.getHttpStatus() != 200) && (result.myRegisterUserResult.getRegistrationError() == null)) {
                showErrorDialog( result.getHttpStatus());
            }
            else {
                // Skips finishRegistration when the activity is already finishing, so no dialog or
                // result is set on a closing screen.
                if (!getActivity().isFinishing()) {
                    getActivity().finishRegistration(result);
                }
            }
            // Reached on every path, after the result has been handled.
            detach();
        }
    }

    /**
     * The failure dialog is built in its own branch because its text comes from the args bundle;
     * fixed-message ids only set messageId and share the builder path below.
     */
    protected Dialog onCreateDialog(final int id, Bundle args) {

        int messageId = 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
            case DIALOG_EMAIL_INVALID:
                messageId = R.string.registration_dialog_email_invalid;
                break;
            case DIALOG_REGISTRATION_FAILED:
                String failedReason = args.getString(DIALOG_REGISTRATION_FAILED_REASON);
                String msg;
                if (failedReason != null && failedReason.length() > 0) {
                    msg = getString(R.string.registration_result, failedReason);
                } else {
                    msg = getString(R.string.registration_dialog_registration_failed);
                }
                builder.setMessage(msg)
                        .setTitle(R.string.registration_dialog_title)
                        .setCancelable(false)
                        .setPositiveButton(R.string.registration_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // removeDialog discards the cached dialog, so the next
                                        // failure rebuilds it with that attempt's reason instead
                                        // of reusing the old text.
                                        removeDialog(id);
                                    }
                                });
                return builder.create();

            default:
                break;
        }
        Dialog dialog;
        if (messageId != 0) {
            builder.setMessage(messageId)
                    .setTitle(R.string.registration_dialog_title)
                    .setCancelable(false)
                    .setPositiveButton(R.string.registration_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Removing the dialog means each later showDialog for this id
                                    // builds a new instance.
                                    removeDialog(id);
                                }
                            });
            dialog = builder.create();
        } else {
            // Any id with no message here falls back to the base implementation.
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

}
