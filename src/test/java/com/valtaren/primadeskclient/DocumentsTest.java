/*
 * Drives the document screens against the stub server. Each test signs in, opens an account or the
 * device storage, selects rows by long click and picks menu items, then checks the screen, toasts
 * or dialogs against the server model's node tree or the files on external storage. signIn runs
 * after the base class has reset the server and the app's statics, and adds one user with one
 * account whose id is kept in dropbox. Copy and paste go through ValtaRenService's static
 * selection, which signIn clears.
 */
package com.valtaren.primadeskclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.aviary.android.feather.FeatherActivity;
import com.valtaren.stubserver.Model;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** One account's folders, their documents and what is done with them. */
public class DocumentsTest extends AppTestCase {
	private static final String USER = "dora@example.com";
	/**
	 * Holds the id the model gave the account added in signIn. The model fills that account with
	 * the files and folders the tests read, such as readme.txt and Projects.
	 */
	private String dropbox;

	@Before
	public void signIn() {
		// External storage must be mounted before any screen saves to it or lists it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ValtaRenService.getInstance().setSelectedDocuments(null);
		server.model().addUser(USER, "secret1", "Dora");
		dropbox = server.model().addAccount(USER, 134, "Dropbox").id;
		// With stored credentials, LoginActivity signs in by itself and starts WelcomeActivity,
		// which follow launches and the assert checks.
		Credentials.makeUserCredentials(USER, "secret1").store(RuntimeEnvironment.getApplication());
		launch(LoginActivity.class, null);
		assertEquals(WelcomeActivity.class, follow().getClass());
	}

	private static DocumentsActivity open(String accountId, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentsActivity.class);
		// The name passed here starts the crumb path, as the crumb asserts show.
		intent.putExtra(DocumentsActivity.EXTRA_PROVIDER, accountId);
		intent.putExtra(DocumentsActivity.EXTRA_PROVIDER_NAME, name);
		return shown(launch(DocumentsActivity.class, intent));
	}

	/** Waits for the folder's list. */
	private static DocumentsActivity shown(DocumentsActivity activity) {
		// Both conditions must hold. Callers call this after each click into a folder or back,
		// before reading rows.
		waitUntil(() -> activity.myContentsValid && activity.getCurrentTask() == null);
		return activity;
	}

	private static void select(Activity activity, String... names) {
		// A long click marks the row as selected for the menu actions; row() first waits for each
		// name to be listed.
		for (String name : names)
			row(activity, name).performLongClick();
	}

	private static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	/** Another app on the device that takes the action on the type (and scheme). */
	private static void installApp(String pkg, String action, String type, String scheme) throws Exception {
		// The filter needs CATEGORY_DEFAULT, since implicit activity starts resolve only to
		// filters that carry it. A filter with a type but no scheme matches only content: and
		// file: data, so streaming over http passes the scheme.
		ComponentName component = new ComponentName(pkg, pkg + ".Main");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		if (scheme != null)
			filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(component, filter);
	}

	/** The document or folder of the account at the names' path. */
	private Model.Node node(String accountId, String... names) {
		// A missing name makes the rest of the walk null, so a removed document reads as null
		// instead of throwing.
		Model.Node node = server.model().account(accountId).root;
		for (String name : names)
			node = node == null ? null : node.child(name);
		return node;
	}

	private static File sdFile(String path, String text) throws Exception {
		// Paths are relative to the external storage root; empty text gives a zero-length file.
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		// Both read overloads decode UTF-8, so a local file and a model node compare as strings.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String read(Model.Node node) {
		return new String(node.bytes, StandardCharsets.UTF_8);
	}

	// ---- one test per job

	@Test
	public void browseFoldersUpAndDown() {
		Activity providers = launch(DocumentProvidersActivity.class, null);
		waitUntil(() -> screenText(providers).contains("Dropbox"));
		row(providers, "Dropbox").performClick();
		DocumentsActivity documents = shown((DocumentsActivity) follow());
		assertTrue(screenText(documents).contains("readme.txt"));
		row(documents, "Projects").performClick();
		shown(documents);
		assertEquals("Dropbox/Projects", documents.crumbTextView.getText().toString());
		assertTrue(screenText(documents).contains("plan.txt"));
		// Back moves up one folder instead of finishing, as the crumb then shows.
		documents.onBackPressed();
		shown(documents);
		assertEquals("Dropbox", documents.crumbTextView.getText().toString());
		assertTrue(screenText(documents).contains("readme.txt"));
	}

	@Test
	public void openADocumentOffersTheAppsThatViewIt() throws Exception {
		installApp("com.example.reader", Intent.ACTION_VIEW, "text/plain", null);
		installApp("com.example.notes", Intent.ACTION_VIEW, "text/plain", null);
		DocumentsActivity documents = open(dropbox, "Dropbox");
		row(documents, "readme.txt").performClick();
		// The intent started is a chooser, and the view intent sits in its EXTRA_INTENT.
		Intent view = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", view.getType());
		File file = new File(view.getData().getPath());
		// The document is first downloaded into the activity's private files folder, and the
		// viewed file must hold the server's bytes.
		assertEquals(documents.getFilesDir(), file.getParentFile());
		assertEquals(read(node(dropbox, "readme.txt")), read(file));
	}

	@Test
	public void downloadSelectedDocumentsIntoTheCrumbsFolder() throws Exception {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		row(documents, "Projects").performClick();
		shown(documents);
		select(documents, "plan.txt", "budget.csv");
		menu(documents, DocumentsActivity.MENU_DOWNLOAD);
		// The toast marks the end of the download of both files.
		waitUntil(() -> documents.getString(R.string.doc_saved).equals(ShadowToast.getTextOfLatestToast()));
		// Downloads land under "Valtaren documents", then the account name, then the crumb path.
		File folder = new File(Environment.getExternalStorageDirectory(), "Valtaren documents/Dropbox/Projects");
		assertEquals(read(node(dropbox, "Projects", "plan.txt")), read(new File(folder, "plan.txt")));
		assertEquals(read(node(dropbox, "Projects", "budget.csv")), read(new File(folder, "budget.csv")));
	}

	@Test
	public void uploadAFileIntoTheFolderShown() throws Exception {
		File notes = sdFile("notes.txt", "call the plumber");
		DocumentsActivity documents = open(dropbox, "Dropbox");
		row(documents, "Projects").performClick();
		shown(documents);
		menu(documents, DocumentsActivity.MENU_UPLOAD);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Delivers the picker's answer as if the file had been chosen; row then waits until the
		// refreshed list shows it.
		shadowOf(documents).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
		row(documents, "notes.txt");
		assertEquals("call the plumber", read(node(dropbox, "Projects", "notes.txt")));
	}

	private static void newFolder(DocumentsActivity documents, String name) {
		menu(documents, DocumentsActivity.MENU_NEW_FOLDER);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		row(documents, name);
	}

	@Test
	public void createAFolder() {
		newFolder(open(dropbox, "Dropbox"), "Invoices");
		assertTrue(node(dropbox, "Invoices").folder);
	}

	@Test
	public void deleteSelectedDocuments() {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		select(documents, "old-invoice.txt", "garden.jpg");
		menu(documents, DocumentsActivity.MENU_DELETE);
		// Deleting asks first, and the positive button confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> !screenText(documents).contains("garden.jpg"));
		assertTrue(screenText(documents).contains("readme.txt"));
		assertEquals(null, node(dropbox, "garden.jpg"));
		assertEquals(null, node(dropbox, "old-invoice.txt"));
	}

	@Test
	public void copyDocumentsIntoAnotherAccount() {
		String box = server.model().addAccount(USER, 122, "Box").id;
		DocumentsActivity documents = open(dropbox, "Dropbox");
		// The selection mixes a document and a folder, so paste must copy the folder with its
		// content; the copied folder is checked to hold one child.
		select(documents, "readme.txt", "Music");
		menu(documents, DocumentsActivity.MENU_COPY);
		DocumentsActivity other = open(box, "Box");
		row(other, "Projects").performClick();
		shown(other);
		menu(other, DocumentsActivity.MENU_PASTE);
		row(other, "readme.txt");
		assertEquals(read(node(dropbox, "readme.txt")), read(node(box, "Projects", "readme.txt")));
		assertEquals(1, node(box, "Projects", "Music").children.size());
	}

	/** Edits the document in the editor app; returns the chooser the app started. */
	private static Intent editInAnotherApp(DocumentsActivity documents, String name) throws Exception {
		// One editor is installed; the intent returned is the chooser that wraps the edit intent.
		installApp("com.example.editor", Intent.ACTION_EDIT, "text/plain", null);
		select(documents, name);
		menu(documents, DocumentsActivity.MENU_EDIT);
		return nextStarted();
	}

	@Test
	public void editADocumentInAnotherAppPutsTheChangeBack() throws Exception {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		Intent chooser = editInAnotherApp(documents, "readme.txt");
		Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// Writes the change straight into the local copy the edit intent points at, as the editor
		// app would.
		Files.write(new File(edit.getData().getPath()).toPath(), "Edited welcome.".getBytes(StandardCharsets.UTF_8));
		// RESULT_OK for the chooser's request makes the app check the copy and upload it; the wait
		// ends when the server holds the new text.
		shadowOf(documents).receiveResult(chooser, Activity.RESULT_OK, null);
		waitUntil(() -> "Edited welcome.".equals(read(node(dropbox, "readme.txt"))));
	}

	@Test
	public void streamAudioFromTheServer() throws Exception {
		installApp("com.example.player", Intent.ACTION_VIEW, "audio/*", "http");
		DocumentsActivity documents = open(dropbox, "Dropbox");
		row(documents, "Music").performClick();
		shown(documents);
		select(documents, "lullaby.mp3");
		menu(documents, DocumentsActivity.MENU_STREAM);
		Intent play = nextStarted();
		assertEquals("audio/*", play.getType());
		// The stream comes from the server itself: the URL is the base URI followed by
		// getStream.action with the file's path.
		assertTrue(play.getDataString().startsWith(documents.getString(R.string.valtaren_uri) + "valtaren/getStream.action?filePath=pd/"));
		// Reads the stream over HTTP from the stub server and compares it with the model's bytes.
		try (InputStream in = new URL(play.getDataString()).openStream()) {
			assertEquals(read(node(dropbox, "Music", "lullaby.mp3")), new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
		}
	}

	private ShareActivity share(String... names) {
		// The contacts hold one address for the recipient field to complete from.
		DeviceContacts.install("sam@example.com");
		DocumentsActivity documents = open(dropbox, "Dropbox");
		select(documents, names);
		menu(documents, DocumentsActivity.MENU_SHARE);
		return (ShareActivity) follow();
	}

	@Test
	public void shareSelectedDocuments() {
		ShareActivity share = share("readme.txt", "garden.jpg");
		((EditText) share.findViewById(R.id.share_to)).setText("sam@example.com");
		share.findViewById(R.id.share_button).performClick();
		waitUntil(share::isFinishing);
		assertEquals("2 item(s) shared, 0 failed.", ShadowToast.getTextOfLatestToast());
		// One share request carries both items. Two mails go out: first to the recipient, with the
		// share's id as ref, then to the signed-in user.
		assertEquals(1, server.model().shares().size());
		assertEquals(2, server.model().shares().get(0).request.optJSONArray("items").length());
		List<Model.Mail> mails = server.model().outbox();
		assertEquals(2, mails.size());
		assertEquals("sam@example.com", mails.get(0).to);
		assertTrue(mails.get(0).body.contains("ref=" + server.model().shares().get(0).id));
		assertEquals(USER, mails.get(1).to);
	}

	@Test
	public void sentImagesAreUploadedAfterLogin() throws Exception {
		ArrayList<Uri> files = new ArrayList<Uri>();
		files.add(Uri.fromFile(sdFile("DCIM/a.jpg", "jpeg a")));
		files.add(Uri.fromFile(sdFile("DCIM/b.png", "png b")));
		// Shared files reach LoginActivity as a SEND_MULTIPLE intent. After sign-in it asks where
		// to upload, and the first item leads to the account list.
		launch(LoginActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
		String where = RuntimeEnvironment.getApplication().getString(R.string.where_to_upload);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& where.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity providers = follow();
		assertEquals(DocumentProvidersActivity.class, providers.getClass());
		row(providers, "Dropbox").performClick();
		DocumentsActivity documents = shown((DocumentsActivity) follow());
		row(documents, "Projects").performClick();
		shown(documents);
		// No picker result is given here: the files shared at sign-in are uploaded into the folder
		// shown.
		menu(documents, DocumentsActivity.MENU_UPLOAD);
		row(documents, "b.png");
		assertEquals("jpeg a", read(node(dropbox, "Projects", "a.jpg")));
		assertEquals("png b", read(node(dropbox, "Projects", "b.png")));
	}

	// ---- rules, branches and error paths

	@Test
	public void sdCardFoldersAreTheDevicesFolders() throws Exception {
		sdFile("Music/song.mp3", "tune");
		// Account id "1" opened with the name SDCard browses the external storage, as the crumb
		// and the listed song.mp3 show.
		DocumentsActivity documents = open("1", "SDCard");
		row(documents, "Music").performClick();
		shown(documents);
		assertEquals("SDCard/Music", documents.crumbTextView.getText().toString());
		assertTrue(screenText(documents).contains("song.mp3"));
	}

	@Test
	public void openingOrEditingAnEmptySdCardFileKeepsIt() throws Exception {
		installApp("com.example.reader", Intent.ACTION_VIEW, "text/plain", null);
		installApp("com.example.notes", Intent.ACTION_VIEW, "text/plain", null);
		installApp("com.example.editor", Intent.ACTION_EDIT, "text/plain", null);
		File blank = sdFile("blank.txt", "");
		DocumentsActivity sdCard = open("1", "SDCard");
		row(sdCard, "blank.txt").performClick();
		// An empty file is refused with a toast and is not removed.
		assertEquals("File blank.txt contains no data", ShadowToast.getTextOfLatestToast());
		assertTrue(blank.exists());
		select(sdCard, "blank.txt");
		// Resets the toasts so the next assert sees the toast from the edit, not the one from
		// opening.
		ShadowToast.reset();
		menu(sdCard, DocumentsActivity.MENU_EDIT);
		assertEquals("File blank.txt contains no data", ShadowToast.getTextOfLatestToast());
		assertTrue(blank.exists());
	}

	@Test
	public void expiredSignInLeadsToTheSignInAgain() {
		// The model rejects this account's sign-in, so opening the account must start the OAuth
		// activity with the account's beginoauth redirect.
		server.model().expireSignIn(dropbox);
		launch(DocumentsActivity.class, new Intent().putExtra(DocumentsActivity.EXTRA_PROVIDER, dropbox)
				.putExtra(DocumentsActivity.EXTRA_PROVIDER_NAME, "Dropbox"));
		Intent signIn = nextStarted();
		assertEquals(AddOAuthProviderAuthorizationActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals("/valtaren/rs/providerAccount/" + dropbox + "/beginoauth",
				signIn.getStringExtra(AddOAuthProviderAuthorizationActivity.EXTRA_REDIRECT_URL));
	}

	@Test
	public void aDocumentNoAppViewsIsNotDownloaded() {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		row(documents, "readme.txt").performClick();
		assertEquals("No application available to edit or view  readme.txt", ShadowToast.getTextOfLatestToast());
		// No viewer is installed, so nothing is downloaded into the files folder.
		assertEquals(0, documents.getFilesDir().list().length);
	}

	@Test
	public void downloadOneDocument() throws Exception {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		select(documents, "readme.txt");
		menu(documents, DocumentsActivity.MENU_DOWNLOAD);
		waitUntil(() -> "Document readme.txt saved to sd".equals(ShadowToast.getTextOfLatestToast()));
		File file = new File(Environment.getExternalStorageDirectory(), "Valtaren documents/Dropbox/readme.txt");
		assertEquals(read(node(dropbox, "readme.txt")), read(file));
	}

	/** Downloads plan.txt and then budget.csv once the one named is gone from the account. */
	private void downloadTwoWithOneGone(String gone) {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		row(documents, "Projects").performClick();
		shown(documents);
		select(documents, "plan.txt", "budget.csv");
		Model.Node node = node(dropbox, "Projects", gone);
		// Removes the node from the model after the rows were selected, so the app still asks for
		// it. Whichever of the two is gone, the run ends with the no-such-file dialog.
		node.parent.children.remove(node);
		menu(documents, DocumentsActivity.MENU_DOWNLOAD);
		waitUntil(() -> documents.getCurrentTask() == null);
		assertEquals(documents.getString(R.string.http_error_no_such_file),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void aDocumentRemovedMeanwhileIsReportedMissing() {
		downloadTwoWithOneGone("budget.csv");
	}

	@Test
	public void aDocumentRemovedMeanwhileIsReportedMissingThoughTheNextArrives() {
		downloadTwoWithOneGone("plan.txt");
	}

	@Test
	public void aFileGoneMeanwhileFailsTheUploadThoughTheNextArrives() throws Exception {
		sdFile("notes.txt", "call the plumber");
		sdFile("todo.txt", "buy seeds");
		DocumentsActivity sdCard = open("1", "SDCard");
		select(sdCard, "notes.txt", "todo.txt");
		menu(sdCard, DocumentsActivity.MENU_COPY);
		// Deletes the local file behind the first copied entry, so its upload fails and the I/O
		// error dialog is shown.
		new File(ValtaRenService.getInstance().getSelectedDocuments().get(0).getValtaRenPath()).delete();
		DocumentsActivity documents = open(dropbox, "Dropbox");
		menu(documents, DocumentsActivity.MENU_PASTE);
		waitUntil(() -> documents.getCurrentTask() == null);
		assertEquals(documents.getString(R.string.http_error_message_io),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void actionsOnSelectedDocumentsNeedASelection() {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		menu(documents, DocumentsActivity.MENU_DELETE);
		assertEquals(documents.getString(R.string.documents_none_selected), ShadowToast.getTextOfLatestToast());
		// The delete confirmation is not shown without a selection.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void createAFolderOnTheSdCard() {
		newFolder(open("1", "SDCard"), "Letters");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Letters").isDirectory());
	}

	@Test
	public void pasteWithNothingCopied() {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		menu(documents, DocumentsActivity.MENU_PASTE);
		// signIn cleared the copied selection, so paste has nothing to paste.
		assertEquals(documents.getString(R.string.documents_none_copied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pasteSdCardFilesIntoAnAccountUploadsThem() throws Exception {
		sdFile("notes.txt", "call the plumber");
		DocumentsActivity sdCard = open("1", "SDCard");
		select(sdCard, "notes.txt");
		menu(sdCard, DocumentsActivity.MENU_COPY);
		DocumentsActivity documents = open(dropbox, "Dropbox");
		menu(documents, DocumentsActivity.MENU_PASTE);
		row(documents, "notes.txt");
		assertEquals("call the plumber", read(node(dropbox, "notes.txt")));
	}

	@Test
	public void pasteAccountDocumentsOnTheSdCardDownloadsThem() throws Exception {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		select(documents, "readme.txt");
		menu(documents, DocumentsActivity.MENU_COPY);
		DocumentsActivity sdCard = open("1", "SDCard");
		menu(sdCard, DocumentsActivity.MENU_PASTE);
		row(sdCard, "readme.txt");
		// Pasting into the storage root downloads the document there.
		assertEquals(read(node(dropbox, "readme.txt")), read(new File(Environment.getExternalStorageDirectory(), "readme.txt")));
	}

	@Test
	public void pasteSdCardFilesIntoAnotherSdCardFolderCopiesThem() throws Exception {
		sdFile("notes.txt", "call the plumber");
		// Creates the Letters folder on the storage so it can be opened as the paste target.
		sdFile("Letters/.keep", "");
		DocumentsActivity sdCard = open("1", "SDCard");
		select(sdCard, "notes.txt");
		menu(sdCard, DocumentsActivity.MENU_COPY);
		row(sdCard, "Letters").performClick();
		shown(sdCard);
		menu(sdCard, DocumentsActivity.MENU_PASTE);
		row(sdCard, "notes.txt");
		assertEquals("call the plumber", read(new File(Environment.getExternalStorageDirectory(), "Letters/notes.txt")));
	}

	@Test
	public void aPutBackTheServerRefusesIsReported() throws Exception {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		row(documents, "Projects").performClick();
		shown(documents);
		Intent chooser = editInAnotherApp(documents, "plan.txt");
		File copy = new File(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
		Files.write(copy.toPath(), "Edited plan.".getBytes(StandardCharsets.UTF_8));
		Model.Node projects = node(dropbox, "Projects");
		// Removing Projects from the model makes the put-back answer 404. The dialog reports that
		// code, and the local copy is deleted anyway.
		projects.parent.children.remove(projects);
		shadowOf(documents).receiveResult(chooser, Activity.RESULT_OK, null);
		waitUntil(() -> documents.getCurrentTask() == null);
		assertEquals(documents.getString(R.string.http_error_message_code, 404),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(copy.exists());
	}

	@Test
	public void foldersDoNotGoBetweenTheSdCardAndAnAccount() throws Exception {
		sdFile("Letters/note.txt", "call the plumber");
		DocumentsActivity documents = open(dropbox, "Dropbox");
		select(documents, "Music");
		// A folder is refused three ways, each with the files-only toast: download, pasting
		// account folders on the storage, and pasting a storage folder into an account.
		menu(documents, DocumentsActivity.MENU_DOWNLOAD);
		assertEquals(documents.getString(R.string.documents_files_only), ShadowToast.getTextOfLatestToast());
		menu(documents, DocumentsActivity.MENU_COPY);
		DocumentsActivity sdCard = open("1", "SDCard");
		menu(sdCard, DocumentsActivity.MENU_PASTE);
		assertEquals(documents.getString(R.string.documents_files_only), ShadowToast.getTextOfLatestToast());
		select(sdCard, "Letters");
		menu(sdCard, DocumentsActivity.MENU_COPY);
		menu(documents, DocumentsActivity.MENU_PASTE);
		assertEquals(documents.getString(R.string.documents_files_only), ShadowToast.getTextOfLatestToast());
		// Waits until both activities are idle, then checks that nothing was created on either
		// side.
		waitUntil(() -> documents.getCurrentTask() == null && sdCard.getCurrentTask() == null);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Valtaren documents/Dropbox/Music").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Music").exists());
		assertEquals(null, node(dropbox, "Letters"));
	}

	@Test
	public void anUnchangedDocumentIsNotPutBack() throws Exception {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		long before = node(dropbox, "readme.txt").date;
		// The copy is never written, so the app finds it unchanged and the server's date stays the
		// same.
		shadowOf(documents).receiveResult(editInAnotherApp(documents, "readme.txt"), Activity.RESULT_OK, null);
		waitUntil(() -> documents.getCurrentTask() == null);
		assertEquals(before, node(dropbox, "readme.txt").date);
	}

	@Test
	public void editAnImageInThePhotoEditorPutsItBack() throws Exception {
		DocumentsActivity documents = open(dropbox, "Dropbox");
		long before = node(dropbox, "garden.jpg").date;
		select(documents, "garden.jpg");
		menu(documents, DocumentsActivity.MENU_PHOTO_EDIT);
		Intent edit = nextStarted();
		// The stand-in editor writes the same image: the file's date tells it changed.
		Thread.sleep(50);
		// Runs the editor on the app's edit intent, then hands its result code and intent back to
		// the documents activity, as returning from it would.
		Activity editor = launch(FeatherActivity.class, edit);
		shadowOf(documents).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		waitUntil(() -> node(dropbox, "garden.jpg").date > before);
	}

	@Test
	public void shareWithNoRecipientAsksForOne() {
		ShareActivity share = share("readme.txt");
		share.findViewById(R.id.share_button).performClick();
		assertEquals(share.getString(R.string.share_to_empty),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No share reaches the server when the recipient is empty.
		assertTrue(server.model().shares().isEmpty());
	}

	@Test
	public void anOpenedFileGoesStraightToTheDocumentAccounts() throws Exception {
		File notes = sdFile("notes.txt", "call the plumber");
		// A single file opened with the app goes past sign-in straight to the account list,
		// carrying the file's Uri in EXTRA_DOCUMENTS_TO_COPY.
		launch(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)));
		Intent providers = nextStarted();
		assertEquals(DocumentProvidersActivity.class.getName(), providers.getComponent().getClassName());
		assertEquals(Uri.fromFile(notes), providers.getParcelableArrayListExtra(DocumentsActivity.EXTRA_DOCUMENTS_TO_COPY).get(0));
	}
}
