/*
 * Robolectric tests of the session flows: password and Facebook login, registration with hint
 * questions, password recovery, profile editing, logout, the welcome tiles, help, rating, inviting
 * and usage events, all checked against the stub server's model. Helpers build the usual starting
 * points. guestScreen() is a first start without stored credentials, loginForm() is reached from
 * the guest screen, and loggedIn() is a start with Ann's stored credentials. Results between
 * screens are passed by hand: a started intent is captured with nextStarted(), the target screen
 * is launched with it, and its result code and intent are fed back through receiveResult.
 * Assertions read the latest dialog, toast, stored credentials, UserMgr state or server records.
 */
package com.valtaren.primadeskclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.valtaren.stubserver.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in, Facebook, register, recover, profile, log out, welcome, help, rate, invite, usage events. */
public class SessionTest extends AppTestCase {

	/**
	 * setText fires no key events, so only the buttons or an explicit key event trigger the form's
	 * checks.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only the most recent dialog is read, so a test checks each message right after the action
	 * that shows it.
	 */
	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Resolving the app's own strings keeps the assertions in step with the resources instead of
	 * copying their text.
	 */
	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The guest screen of a first start. */
	private static NewUserActivity guestScreen() {
		// Without stored credentials the login screen forwards to the guest screen; the cast fails
		// otherwise.
		launch(LoginActivity.class, null);
		return (NewUserActivity) follow();
	}

	/** The login form, as a user reaches it from the guest screen. */
	private static LoginActivity loginForm() {
		// The guest screen's login/register tile leads to the login form.
		guestScreen().findViewById(R.id.newuser_loginregister_clickable).performClick();
		return (LoginActivity) follow();
	}

	/** Ann, a registered user without provider accounts, on the welcome screen after a start with her stored credentials. */
	private WelcomeActivity loggedIn() {
		// The last name and hint question are set so the profile screen has complete user data to
		// show.
		Model.User ann = server.model().addUser("ann@example.com", "secret1", "Ann");
		ann.lastName = "Lee";
		ann.hintQuestion = "In which city were you born?";
		Credentials.makeUserCredentials("ann@example.com", "secret1").store(RuntimeEnvironment.getApplication());
		launch(LoginActivity.class, null);
		WelcomeActivity welcome = (WelcomeActivity) follow();
		// Waits for the welcome screen's background task, so the counts and menu act on loaded
		// data.
		waitUntil(() -> welcome.getCurrentTask() == null);
		return welcome;
	}

	/**
	 * Reduces the next started intent to its target class, for tiles that must open a given
	 * screen.
	 */
	private static String started() {
		return nextStarted().getComponent().getClassName();
	}

	@Test
	public void logInWithEmailAndPassword() {
		server.model().addUser("ann@example.com", "secret1", "Ann");
		LoginActivity login = loginForm();
		type(login, R.id.loginUserName, "ann@example.com");
		type(login, R.id.loginPassword, "secret1");
		login.findViewById(R.id.loginLogin).performClick();
		Activity welcome = follow();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		// The welcome text uses the server's first name for the user, while the toast names the
		// login address.
		assertTrue(screenText(welcome).contains("Welcome Ann"));
		assertEquals("Logged in as ann@example.com", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyUserNameOrPasswordShowsItsDialogAndSendsNothing() {
		LoginActivity login = loginForm();
		login.findViewById(R.id.loginLogin).performClick();
		// The user name is checked before the password, and neither empty field starts a task.
		assertEquals(string(R.string.login_username_empty), dialogMessage());
		type(login, R.id.loginUserName, "ann@example.com");
		login.findViewById(R.id.loginLogin).performClick();
		assertEquals(string(R.string.login_password_empty), dialogMessage());
		assertNull(login.getCurrentTask());
	}

	@Test
	public void wrongPasswordShowsTheErrorAndTheFormAgain() {
		server.model().addUser("ann@example.com", "secret1", "Ann");
		LoginActivity login = loginForm();
		type(login, R.id.loginUserName, "ann@example.com");
		type(login, R.id.loginPassword, "wrong");
		login.findViewById(R.id.loginLogin).performClick();
		waitUntil(() -> login.getCurrentTask() == null);
		assertEquals(string(R.string.http_error_auth), dialogMessage());
		// After the refusal the typed name stays in the form and no valid credentials are stored.
		assertEquals("ann@example.com", text(login, R.id.loginUserName));
		assertFalse(Credentials.getCredentialsFromPrefs(login).isValid());
	}

	@Test
	public void logInWithFacebook() {
		LoginActivity login = loginForm();
		login.findViewById(R.id.loginWithFacebook).performClick();
		Intent signIn = nextStarted();
		assertEquals(Facebook.ACTION_AUTHORIZE, signIn.getAction());
		// Stands in for Facebook's authorize result by returning a token extra. The app signs in
		// with it and stores Facebook-type credentials.
		shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(Facebook.TOKEN, "fb:bob@example.com"));
		Activity welcome = follow();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertTrue(screenText(welcome).contains("Welcome bob"));
		assertTrue(Credentials.getCredentialsFromPrefs(welcome).isFacebook());
	}

	@Test
	public void cancelledFacebookSignInShowsTheCancelToast() {
		LoginActivity login = loginForm();
		login.findViewById(R.id.loginWithFacebook).performClick();
		shadowOf(login).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
		assertEquals(string(R.string.login_cancelled), ShadowToast.getTextOfLatestToast());
		// A cancelled sign-in only shows the toast and starts no task.
		assertNull(login.getCurrentTask());
	}

	/** Picks the first hint question through HintQuestionActivity. */
	private static void pickHintQuestion(Activity form) {
		form.findViewById(R.id.registration_hint_question_1).performClick();
		Intent request = nextStarted();
		HintQuestionActivity hints = launch(HintQuestionActivity.class, request);
		ListView list = hints.getListView();
		shadowOf(list).performItemClick(0);
		shadowOf(form).receiveResult(request, shadowOf(hints).getResultCode(), shadowOf(hints).getResultIntent());
	}

	/**
	 * Fills every field the form checks with a matching password pair, so tests differ only in the
	 * address and in what they change afterwards.
	 */
	private static void fillRegistration(RegistrationActivity form, String email) {
		type(form, R.id.registration_first_name, "Cleo");
		type(form, R.id.registration_last_name, "Park");
		type(form, R.id.registration_email, email);
		type(form, R.id.registration_password, "pw1");
		type(form, R.id.registration_password_confirm, "pw1");
		pickHintQuestion(form);
		type(form, R.id.registration_hint_answer_1, "Rex");
	}

	@Test
	public void registerLogsInAndLandsOnTheWelcomeScreen() {
		LoginActivity login = loginForm();
		// The login form reuses the guest screen's register tile id. Its request is kept so the
		// registration result can be returned to the login form at the end.
		login.findViewById(R.id.newuser_loginregister_clickable).performClick();
		Intent request = nextStarted();
		RegistrationActivity form = launch(RegistrationActivity.class, request);
		fillRegistration(form, "cleo@example.com");
		form.findViewById(R.id.registration_button).performClick();
		// The form finishes after a successful registration and has already stored the new
		// password in the credentials.
		waitUntil(form::isFinishing);
		assertEquals("Park", server.model().user("cleo@example.com").lastName);
		assertEquals("What was the name of your first pet?", server.model().user("cleo@example.com").hintQuestion);
		assertEquals("pw1", Credentials.getCredentialsFromPrefs(form).getPassword());
		// Only after the registration result reaches the login form does it move on to the welcome
		// screen.
		shadowOf(login).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		Activity welcome = follow();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertTrue(screenText(welcome).contains("Welcome Cleo"));
	}

	@Test
	public void registrationRefusedShowsTheServersReason() {
		RegistrationActivity form = launch(RegistrationActivity.class, null);
		// The server refuses this address as already registered, and the dialog prefixes its
		// reason with "The server refused: ".
		fillRegistration(form, "guest.account@demo.example");
		form.findViewById(R.id.registration_button).performClick();
		waitUntil(() -> form.getCurrentTask() == null);
		assertEquals("The server refused: The email address guest.account@demo.example is already registered.", dialogMessage());
		assertFalse(form.isFinishing());
	}

	@Test
	public void enterInTheHintAnswerChecksTheFieldsBeforeRegistering() {
		RegistrationActivity form = launch(RegistrationActivity.class, null);
		fillRegistration(form, "cleo@example.com");
		type(form, R.id.registration_password_confirm, "pw2");
		// Enter in the last field runs the same checks as the button, so the mismatched
		// confirmation is caught and nothing is sent.
		form.findViewById(R.id.registration_hint_answer_1).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(string(R.string.registration_dialog_password_mismatch), dialogMessage());
		assertNull(form.getCurrentTask());
	}

	@Test
	public void registrationChecksItsFieldsInOrder() {
		RegistrationActivity form = launch(RegistrationActivity.class, null);
		// Each row holds the message expected on the next click, the field to fill and the value
		// to put there; a null value means picking a hint question instead. Every click thus
		// reveals the next failing check. The order is first name, last name, password,
		// confirmation, mismatch, empty email, hint question, hint answer, and only then the email
		// format. The malformed address therefore passes the emptiness check at its step and fails
		// at the last one.
		Object[][] steps = {
				{ R.string.registration_dialog_first_name_empty, R.id.registration_first_name, "Cleo" },
				{ R.string.registration_dialog_last_name_empty, R.id.registration_last_name, "Park" },
				{ R.string.registration_dialog_password_empty, R.id.registration_password, "pw1" },
				{ R.string.registration_dialog_confirm_password_empty, R.id.registration_password_confirm, "pw2" },
				{ R.string.registration_dialog_password_mismatch, R.id.registration_password_confirm, "pw1" },
				{ R.string.registration_dialog_email_empty, R.id.registration_email, "cleo-at-example.com" },
				{ R.string.registration_dialog_hint_question_1_empty, R.id.registration_hint_question_1, null },
				{ R.string.registration_dialog_hint_answer_1_empty, R.id.registration_hint_answer_1, "Rex" },
				{ R.string.registration_dialog_email_invalid, R.id.registration_email, "cleo@example.com" } };
		for (Object[] step : steps) {
			form.findViewById(R.id.registration_button).performClick();
			assertEquals(string((Integer) step[0]), dialogMessage());
			assertNull(form.getCurrentTask());
			if (step[2] == null)
				pickHintQuestion(form);
			else
				type(form, (Integer) step[1], (String) step[2]);
		}
	}

	/** The recovery screen's send button, wired by its layout's android:onClick. */
	private static void clickSend(PasswordRecoveryActivity recovery) {
		// Depends on the layout: the send button must stay the second child of the content root's
		// first view.
		ViewGroup form = (ViewGroup) ((ViewGroup) recovery.findViewById(android.R.id.content)).getChildAt(0);
		form.getChildAt(1).performClick();
	}

	@Test
	public void recoverPassword() {
		// The address contains a plus sign, and the outbox must show it unchanged as the
		// recipient.
		server.model().addUser("ann+docs@example.com", "secret1", "Ann");
		loginForm().findViewById(R.id.forgot_password).performClick();
		PasswordRecoveryActivity recovery = (PasswordRecoveryActivity) follow();
		type(recovery, R.id.restore_emailTextField, "ann+docs@example.com");
		clickSend(recovery);
		// The success dialog appears once the server answers; its positive button closes the
		// recovery screen.
		waitUntil(() -> dialogMessage().equals(string(R.string.new_password_was_sent)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(recovery::isFinishing);
		String newPassword = server.model().user("ann+docs@example.com").password;
		// The server has replaced the password, and the mailed body contains the new value.
		assertFalse(newPassword.equals("secret1"));
		assertEquals("ann+docs@example.com", server.model().outbox().get(0).to);
		assertTrue(server.model().outbox().get(0).body.contains(newPassword));
	}

	@Test
	public void recoveryRefusesMalformedAndUnknownAddresses() {
		PasswordRecoveryActivity recovery = launch(PasswordRecoveryActivity.class, null);
		type(recovery, R.id.restore_emailTextField, "nobody-at-example");
		clickSend(recovery);
		assertEquals(string(R.string.registration_dialog_email_invalid), dialogMessage());
		// A malformed address is refused on the device without a task. The unknown one below goes
		// to the server and gets its error, with no mail sent.
		assertNull(recovery.getCurrentTask());
		type(recovery, R.id.restore_emailTextField, "nobody@example.com");
		clickSend(recovery);
		waitUntil(() -> recovery.getCurrentTask() == null);
		assertEquals(string(R.string.cannot_find_user_with_email), dialogMessage());
		assertTrue(server.model().outbox().isEmpty());
	}

	@Test
	public void editProfileLogsInAgainWithTheNewPassword() {
		// The menu item with id logout opens the profile screen here, as the cast shows.
		shadowOf(loggedIn()).clickMenuItem(R.id.logout);
		AccountEditActivity edit = (AccountEditActivity) follow();
		assertEquals("Ann", text(edit, R.id.registration_first_name));
		type(edit, R.id.registration_first_name, "Annie");
		type(edit, R.id.registration_old_password, "secret1");
		type(edit, R.id.registration_password, "secret2");
		type(edit, R.id.registration_password_confirm, "secret2");
		edit.findViewById(R.id.save_button).performClick();
		waitUntil(() -> edit.getCurrentTask() == null);
		assertEquals(string(R.string.edit_dialog_edit_success), ShadowToast.getTextOfLatestToast());
		assertEquals("secret2", server.model().user("ann@example.com").password);
		// A password change updates the server, the stored credentials and the cached user info,
		// and the form shows the saved name.
		assertEquals("secret2", Credentials.getCredentialsFromPrefs(edit).getPassword());
		assertEquals("Annie", UserMgr.getInstance().getUserInfo().getFirstName());
		assertEquals("Annie", text(edit, R.id.registration_first_name));
	}

	@Test
	public void profileEditWithoutUserInfoNeedsAHintAnswerAndKeepsThePassword() {
		WelcomeActivity welcome = loggedIn();
		// Without cached user info the form starts empty, so the name and address are typed in,
		// and a hint question and answer are required before saving.
		UserMgr.getInstance().setUserInfo(null);
		shadowOf(welcome).clickMenuItem(R.id.logout);
		AccountEditActivity edit = (AccountEditActivity) follow();
		type(edit, R.id.registration_first_name, "Annie");
		type(edit, R.id.registration_last_name, "Lee");
		type(edit, R.id.registration_email, "ann@example.com");
		type(edit, R.id.registration_old_password, "secret1");
		pickHintQuestion(edit);
		edit.findViewById(R.id.save_button).performClick();
		assertEquals(string(R.string.registration_dialog_hint_answer_1_empty), dialogMessage());
		type(edit, R.id.registration_hint_answer_1, "Rex");
		edit.findViewById(R.id.save_button).performClick();
		waitUntil(() -> edit.getCurrentTask() == null);
		assertEquals(string(R.string.edit_dialog_edit_success), ShadowToast.getTextOfLatestToast());
		assertEquals("Annie", server.model().user("ann@example.com").firstName);
		// No new password was entered, so the server keeps the old one.
		assertEquals("secret1", server.model().user("ann@example.com").password);
	}

	@Test
	public void profileEditNeedsTheOldPasswordAndAConfirmedNewOne() {
		shadowOf(loggedIn()).clickMenuItem(R.id.logout);
		AccountEditActivity edit = (AccountEditActivity) follow();
		type(edit, R.id.registration_old_password, "nope");
		edit.findViewById(R.id.save_button).performClick();
		// The old password is checked first. The new password without confirmation is caught next,
		// and nothing reaches the server.
		assertEquals(string(R.string.edit_dialog_wrong_password), dialogMessage());
		type(edit, R.id.registration_old_password, "secret1");
		type(edit, R.id.registration_password, "secret2");
		edit.findViewById(R.id.save_button).performClick();
		assertEquals(string(R.string.registration_dialog_confirm_password_empty), dialogMessage());
		assertNull(edit.getCurrentTask());
		assertEquals("secret1", server.model().user("ann@example.com").password);
	}

	@Test
	public void logOutDropsCredentialsAndCookies() {
		shadowOf(loggedIn()).clickMenuItem(R.id.logout);
		AccountEditActivity edit = (AccountEditActivity) follow();
		// Signing in left cookies in the store; confirming the logout dialog must empty it.
		assertFalse(UserMgr.getInstance().getCookieStore().getCookies().isEmpty());
		edit.findViewById(R.id.logout_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A new task, so that the cleared task leaves no earlier screen to go back to
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertTrue(edit.isFinishing());
		assertFalse(Credentials.getCredentialsFromPrefs(edit).isValid());
		assertFalse(UserMgr.getInstance().isUserLoggedIn());
		assertTrue(UserMgr.getInstance().getCookieStore().getCookies().isEmpty());
	}

	@Test
	public void welcomeCountsAccountsRefreshesAndOpensTiles() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WelcomeActivity welcome = loggedIn();
		// The count reads 0 until the refresh, although the accounts are added to the server
		// before it.
		assertEquals("0", text(welcome, R.id.welcome_document_accounts_count));
		server.model().addAccount("ann@example.com", 134, "Dropbox");
		server.model().addAccount("ann@example.com", 122, "Box");
		server.model().addAccount("ann@example.com", 109, "Flickr");
		shadowOf(welcome).clickMenuItem(R.id.documents_refresh);
		waitUntil(() -> welcome.getCurrentTask() == null);
		// After the refresh the three new accounts count as two document accounts and one photo
		// account.
		assertEquals("2", text(welcome, R.id.welcome_document_accounts_count));
		assertEquals("1", text(welcome, R.id.welcome_photo_accounts_count));
		welcome.findViewById(R.id.welcome_documents_clickable).performClick();
		assertEquals(DocumentProvidersActivity.class.getName(), started());
		welcome.findViewById(R.id.welcome_photos_clickable).performClick();
		assertEquals(PhotoProvidersActivity.class.getName(), started());
		welcome.findViewById(R.id.welcome_recent_content_clickable).performClick();
		assertEquals(ContentSearchActivity.class.getName(), started());
		// The recent tile sets the service's recent flag before opening the search screen.
		assertTrue(ValtaRenService.getisRecentOn());
		welcome.findViewById(R.id.welcome_add_accounts_clickable).performClick();
		assertEquals(AddProviderActivity.class.getName(), started());
	}

	@Test
	public void welcomeTilesWithoutAccountsOfferToAddOne() {
		WelcomeActivity welcome = loggedIn();
		welcome.findViewById(R.id.welcome_documents_clickable).performClick();
		// With no accounts the tile asks first. The positive button leads to adding a provider,
		// while the negative one still opens the providers screen.
		assertEquals(string(R.string.welcome_no_accounts), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(AddProviderActivity.class.getName(), started());
		welcome.findViewById(R.id.welcome_photos_clickable).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(PhotoProvidersActivity.class.getName(), started());
	}

	@Test
	public void helpOpensFromTheLoginGuestAndWelcomeScreens() {
		// The login form reuses the guest screen's help tile id.
		loginForm().findViewById(R.id.newuser_help_clickable).performClick();
		assertEquals(HelpActivity.class.getName(), started());
		guestScreen().findViewById(R.id.newuser_help_clickable).performClick();
		assertEquals(HelpActivity.class.getName(), started());
		loggedIn().findViewById(R.id.welcome_help_clickable).performClick();
		assertTrue(screenText(follow()).contains(string(R.string.help_text)));
	}

	@Test
	public void rateAndInviteSendTheirIntents() {
		// The guest and welcome screens share the rate and invite tile ids, so one loop checks
		// both.
		for (Activity screen : new Activity[] { guestScreen(), loggedIn() }) {
			screen.findViewById(R.id.newuser_rate_clickable).performClick();
			Intent rate = nextStarted();
			assertEquals(Intent.ACTION_VIEW, rate.getAction());
			assertEquals("https://play.google.com/store/apps/details?id=com.valtaren.primadeskclient", rate.getDataString());
			screen.findViewById(R.id.newuser_invite_clickable).performClick();
			// The invite is sent through a chooser, so the mail intent is unwrapped from
			// EXTRA_INTENT.
			Intent invite = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, invite.getAction());
			assertEquals("message/rfc822", invite.getType());
			assertEquals(string(R.string.invite_subject), invite.getStringExtra(Intent.EXTRA_SUBJECT));
			assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.valtaren.primadeskclient"));
		}
	}

	@Test
	public void usageEventsReachTheServer() throws Exception {
		guestScreen().findViewById(R.id.newuser_addaccounts_clickable).performClick();
		// An earlier test's event may still arrive: look for this one.
		JSONObject[] event = new JSONObject[1];
		// The one-element array lets the lambda keep the matching event, since a lambda can only
		// capture effectively final locals.
		waitUntil(() -> (event[0] = server.model().analyticsEvents().stream()
				.filter(e -> "Add Account activity from New User landing page".equals(e.optString("event")))
				.findFirst().orElse(null)) != null);
		// An event sent from the guest screen is reported under the guest account.
		assertEquals("guest.account@demo.example", event[0].getString("user"));
	}
}
