/*
 * Robolectric tests that drive the content search, recent content and mail screens against the
 * stub server's model for one signed-in user. The setup step seeds that user and three provider
 * accounts on the server, stores the user's credentials and lets the login screen pass straight to
 * the welcome screen. Each test then starts from a welcome tile or launches a screen directly. It
 * runs a query with search(), which also waits for the background task, and checks rows, toasts,
 * dialogs, the next started intents or the server's records. The helpers share the server model
 * and the inherited launch/follow/row helpers.
 */
package com.valtaren.primadeskclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtaren.stubserver.Model;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Search, recent content and reading a mail. */
public class SearchTest extends AppTestCase {
	/**
	 * Used for the login and for the account lookups, and expected as the recipient line in the
	 * mail header at the end.
	 */
	private static final String USER = "sam@example.com";
	private Activity welcome;

	/**
	 * The server data is set up before the credentials are stored and the login screen is
	 * launched, so that every screen a test opens sees a complete model.
	 */
	@Before
	public void signIn() {
		server.model().addUser(USER, "secret1", "Sam");
		server.model().addAccount(USER, 134, "Dropbox");
		server.model().addAccount(USER, 111, "Picasa");
		server.model().addAccount(USER, 100, "Gmail");
		// With valid stored credentials the login screen forwards to the welcome screen without
		// showing its form, as the assertion below checks.
		Credentials.makeUserCredentials(USER, "secret1").store(RuntimeEnvironment.getApplication());
		launch(LoginActivity.class, null);
		welcome = follow();
		assertEquals(WelcomeActivity.class, welcome.getClass());
	}

	/**
	 * The generic type returns the caller's own subclass, so PhotosSearchActivity and
	 * DocumentsSearchActivity results can be read without another cast. The search counts as
	 * finished once getCurrentTask() is null; without this wait the list would be read before the
	 * results arrive.
	 */
	private static <T extends ContentSearchActivity> T search(T activity, String query) {
		((EditText) activity.findViewById(R.id.search_text)).setText(query);
		activity.findViewById(R.id.search_button).performClick();
		waitUntil(() -> activity.getCurrentTask() == null);
		return activity;
	}

	/**
	 * Robolectric records which resource a drawable was created from, so the row's icon can be
	 * compared with R.drawable constants.
	 */
	private static int providerIcon(View row) {
		return shadowOf(((ImageView) row.findViewById(R.id.document_list_provider_icon)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Checking a row's checkbox is how items are chosen for the share menu item.
	 */
	private static void select(ListActivity activity, String text) {
		((CheckBox) row(activity, text).findViewById(R.id.document_list_checkbox)).setChecked(true);
	}

	/** Two viewer apps for text, so DocumentViewer offers them. */
	private static void installTextViewers() throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		for (String app : new String[] { "org.example.reader", "org.example.notes" }) {
			ComponentName viewer = new ComponentName(app, app + ".View");
			pm.addActivityIfNotPresent(viewer);
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW, "text/plain");
			// CATEGORY_DEFAULT is needed because an implicit startActivity only resolves to
			// activities whose filter declares that category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pm.addIntentFilterForActivity(viewer, filter);
		}
	}

	/** The text of the file the viewer chooser offers, once downloaded. */
	private static String chosenFileText() throws Exception {
		// Fails unless the next started intent is a chooser. Its wrapped view intent must carry a
		// file-path URI, which is read back as UTF-8.
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8");
	}

	/**
	 * Returns the first account whose provider type matches. If there is none it throws an
	 * AssertionError carrying the type, so a bad fixture fails with its name.
	 */
	private Model.Account account(String type) {
		for (Model.Account a : server.model().accounts(USER))
			if (a.provider.type.equals(type))
				return a;
		throw new AssertionError(type);
	}

	@Test
	public void searchFromTheWelcomeTileShowsWhatTheAccountsHoldWithProviderIcons() {
		welcome.findViewById(R.id.welcome_search_clickable).performClick();
		ContentSearchActivity search = search((ContentSearchActivity) follow(), "garden");
		// "garden" matches three items: one mail and two documents, each checked for its provider
		// icon below.
		assertEquals(3, search.getListView().getCount());
		assertEquals(R.drawable.ic_provider_mail, providerIcon(row(search, "Garden visit")));
		assertEquals(R.drawable.ic_provider_docs, providerIcon(row(search, "plan.txt")));
		assertEquals(R.drawable.ic_provider_docs, providerIcon(row(search, "garden.jpg")));
	}

	@Test
	public void aSearchWithoutResultsShowsItsToast() {
		search(launch(ContentSearchActivity.class, null), "zebra");
		assertEquals("No results.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSearchTheServerRefusesShowsTheErrorDialog() {
		// Changing the password on the server makes the stored credentials stale, so the server
		// refuses the search and the authentication error dialog appears.
		server.model().user(USER).password = "changed";
		search(launch(ContentSearchActivity.class, null), "garden");
		assertEquals("Your email address or password was not accepted.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aPhotoResultOpensTheViewerWithTheResultPhotos() {
		ContentSearchActivity search = search(launch(ContentSearchActivity.class, null), "holidays");
		row(search, "hills.jpg").performClick();
		Activity viewer = follow();
		// hills.jpg is the third of the three photo results, so the viewer opens on "3 Of 3". The
		// photo list extra holds all three, and the last one belongs to the first album of the
		// photos account.
		assertEquals("3 Of 3", viewer.getTitle().toString());
		ArrayList<Photo> photos = viewer.getIntent().getParcelableArrayListExtra(ViewImageActivity.EXTRA_PHOTO_LIST);
		assertEquals(account("photos").albums.get(0).id, photos.get(2).getAlbumId());
	}

	@Test
	public void aDocumentResultIsDownloadedAndOfferedToTheViewers() throws Exception {
		installTextViewers();
		ContentSearchActivity search = search(launch(ContentSearchActivity.class, null), "kick-off");
		row(search, "plan.txt").performClick();
		assertTrue(chosenFileText().startsWith("Project plan"));
	}

	@Test
	public void theAllTypesSearchSharesOneSelectedPhotoAndNothingSelectedShowsTheToast() {
		ContentSearchActivity search = search(launch(ContentSearchActivity.class, null), "holidays");
		// Menu.FIRST is the share item. With nothing checked it only shows the toast.
		shadowOf(search).clickMenuItem(Menu.FIRST);
		assertEquals("Select photos or documents to share.", ShadowToast.getTextOfLatestToast());
		// Two photos are checked, yet the service's selection afterwards holds just one entry,
		// hills.jpg.
		select(search, "beach.jpg");
		select(search, "hills.jpg");
		shadowOf(search).clickMenuItem(Menu.FIRST);
		Intent share = nextStarted();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(Content.TYPE_PHOTO, share.getIntExtra(ShareActivity.EXTRA_SHARE_LIST_TYPE, 0));
		assertEquals("hills.jpg", ValtaRenService.getInstance().getSelectedPhotos().get(0).getDisplayText());
		assertEquals(1, ValtaRenService.getInstance().getSelectedPhotos().size());
	}

	@Test
	public void theProvidersScreensSearchOneTypeAndShareSeveral() {
		launch(PhotoProvidersActivity.class, null).onSearchRequested();
		// An empty query returns every item of the screen's one type: five photos here and seven
		// documents below.
		PhotosSearchActivity photos = search((PhotosSearchActivity) follow(), "");
		launch(DocumentProvidersActivity.class, null).onSearchRequested();
		DocumentsSearchActivity documents = search((DocumentsSearchActivity) follow(), "");
		assertEquals(5, photos.myContents.size());
		assertEquals(5, photos.getListPhotos().size());
		assertEquals(7, documents.myContents.size());
		select(documents, "readme.txt");
		select(documents, "plan.txt");
		shadowOf(documents).clickMenuItem(Menu.FIRST);
		DeviceContacts.install();
		Activity share = follow();
		((TextView) share.findViewById(R.id.share_to)).setText("kim@example.com");
		share.findViewById(R.id.share_button).performClick();
		// The share screen finishes once the upload is done. Only then are the toast and the
		// server's recorded share, with its two items, checked.
		waitUntil(() -> share.isFinishing());
		assertEquals("2 item(s) shared, 0 failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, server.model().shares().get(0).request.optJSONArray("items").length());
	}

	@Test
	public void theRecentTileShowsTheLastMonthAtOnce() {
		welcome.findViewById(R.id.welcome_recent_content_clickable).performClick();
		ContentSearchActivity recent = (ContentSearchActivity) follow();
		// Looking up a document row first shows the recent list has loaded before its contents are
		// counted.
		row(recent, "readme.txt");
		assertEquals(12, recent.myContents.size());
		// Twelve items, none of them the old invoice document, which falls outside the recent
		// period.
		for (Content c : recent.myContents)
			assertFalse(c instanceof Document && ((Document) c).getName().equals("old-invoice.txt"));
	}

	@Test
	public void recentContentOpensAPhotoADocumentAndAMail() throws Exception {
		installTextViewers();
		RecentContentActivity recent = launch(RecentContentActivity.class, null);
		row(recent, "birthday.jpg").performClick();
		assertEquals("1 Of 1", follow().getTitle().toString());
		row(recent, "readme.txt").performClick();
		assertTrue(chosenFileText().startsWith("Welcome to your documents"));
		row(recent, "Garden visit").performClick();
		ViewEmailActivity mail = (ViewEmailActivity) follow();
		assertTrue(screenText(mail).contains("alice@mail.example (Alice Brook)"));
		assertEquals("tickets.pdf", mail.email.getAttachments().get(0).getAttachmentName());
	}

	@Test
	public void noRecentContentSaysSo() {
		server.model().addUser("new@example.com", "secret2", "New");
		// Credentials are set directly on UserMgr instead of stored, so the screen opens without
		// passing through login.
		UserMgr.getInstance().setCredentials(Credentials.makeUserCredentials("new@example.com", "secret2"));
		RecentContentActivity recent = launch(RecentContentActivity.class, null);
		waitUntil(() -> recent.getCurrentTask() == null);
		assertEquals("No recent content.", ((TextView) recent.getListView().getEmptyView()).getText().toString());
	}

	@Test
	public void aMailGoneFromTheMailboxIsNoLongerAvailable() {
		ContentSearchActivity search = search(launch(ContentSearchActivity.class, null), "tickets");
		RecentContentActivity recent = launch(RecentContentActivity.class, null);
		// The recent row is fetched while the mail still exists. Clearing the mailbox afterwards
		// makes both the search path and the recent path find the mail gone.
		View recentRow = row(recent, "Garden visit");
		account("email").mailbox.clear();
		row(search, "Garden visit").performClick();
		waitUntil(() -> search.getCurrentTask() == null);
		// The search screen reports the missing mail with a toast, while the recent screen below
		// uses a dialog.
		assertEquals("This mail is no longer available.", ShadowToast.getTextOfLatestToast());
		recentRow.performClick();
		waitUntil(() -> recent.getCurrentTask() == null);
		assertEquals("This mail is no longer available.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aMailShowsItsHeadersAndBodyAndRepliesOrForwards() {
		ContentSearchActivity search = search(launch(ContentSearchActivity.class, null), "picnic photos");
		row(search, "Photos from the picnic").performClick();
		ViewEmailActivity mail = (ViewEmailActivity) follow();
		// (?s) lets the dots match across newlines. The header must show the sender, then USER as
		// recipient, then a date in digits/digits/digits form.
		assertTrue(screenText(mail).matches("(?s).*bob@mail.example \\(Bob Reed\\)\n" + USER + "\n\\d+/\\d+/\\d+ .*"));
		WebView body = (WebView) mail.findViewById(R.id.email_body_webview);
		// The body is loaded into the WebView through loadDataWithBaseURL, whose last data the
		// shadow keeps.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("The cake was great!"));
		mail.replyButtonClick(null);
		// Each button's intent is taken right after its click so the three started intents cannot
		// be confused.
		Intent reply = nextStarted();
		mail.replyAllButtonClick(null);
		Intent replyAll = nextStarted();
		mail.forwardButtonClick(null);
		Intent forward = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, reply.getAction());
		assertEquals("Re: Photos from the picnic", reply.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("bob@mail.example (Bob Reed)", reply.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Reply-all addresses two recipients, while the plain reply goes to the sender only.
		assertEquals(2, replyAll.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		assertEquals("Fwd: Photos from the picnic", forward.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(forward.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("The cake was great!"));
	}
}
