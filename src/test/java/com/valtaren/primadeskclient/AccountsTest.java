/*
 * Drives the account screens end to end against a stub server, whose model each test seeds and
 * then checks. Sign-in goes through the launcher with stored credentials, screens are started with
 * launch or reached with follow, and waitUntil polls until background tasks have landed. Helpers
 * find list rows by their text, tap catalog entries, fill the add-account form and hand a finished
 * screen's result back to its caller. That last step is needed because the tests start screens one
 * by one rather than through a real back stack.
 */
package com.valtaren.primadeskclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valtaren.stubserver.Model;
import com.valtaren.stubserver.ValtaRenStubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Add an account with a form or OAuth, rename it, list and remove accounts. */
public class AccountsTest extends AppTestCase {
	private static final String ANN = "ann@example.com";

	/** Logs Ann in as the launcher does with stored credentials. */
	private void signIn() {
		// The user is added to the model first, so that the stored credentials can log in.
		server.model().addUser(ANN, "secret1", "Ann");
		Credentials.makeUserCredentials(ANN, "secret1").store(RuntimeEnvironment.getApplication());
		launch(LoginActivity.class, null);
		follow();
	}

	/** The row of the list whose name starts with the text, once the list shows it. */
	private static View row(ListActivity screen, String text) {
		// A one-element array, because the lambda cannot assign to a local variable.
		final View[] found = new View[1];
		waitUntil(() -> {
			ListAdapter adapter = screen.getListView().getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// Builds a fresh row for each position instead of reading the children on screen,
				// so rows that are off screen are found too.
				View row = adapter.getView(i, null, screen.getListView());
				// Catalog rows name their text view listText and account rows providerName; the
				// choice is made row by row.
				TextView name = row.findViewById(row.findViewById(R.id.listText) != null ? R.id.listText : R.id.providerName);
				if (name.getText().toString().startsWith(text)) {
					// The position is stored on the row under the listText id, so that callers can
					// pass it to performItemClick.
					row.setTag(R.id.listText, i);
					found[0] = row;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Taps the catalog's provider and returns the intent of the screen it starts. */
	private static Intent pickProvider(AddProviderActivity catalog, String displayName) {
		View row = row(catalog, displayName);
		// performItemClick with the stored position runs the list's item click handler just as a
		// real tap would.
		catalog.getListView().performItemClick(row, (Integer) row.getTag(R.id.listText), 0);
		return nextStarted();
	}

	/** Hands the finished screen's result to the screen that started it with the request. */
	private static void returnResult(Activity caller, Intent request, Activity finished) {
		// A result exists only once the screen has called finish. receiveResult then delivers it
		// to the caller's onActivityResult, matched by the same request intent.
		waitUntil(finished::isFinishing);
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private static void press(AddProviderAccountActivity form, String toast) {
		form.findViewById(R.id.btnAddAccount).performClick();
		// Only the latest toast is read, so every press must raise a new toast for the check to
		// mean anything.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private static AddProviderAccountActivity fillForm(Intent request, String name) {
		// Returns the form with the display name, user name and both password fields filled in but
		// not yet submitted.
		AddProviderAccountActivity form = launch(AddProviderAccountActivity.class, request);
		type(form, R.id.txtDisplayName, name);
		type(form, R.id.txtUserName, "ann");
		type(form, R.id.txtPassword, "pw");
		type(form, R.id.txtConfirmPassword, "pw");
		return form;
	}

	private Model.Account account(String displayName) {
		// Null when the test user has no account with that display name, which is how a removal is
		// checked.
		for (Model.Account a : server.model().accounts(ANN))
			if (a.displayName.equals(displayName))
				return a;
		return null;
	}

	@Test
	public void addsAnAccountWithTheForm() {
		signIn();
		ActivityController<AddProviderActivity> screen = Robolectric.buildActivity(AddProviderActivity.class).setup();
		AddProviderActivity catalog = screen.get();
		// Sorted by display name in any case: "ADrive" comes before "AOL Mail".
		assertEquals(0, row(catalog, "ADrive").getTag(R.id.listText));
		// The catalog starts the form with a request intent, and that same intent is later used to
		// hand the result back.
		Intent request = pickProvider(catalog, "SugarSync");
		AddProviderAccountActivity form = fillForm(request, "My Sync");
		form.findViewById(R.id.btnAddAccount).performClick();
		returnResult(catalog, request, form);
		assertEquals("Account My Sync added.", ShadowToast.getTextOfLatestToast());
		// The device turns while the account lists are fetched again: the new screen takes the task on
		screen.recreate();
		// The stored provider unique id is compared as text.
		assertEquals("124", String.valueOf(account("My Sync").provider.uniqueId));
		// The list fetch runs after the recreate, so the test waits until the shared document list
		// holds exactly the new account.
		waitUntil(() -> ValtaRenService.getDocumentAccountsList().size() == 1);
		assertEquals("My Sync", ValtaRenService.getDocumentAccountsList().get(0).getName());
	}

	@Test
	public void imapAccountReachesTheServerWithItsServersAndPortsInPlace() throws Exception {
		signIn();
		AddProviderActivity catalog = launch(AddProviderActivity.class, null);
		AddProviderAccountActivity form = fillForm(pickProvider(catalog, "IMAP Mail"), "Mail");
		// The form fills in the port field for this provider, and the test leaves it unchanged.
		assertEquals("993", ((EditText) form.findViewById(R.id.add_account_POP_port)).getText().toString());
		type(form, R.id.add_account_SMTPUrl, "smtp.mail.example");
		type(form, R.id.add_account_SMTP_port, "465");
		form.findViewById(R.id.btnAddAccount).performClick();
		waitUntil(form::isFinishing);
		Model.Account mail = account("Mail");
		// The server name was never typed, so this shows the form's own value reached the server.
		assertEquals("imap.gmail.com", mail.settings.getString("serverName"));
		assertEquals("993", mail.settings.getString("serverPort"));
		assertEquals("smtp.mail.example", mail.settings.getString("smtpServerName"));
		assertEquals("465", mail.settings.getString("smtpServerPort"));
	}

	@Test
	public void formChecksEachFieldBeforeAnythingIsSent() {
		signIn();
		AddProviderActivity catalog = launch(AddProviderActivity.class, null);
		AddProviderAccountActivity form = launch(AddProviderAccountActivity.class, pickProvider(catalog, "POP3 Mail"));
		// The checks run in a fixed order and each press stops at the first failure: required
		// fields, matching passwords, POP3 server, POP3 port, SMTP server, SMTP port.
		press(form, "All fields are required, please check the input");
		type(form, R.id.txtUserName, "ann");
		type(form, R.id.txtPassword, "pw");
		type(form, R.id.txtConfirmPassword, "other");
		press(form, "The passwords do not match.");
		type(form, R.id.txtConfirmPassword, "pw");
		press(form, "Enter the POP3 server.");
		type(form, R.id.add_account_POPUrl, "pop.mail.example");
		press(form, "Enter the POP3 port.");
		type(form, R.id.add_account_POP_port, "995");
		press(form, "Enter the SMTP server.");
		type(form, R.id.add_account_SMTPUrl, "smtp.mail.example");
		press(form, "Enter the SMTP port.");
		// After six failed presses the form is still open and the server holds no account, so
		// nothing was sent.
		assertFalse(form.isFinishing());
		assertTrue(server.model().accounts(ANN).isEmpty());
	}

	@Test
	public void fullPlanOffersTheUpgrade() {
		signIn();
		// A limit of 0 makes the add request fail, which the form reports with the upgrade dialog.
		server.model().setAccountLimit(ANN, 0);
		AddProviderActivity catalog = launch(AddProviderActivity.class, null);
		AddProviderAccountActivity form = fillForm(pickProvider(catalog, "SugarSync"), "My Sync");
		form.findViewById(R.id.btnAddAccount).performClick();
		// Waits for the add task to end rather than for the form to close.
		waitUntil(() -> form.getCurrentTask() == null);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your plan allows no more accounts. Upgrade to add more.", shadowOf(upgrade).getMessage().toString());
		// The positive button starts a view intent for the upgrade page.
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Uri.parse("https://www.vendor.example/login"), nextStarted().getData());
		assertTrue(server.model().accounts(ANN).isEmpty());
	}

	@Test
	public void guestSeesTheDeviceAccountAndIsSentToRegister() {
		// Mounted storage makes the SD card account appear in the guest's document list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With no stored credentials, the launcher leads to the guest screen.
		launch(LoginActivity.class, null);
		Activity guestScreen = follow();
		guestScreen.findViewById(R.id.newuser_documents_clickable).performClick();
		DocumentProvidersActivity documents = (DocumentProvidersActivity) follow();
		row(documents, "Demo Documents");
		ImageView sdCardIcon = row(documents, "SDCard").findViewById(R.id.providerIcon);
		// getCreatedFromResId shows that the row icon came from the SD card branch of
		// getProviderIcon.
		assertEquals(R.drawable.ic_provider_sdcard, shadowOf(sdCardIcon.getDrawable()).getCreatedFromResId());
		guestScreen.findViewById(R.id.newuser_addaccounts_clickable).performClick();
		AddProviderActivity catalog = (AddProviderActivity) follow();
		View row = row(catalog, "Dropbox");
		catalog.getListView().performItemClick(row, (Integer) row.getTag(R.id.listText), 0);
		// For a guest, tapping a catalog provider opens a dialog instead of the form.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Adding accounts needs a PrimaDesk account: register or log in first.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The is_register extra asks the login screen to open on registration.
		assertTrue(next.getBooleanExtra("is_register", false));
	}

	@Test
	public void addsAnOAuthAccount() {
		ValtaRenStubServer.start(80);
		signIn();
		AddProviderActivity catalog = launch(AddProviderActivity.class, null);
		Intent request = pickProvider(catalog, "Dropbox");
		AddOAuthProviderAccountActivity nameScreen = launch(AddOAuthProviderAccountActivity.class, request);
		// A name of only a space is refused with an alert, and the test then types a real name.
		type(nameScreen, R.id.add_account_name, " ");
		nameScreen.findViewById(R.id.add_account_next).performClick();
		assertEquals("Enter a name for the account.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(nameScreen, R.id.add_account_name, "My Box");
		nameScreen.findViewById(R.id.add_account_next).performClick();
		Intent authorize = nextStarted();
		ActivityController<AddOAuthProviderAuthorizationActivity> signInScreen =
				Robolectric.buildActivity(AddOAuthProviderAuthorizationActivity.class, authorize).setup();
		WebView web = signInScreen.get().findViewById(R.id.add_account_oauth_authorization_webview);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The account already exists on the server before authorization, so its id can be read to
		// check the sign-in url.
		String id = account("My Box").id;
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("valtaren/oauth/signin?account=" + id));
		// shouldOverrideUrlLoading returning true shows that the client handles the callback url
		// itself instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.model().oauthCallbackUrl(id)));
		// The device turns while the callback is handled: the new screen reports the result
		signInScreen.recreate();
		// Results go back along the chain: from the sign-in screen to the name screen, then from
		// the name screen to the catalog, which shows the toast.
		returnResult(nameScreen, authorize, signInScreen.get());
		returnResult(catalog, request, nameScreen);
		assertEquals("Account My Box added.", ShadowToast.getTextOfLatestToast());
		// signedIn confirms that the callback reached the server.
		assertTrue(account("My Box").signedIn);
	}

	@Test
	public void renamesAnAccountAndSignsItInAgain() {
		signIn();
		String id = server.model().addAccount(ANN, 134, "Ines Cloud Drive").id;
		ProvidersAccountsEditActivity accounts = launch(ProvidersAccountsEditActivity.class, null);
		row(accounts, "Ines Cloud Drive");
		// The row on screen once the list has been laid out with the account
		waitUntil(() -> accounts.getListView().getChildAt(0).getWidth() > 0);
		View row = accounts.getListView().getChildAt(0);
		// A long account name must fit the row in at most two lines.
		assertTrue(((TextView) row.findViewById(R.id.providerName)).getLineCount() <= 2);
		// This screen shows the edit button that ProvidersActivity hides.
		row.findViewById(R.id.providerEdit).performClick();
		ProviderEditActivity edit = (ProviderEditActivity) follow();
		type(edit, R.id.editAccountName, "Work Box");
		edit.findViewById(R.id.changeNameButton).performClick();
		// The rename is saved on the server in the background, so the test polls the model until
		// the name changes.
		waitUntil(() -> "Work Box".equals(server.model().account(id).displayName));
		// Updating the credentials opens the same sign-in page as adding does, for the same
		// account id.
		edit.findViewById(R.id.updateCredentialsButton).performClick();
		AddOAuthProviderAuthorizationActivity signInScreen = (AddOAuthProviderAuthorizationActivity) follow();
		WebView web = signInScreen.findViewById(R.id.add_account_oauth_authorization_webview);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("valtaren/oauth/signin?account=" + id));
	}

	@Test
	public void listsDocumentAccountsOpensOneAndRemovesAnother() {
		signIn();
		String box = server.model().addAccount(ANN, 134, "Dropbox").id;
		server.model().addAccount(ANN, 146, "FTP");
		DocumentProvidersActivity list = launch(DocumentProvidersActivity.class, null);
		// A row tap goes to onAccountSelected, which opens DocumentsActivity with the account id.
		row(list, "Dropbox").performClick();
		Intent open = nextStarted();
		assertEquals(DocumentsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(box, open.getStringExtra("com.valtaren.primadeskclient.provider"));
		row(list, "FTP").findViewById(R.id.providerDelete).performClick();
		// Confirming runs the delete and then the refresh; the count dropping to one shows the
		// list was reloaded.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> list.getListView().getAdapter().getCount() == 1);
		assertNull(account("FTP"));
	}

	@Test
	public void photoAccountOpensItsAlbums() {
		signIn();
		String picasa = server.model().addAccount(ANN, 111, "Picasa").id;
		PhotoProvidersActivity list = launch(PhotoProvidersActivity.class, null);
		row(list, "Picasa").performClick();
		// A photo account opens AlbumActivity rather than DocumentsActivity.
		AlbumActivity albums = (AlbumActivity) follow();
		assertEquals(picasa, albums.getIntent().getStringExtra("com.valtaren.primadeskclient.provider"));
		// The title is the account name followed by a count in brackets, and it is set once the
		// albums load.
		waitUntil(() -> "Picasa(2)".equals(albums.getTitle().toString()));
	}

	@Test
	public void selectionReturnsTheChosenAccount() {
		signIn();
		String picasa = server.model().addAccount(ANN, 111, "Picasa").id;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoProvidersActivity.class)
				.putExtra("com.valtaren.primadeskclient.activitymode", "selection");
		PhotoProvidersActivity list = launch(PhotoProvidersActivity.class, intent);
		row(list, "Picasa").performClick();
		// In selection mode the tap finishes the list at once, with no background task, so no
		// waiting is needed.
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The result carries both the provider id and the provider name extras.
		assertEquals(picasa, shadowOf(list).getResultIntent().getStringExtra("com.valtaren.primadeskclient.provider"));
		assertEquals("Picasa", shadowOf(list).getResultIntent().getStringExtra("com.valtaren.primadeskclient.provider.name"));
	}
}
