/*
 * Collects the sign-in details for one new provider account and submits them to the service in the
 * background. onCreate reads the provider's name, id, unique id and auth type from the launching
 * intent. The unique id selects a layout and, in addAccount, which extra fields are read and
 * checked. On HTTP 200 the activity returns RESULT_OK to its caller, with the display name and
 * provider extras, and finishes. An account-limit status opens an upgrade dialog, and any other
 * failure shows an error dialog.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Objects;

/**
 * An activity to add a new account for a provider
 */
public class AddProviderAccountActivity extends BaseTaskActivity<AddProviderAccountActivity> {
	/**
	 * Set once in onCreate and read again in addAccount; it picks both the layout and the
	 * provider-specific fields that must be present.
	 */
	private int providerUniqueId;
	/**
	 * Sent to the service as a decimal string and echoed back in the result intent.
	 */
	private int providerId;
	private int authType;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The launching intent must carry extras; Bundle.getInt yields 0 for a missing key, so an
		// absent unique id falls through to the generic layout.
		String providerName = extras.getString("com.valtaren.primadeskclient.provider.name");
		providerId = extras.getInt("com.valtaren.primadeskclient.provider.id");
		providerUniqueId = extras.getInt("com.valtaren.primadeskclient.provider.uniqueid");
		authType = extras.getInt("com.valtaren.primadeskclient.provider.authtype");

		// Provider unique ids: 140 IDrive, 142 ShareFile, 149 WebDAV, 146 FTP, 105 POP3, 106 IMAP
		if (providerUniqueId == 140) {
			setContentView(R.layout.add_account_idrive_screen);
		} else if (providerUniqueId == 142) {
			setContentView(R.layout.add_account_sharefile_screen);
		} else if (providerUniqueId == 149) {
			setContentView(R.layout.add_account_webdav_screen);
		} else if (providerUniqueId == 146) {
			setContentView(R.layout.add_account_ftp_screen);
		} else if (providerUniqueId == 105
				|| providerUniqueId == 106) {
			// IMAP reuses the POP3 layout; its differing defaults are written into the shared
			// fields further down.
			setContentView(R.layout.add_account_pop3_screen);
		} else {
			// Any other id, including 0, gets the layout that has only the four common fields.
			setContentView(R.layout.add_account_screen);
		}

		TextView title = (TextView) findViewById(R.id.add_account_title);
		title.setText(getString(R.string.add_account_header, providerName));

		EditText displayName = (EditText) findViewById(R.id.txtDisplayName);
		displayName.setText(providerName);

		// Replaces the prefilled POP3 address and port with the IMAP defaults, because both
		// protocols share those two view ids.
		if (providerUniqueId == 106) {
			EditText pop_imapUrl = (EditText) findViewById(R.id.add_account_POPUrl);
			pop_imapUrl.setText(R.string.add_account_IMAPUrl);

			EditText pop_imapPort = (EditText) findViewById(R.id.add_account_POP_port);
			pop_imapPort.setText(R.string.add_account_IMAP_defaultport);
		}

		Button addAccountBtn = (Button) findViewById(R.id.btnAddAccount);
		addAccountBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addAccount();
			}
		});
	}

	/**
	 * Add a new account
	 */
	private void addAccount() {
		// Every layout chosen in onCreate must define these four ids, since each lookup is
		// dereferenced without a null check.
		String editDisplayName = ((EditText) findViewById(R.id.txtDisplayName)).getText().toString();
		String editUserName = ((EditText) findViewById(R.id.txtUserName)).getText().toString();
		String editPassword = ((EditText) findViewById(R.id.txtPassword)).getText().toString();
		String editConfirmPassword = ((EditText) findViewById(R.id.txtConfirmPassword)).getText().toString();

		// The common fields are checked by raw length, so a value of only spaces counts as filled;
		// the provider-specific fields below are trimmed first.
		if ((editDisplayName.length() == 0) || (editUserName.length() == 0) || (editPassword.length() == 0)
				|| (editConfirmPassword.length() == 0)) {
			Toast.makeText(getApplicationContext(), "All fields are required, please check the input",
					Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Exact, case-sensitive comparison; a trailing space makes the two differ.
			if (!editPassword.equals(editConfirmPassword)) {
				Toast.makeText(getApplicationContext(), R.string.add_account_match, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Each stays null unless its provider branch fills it, and is passed to the params as null
		// in that case.
		String privateKey = null;
		String domain = null;
		String WebdavUrl = null;
		String FtpUrl = null;
		String pop_imapUrl = null;
		String smtpUrl = null;
		String pop_imapPort = null;
		String smtpPort = null;

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// The name is read again from the intent because onCreate keeps it only in a local
		// variable.
		String providerName = extras.getString("com.valtaren.primadeskclient.provider.name");

		if (providerUniqueId == 140) {
			EditText priKey = (EditText) findViewById(R.id.add_account_private_key);
			// Taken as typed, with no trim and no empty check.
			privateKey = priKey.getText().toString();
		} else if (providerUniqueId == 142) {
			EditText domainPath = (EditText) findViewById(R.id.add_account_domain);

			domain = domainPath.getText().toString().trim();
			if (domain.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.add_account_domain_missing, Toast.LENGTH_SHORT)
						.show();
				return;
			}
		} else if (providerUniqueId == 149) {
			EditText WebdavPath = (EditText) findViewById(R.id.add_account_WebdavUrl);

			WebdavUrl = WebdavPath.getText().toString().trim();
			if (WebdavUrl.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.add_account_WebdavUrl_missing, Toast.LENGTH_SHORT)
						.show();
				return;
			}
		} else if (providerUniqueId == 146) {
			EditText FtpPath = (EditText) findViewById(R.id.add_account_FtpUrl);

			FtpUrl = FtpPath.getText().toString().trim();
			if (FtpUrl.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.add_account_FtpUrl_missing, Toast.LENGTH_SHORT)
						.show();
				return;
			}
		} else if ((providerUniqueId == 105)
				|| (providerUniqueId == 106)) {
			// POP3 and IMAP share the same layout
			EditText pop3Url = (EditText) findViewById(R.id.add_account_POPUrl);
			// The four fields are checked in order: address, port, outgoing address, outgoing
			// port. The first empty one shows its own message and stops the submit. Ports stay
			// strings and are not parsed.
			pop_imapUrl = pop3Url.getText().toString().trim();
			if (pop_imapUrl.length() == 0) {
				if (providerUniqueId == 106) {
					Toast.makeText(getApplicationContext(), R.string.add_account_IMAPUrl_missing, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.add_account_POPUrl_missing, Toast.LENGTH_SHORT)
							.show();
				}
				return;
			}

			EditText pop3port = (EditText) findViewById(R.id.add_account_POP_port);
			pop_imapPort = pop3port.getText().toString().trim();
			if (pop_imapPort.length() == 0) {
				if (providerUniqueId == 106) {
					Toast.makeText(getApplicationContext(), R.string.add_account_IMAP_PORT_missing, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.add_account_POP3_PORT_missing, Toast.LENGTH_SHORT)
							.show();
				}
				return;
			}

			EditText SMTPUrl = (EditText) findViewById(R.id.add_account_SMTPUrl);
			smtpUrl = SMTPUrl.getText().toString().trim();
			if (smtpUrl.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.add_account_SMTPUrl_missing, Toast.LENGTH_SHORT)
						.show();
				return;
			}

			EditText SMTP_PORT = (EditText) findViewById(R.id.add_account_SMTP_port);
			smtpPort = SMTP_PORT.getText().toString().trim();
			if (smtpPort.length() == 0) {
				Toast.makeText(getApplicationContext(), R.string.add_account_SMTP_PORT_missing, Toast.LENGTH_SHORT)
						.show();
				return;
			}
		}

		// The ints are converted with String.valueOf, so providerId 12 becomes "12".
		ValtaRenService.AddProviderParams params = new ValtaRenService.AddProviderParams(editDisplayName, editUserName,
				editPassword, editConfirmPassword, String.valueOf(providerId), String.valueOf(authType), privateKey,
				domain, WebdavUrl, FtpUrl, pop_imapUrl, pop_imapPort, smtpUrl, smtpPort, providerName);

		// The task is an inner class of the service instance; requireNonNull throws if getInstance
		// returns null.
		ValtaRenService.AddProviderTask<AddProviderAccountActivity> task = Objects.requireNonNull(
				ValtaRenService.getInstance()).new
				AddProviderTask<AddProviderAccountActivity>(this, params) {
			@Override
			protected void onPostExecute(ValtaRenService.AddProviderResult result) {
				// Only status exactly 200 counts as success; a null result goes to the error
				// branch.
				if ((result != null) && (result.getHttpStatus() == 200)) {
					Toast.makeText(getApplicationContext(), "Added account " + editDisplayName, Toast.LENGTH_SHORT)
							.show();

					Intent intent = new Intent();
					intent.putExtra("EXTRA_DISPLAY_NAME", editDisplayName);
					intent.putExtra("com.valtaren.primadeskclient.provider.id", providerId);
					intent.putExtra("com.valtaren.primadeskclient.provider.uniqueid", providerUniqueId);
					intent.putExtra("com.valtaren.primadeskclient.provider.authtype", authType);
					intent.putExtra("com.valtaren.primadeskclient.provider.name", "");

					// The caller's onActivityResult reads EXTRA_DISPLAY_NAME for its success
					// message.
					AddProviderAccountActivity.this.setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// If the task has lost its activity, a generic unknown-error dialog is shown
					// instead of the result's status.
					if (getActivity() == null) {
						showErrorDialog(ValtaRenService.HttpResult.ERROR_UNKNOWN);
					} else if (result.getHttpStatus() == ValtaRenService.HttpResult.ERROR_ACCOUNT_LIMIT_EXCEEDED) {
						// The account addition limit of the user's plan is exceeded
						handleAccountLimitExceeded();
					} else {
						showErrorDialog(result.getHttpStatus(), result.getErrorMessage());
					}
				}
				// Runs after every branch, so the task drops its activity reference once handled.
				detach();
			}
		};

		task.execute();
	}

	/**
	 * Show the limit exceeded dialog
	 */
	void handleAccountLimitExceeded() {
		// Upgrade opens a web page and leaves this screen open. Cancel finishes without calling
		// setResult, so the caller gets Android's default RESULT_CANCELED.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.app_name))
				.setMessage(R.string.add_account_upgrade_message)
				.setPositiveButton(R.string.add_account_upgrade, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						// Opens the login page in an external browser.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/login"));
						startActivity(intent);
					}
				})

				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
	}
}
