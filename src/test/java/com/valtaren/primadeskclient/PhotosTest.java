/*
 * Drives the photo screens end to end under Robolectric against a stub server model. Each test
 * seeds the model or a device media store, launches or follows activities, and clicks views and
 * menu items. Results are handed back between activities by hand with receiveResult. Tests then
 * wait for titles, toasts or dialogs before checking the model, files or broadcasts. The photos
 * field set by addAnn is shared by the helpers, so addAnn or logIn must run before album is used.
 * A title such as Holidays(3), a name with a count in parentheses, is the usual sign that a list
 * has loaded.
 */
package com.valtaren.primadeskclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtaren.primadeskclient.imagezoom.ImageViewTouch;
import com.valtaren.stubserver.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import uk.co.jasonfry.android.tools.util.NfcUtil;

/** Photos: browse, view, edit, copy, delete, e-mail, NFC, share, share-in and the image cache. */
public class PhotosTest extends AppTestCase {

	/**
	 * Set by addAnn; until then it is null and album() throws a NullPointerException.
	 */
	private Model.Account photos;

	/** Ann, whose credentials the app keeps, has one photo account holding the seeded albums. */
	private void addAnn() {
		// Set first so that Environment.getExternalStorageState reports MEDIA_MOUNTED to
		// everything the test later starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.model().addUser("ann@example.com", "secret1", "Ann");
		photos = server.model().addAccount("ann@example.com", 111, "Ann Photos");
		// The credentials are stored before any activity launches, which logIn relies on to reach
		// WelcomeActivity with no login form.
		Credentials.makeUserCredentials("ann@example.com", "secret1").store(RuntimeEnvironment.getApplication());
	}

	/** Starts the app, which logs ann in. */
	private WelcomeActivity logIn() {
		addAnn();
		launch(LoginActivity.class, null);
		// Throws ClassCastException if the first activity LoginActivity starts is not
		// WelcomeActivity.
		return (WelcomeActivity) follow();
	}

	private Model.Album album(int index) {
		// This is the model's live list: index 0 is Holidays and 1 is Family, as the tests' titles
		// and toasts show. Tests change the album contents through it directly.
		return photos.albums.get(index);
	}

	/** Opens an album's grid as AlbumActivity does, once its photos are in. */
	private PhotoStreamActivity openGrid(String account, String albumId, String albumName) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoStreamActivity.class)
				.putExtra("com.valtaren.primadeskclient.provider", account)
				.putExtra("com.valtaren.primadeskclient.album", albumId)
				.putExtra("com.valtaren.primadeskclient.albumName", albumName);
		PhotoStreamActivity grid = launch(PhotoStreamActivity.class, intent);
		// The regex accepts any count in parentheses, so it does not check how many photos
		// arrived.
		waitUntil(() -> grid.getTitle().toString().matches(".*\\(\\d+\\)"));
		return grid;
	}

	/** Logs in and opens the first album: Holidays, with beach.jpg, harbour.jpg and hills.jpg. */
	private PhotoStreamActivity openHolidays() {
		logIn();
		return openGrid(photos.id, album(0).id, "Holidays");
	}

	/** The image view of a grid cell on screen. */
	private static ImageView cell(PhotoStreamActivity grid, int position) {
		GridView gridView = (GridView) grid.findViewById(R.id.photoGrid);
		// Children exist only once the grid has laid out cells, so position 2 waits for at least
		// 3. The position counts on-screen children, not adapter items.
		waitUntil(() -> gridView.getChildCount() > position);
		return (ImageView) gridView.getChildAt(position).findViewById(R.id.thumbImage);
	}

	/** Opens the viewer on the photo of a grid cell (a long press). */
	private static ViewImageActivity view(PhotoStreamActivity grid, int position) {
		cell(grid, position).performLongClick();
		// The long press must start ViewImageActivity, and callers only get the viewer back once
		// its photo bitmap is showing.
		ViewImageActivity viewer = (ViewImageActivity) follow();
		ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.photoImageView);
		waitUntil(() -> showsImage(image));
		return viewer;
	}

	/** Whether the view shows an image (a cleared cell holds a drawable without a bitmap). */
	private static boolean showsImage(ImageView view) {
		// The instanceof check alone would count a cleared cell as loaded, so the bitmap must be
		// non-null as well.
		return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	private static void chooseDeleteInMenuDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the newest alert dialog is taken as the delete confirmation, which needs the
		// delete menu item to open a list dialog.
		shadowOf(dialog).clickOnItem(0);
	}

	/** Whether the app asked the media scanner for the file (the platform refuses an app's MEDIA_MOUNTED). */
	private static boolean scanRequested(File file) {
		// Looks through every broadcast the application sent during the test, and needs both the
		// scan action and the file's own file Uri; a scan for another file does not count.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(sent.getAction()) && Uri.fromFile(file).equals(sent.getData()))
				return true;
		return false;
	}

	private static void waitForError(String message) {
		// The newest dialog is read again on every poll, so an earlier dialog with another message
		// does not end the wait.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	private static List<String> names(Model.Album album) {
		// Keeps the album's list order, so tests can compare the whole result with List.of.
		List<String> names = new ArrayList<String>();
		for (Model.Photo p : album.photos)
			names.add(p.name);
		return names;
	}

	// ---- browse

	@Test
	public void browseAccountsAlbumsAndGridWithThumbnails() {
		WelcomeActivity welcome = logIn();
		welcome.findViewById(R.id.welcome_photos_clickable).performClick();
		ProvidersActivity providers = (ProvidersActivity) follow();
		ListView accounts = providers.getListView();
		// Two rows: the cloud account at 0 and the SD card at 1, whose icon resource is checked
		// next.
		waitUntil(() -> accounts.getCount() == 2);
		// A null convertView makes the adapter build a fresh row, so its icon can be read without
		// the row being laid out on screen.
		View sdCard = accounts.getAdapter().getView(1, null, accounts);
		assertEquals(R.drawable.ic_provider_sdcard, shadowOf(((ImageView) sdCard.findViewById(R.id.providerIcon)).getDrawable()).getCreatedFromResId());
		accounts.getAdapter().getView(0, null, accounts).performClick();
		AlbumActivity albums = (AlbumActivity) follow();
		// The account title carries its two albums; the grid title below carries the first album's
		// three photos.
		waitUntil(() -> "Ann Photos(2)".equals(albums.getTitle().toString()));
		shadowOf(albums.getListView()).performItemClick(0);
		PhotoStreamActivity grid = (PhotoStreamActivity) follow();
		waitUntil(() -> "Holidays(3)".equals(grid.getTitle().toString()));
		// Cell 2 is the third photo, so thumbnails must load past the first cells as well.
		ImageView thumbnail = cell(grid, 2);
		waitUntil(() -> showsImage(thumbnail));
	}

	@Test
	public void sdCardAlbumsAndGridComeFromTheMediaStore() throws Exception {
		// Three photos in two buckets give two albums. Row 1 turns out to be Camera with its two
		// photos, so Screenshots is listed before it.
		DeviceMediaStore media = DeviceMediaStore.install();
		media.addPhoto("Camera", "sea.jpg", Color.BLUE);
		media.addPhoto("Screenshots", "shot.jpg", Color.GRAY);
		media.addPhoto("Camera", "dune.jpg", Color.YELLOW);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
				.putExtra("com.valtaren.primadeskclient.provider", "1")
				.putExtra("com.valtaren.primadeskclient.provider.name", "SDCard");
		AlbumActivity albums = launch(AlbumActivity.class, intent);
		waitUntil(() -> "SDCard(2)".equals(albums.getTitle().toString()));
		shadowOf(albums.getListView()).performItemClick(1);
		PhotoStreamActivity grid = (PhotoStreamActivity) follow();
		waitUntil(() -> "Camera(2)".equals(grid.getTitle().toString()));
		assertTrue(showsImage(cell(grid, 1)));
	}

	// ---- view

	@Test
	public void viewerPagesAndPlaysTheSlideshow() {
		ViewImageActivity viewer = view(openHolidays(), 0);
		// The title reads position Of count, and on the first photo the previous button is hidden.
		assertEquals("1 Of 3", viewer.getTitle().toString());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.previous).getVisibility());
		View next = viewer.findViewById(R.id.next);
		int[] at = new int[2];
		next.getLocationInWindow(at);
		// at[0] plus the width must stay within the decor width, so the next button lies wholly
		// inside the window and is not clipped at the right edge.
		assertTrue(next.getWidth() > 0 && at[0] + next.getWidth() <= viewer.getWindow().getDecorView().getWidth());
		next.performClick();
		assertEquals("2 Of 3", viewer.getTitle().toString());
		viewer.findViewById(R.id.previous).performClick();
		assertEquals("1 Of 3", viewer.getTitle().toString());

		viewer.findViewById(R.id.slideshow).performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.pauseSlideshow).getVisibility());
		// The slideshow moves on its own timer, so the test polls for the next title rather than
		// asserting at once.
		waitUntil(() -> "2 Of 3".equals(viewer.getTitle().toString()));
		viewer.findViewById(R.id.pauseSlideshow).performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.slideshow).getVisibility());
	}

	@Test
	public void aTurnedViewerKeepsItsPhotoAndStopsTheSlideshowItLeft() {
		cell(openHolidays(), 0).performLongClick();
		// The viewer is built through its own ActivityController from the intent the long press
		// started, so recreate can replace it as a rotation would.
		ActivityController<ViewImageActivity> viewer = Robolectric.buildActivity(ViewImageActivity.class, nextStarted()).setup();
		ViewImageActivity turned = viewer.get();
		turned.findViewById(R.id.next).performClick();
		turned.findViewById(R.id.slideshow).performClick();
		// recreate makes a new instance; turned still points at the old one, whose slideshow was
		// left running.
		viewer.recreate();
		assertEquals("2 Of 3", viewer.get().getTitle().toString());
		// This waits 3500 ms of wall-clock time. Afterwards the old instance must still read 2 Of
		// 3, so no slideshow step may have moved it after recreate.
		long end = System.currentTimeMillis() + 3500;
		waitUntil(() -> System.currentTimeMillis() > end);
		assertEquals("2 Of 3", turned.getTitle().toString());
	}

	// ---- edit

	@Test
	public void anEditedCloudPhotoIsUploadedIntoItsAlbumAndTheAlbumReloads() {
		PhotoStreamActivity grid = openHolidays();
		ViewImageActivity viewer = view(grid, 0);
		// Kept before the edit because the grid later needs the viewer's result delivered against
		// the intent that started the viewer.
		Intent viewerIntent = viewer.getIntent();
		viewer.findViewById(R.id.editPhotoButton).performClick();
		Activity editor = follow();
		// Results are not passed between activities on their own here. The editor's result code
		// and intent are fed to the viewer by hand, together with the intent that started the
		// editor.
		shadowOf(viewer).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(nameDialog).getView();
		// The name dialog is prefilled with the photo's current name.
		assertEquals("beach.jpg", name.getText().toString());
		name.setText("beach-edited.jpg");
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(viewer::isFinishing);
		// Four photos means the three originals plus the upload: saving adds a photo and replaces
		// none.
		assertEquals(4, album(0).photos.size());

		// Only once the grid is handed the viewer's result does it reload, which the new count in
		// its title shows.
		shadowOf(grid).receiveResult(viewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		waitUntil(() -> "Holidays(4)".equals(grid.getTitle().toString()));
	}

	@Test
	public void anEditedDevicePhotoIsSavedBesideTheOriginal() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		media.addPhoto("Camera", "sea.jpg", Color.BLUE);
		ViewImageActivity viewer = view(openGrid("1", "Camera", "Camera"), 0);
		viewer.findViewById(R.id.editPhotoButton).performClick();
		Activity editor = follow();
		shadowOf(viewer).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(nameDialog).getView();
		assertEquals("sea.jpg", name.getText().toString());
		name.setText("sea-edited.jpg");
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(viewer::isFinishing);
		// The edited copy goes into the original's DCIM/Camera folder under the name typed, and
		// the media scanner is asked to scan it.
		File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/sea-edited.jpg");
		assertTrue(saved.exists());
		assertTrue(scanRequested(saved));
		// The latest toast must not be the delete-failure message.
		assertNotEquals("The photo could not be deleted.", ShadowToast.getTextOfLatestToast());
		try (Cursor rows = media.rows()) {
			// Two rows, the original and the copy, show the original was kept.
			assertEquals(2, rows.getCount());
		}
	}

	// ---- copy

	@Test
	public void copyPhotosIntoAnotherAlbum() {
		PhotoStreamActivity grid = openHolidays();
		// A plain click selects a cell, while a long press opens the viewer; cells 0 and 2 are
		// beach.jpg and hills.jpg.
		cell(grid, 0).performClick();
		cell(grid, 2).performClick();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_copyto);
		// The copy action starts an account picker. The test launches PhotoProvidersActivity with
		// that intent and sends its result back to the grid, which then starts an album picker.
		Intent pickAccount = nextStarted();
		ProvidersActivity providers = launch(PhotoProvidersActivity.class, pickAccount);
		ListView accounts = providers.getListView();
		waitUntil(() -> accounts.getCount() == 2);
		accounts.getAdapter().getView(0, null, accounts).performClick();
		shadowOf(grid).receiveResult(pickAccount, Activity.RESULT_OK, shadowOf(providers).getResultIntent());
		Intent pickAlbum = nextStarted();
		AlbumActivity albums = launch(AlbumActivity.class, pickAlbum);
		waitUntil(() -> albums.getListView().getCount() == 2);
		// Row 1 is Family, the album named in the toast below.
		shadowOf(albums.getListView()).performItemClick(1);
		shadowOf(grid).receiveResult(pickAlbum, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
		waitUntil(() -> "Photos copied to Family.".equals(ShadowToast.getTextOfLatestToast()));
		// containsAll and not equality, because Family already held photos of its own.
		assertTrue(names(album(1)).containsAll(List.of("beach.jpg", "hills.jpg")));
	}

	/** Copies the grid's first photo to the SD card's album at the index, out of the count it lists. */
	private static void copyFirstPhotoToDeviceAlbum(PhotoStreamActivity grid, int albumCount, int albumIndex) {
		cell(grid, 0).performClick();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_copyto);
		// Skips the account picker: the grid gets a hand-built result naming provider "1", the SD
		// card, as if it had been picked.
		shadowOf(grid).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent()
				.putExtra("com.valtaren.primadeskclient.provider", "1").putExtra("com.valtaren.primadeskclient.provider.name", "SDCard"));
		AlbumActivity albums = launch(AlbumActivity.class, nextStarted());
		// albumCount must equal the bucket count of the media store the caller installed, or this
		// wait never ends.
		waitUntil(() -> albums.getListView().getCount() == albumCount);
		shadowOf(albums.getListView()).performItemClick(albumIndex);
		// albums.getIntent() is the intent the grid started the album picker with, which is the
		// one it matches the result against.
		shadowOf(grid).receiveResult(albums.getIntent(), Activity.RESULT_OK, shadowOf(albums).getResultIntent());
	}

	@Test
	public void copyACloudPhotoToTheDevice() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		media.addPhoto("Camera", "sea.jpg", Color.BLUE);
		// The device has only the Camera bucket, so the album list has one row, at index 0.
		copyFirstPhotoToDeviceAlbum(openHolidays(), 1, 0);
		waitUntil(() -> "Photos copied to Camera.".equals(ShadowToast.getTextOfLatestToast()));
		try (Cursor rows = media.rows()) {
			// Two rows: sea.jpg and the copy. moveToLast takes the last row to be the copy, and
			// its DATA path must point at a non-empty file.
			assertEquals(2, rows.getCount());
			rows.moveToLast();
			assertTrue(new File(rows.getString(rows.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))).length() > 0);
		}
	}

	@Test
	public void copyADevicePhotoIntoAnotherDeviceAlbum() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		media.addPhoto("Camera", "sea.jpg", Color.BLUE);
		media.addPhoto("Screenshots", "shot.jpg", Color.GRAY);
		// With two buckets, index 1 is Screenshots, as the toast below shows. sea.jpg is copied
		// from Camera into DCIM/Screenshots under the same name.
		copyFirstPhotoToDeviceAlbum(openGrid("1", "Camera", "Camera"), 2, 1);
		waitUntil(() -> "Photos copied to Screenshots.".equals(ShadowToast.getTextOfLatestToast()));
		File copy = new File(Environment.getExternalStorageDirectory(), "DCIM/Screenshots/sea.jpg");
		assertTrue(copy.length() > 0);
		assertTrue(scanRequested(copy));
	}

	// ---- delete

	@Test
	public void deletePhotosFromTheGrid() {
		PhotoStreamActivity grid = openHolidays();
		// Cell 1 is harbour.jpg, so beach.jpg and hills.jpg remain.
		cell(grid, 1).performClick();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_delete);
		chooseDeleteInMenuDialog();
		waitUntil(() -> "1 photo(s) deleted.".equals(ShadowToast.getTextOfLatestToast()));
		// Checked straight after the toast with no further wait, so the title must already be
		// updated when the toast appears.
		assertEquals("Holidays(2)", grid.getTitle().toString());
		assertEquals(List.of("beach.jpg", "hills.jpg"), names(album(0)));
	}

	@Test
	public void deleteFromTheViewerMovesToTheNextPhoto() {
		PhotoStreamActivity grid = openHolidays();
		ViewImageActivity viewer = view(grid, 1);
		shadowOf(viewer).clickMenuItem(R.id.viewphoto_menu_delete);
		chooseDeleteInMenuDialog();
		// Deleting photo 2 of 3 moves the viewer on to the next photo, hills.jpg, which is now 2
		// of 2.
		waitUntil(() -> "Deleted photos".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2 Of 2", viewer.getTitle().toString());
		assertEquals(List.of("beach.jpg", "hills.jpg"), names(album(0)));
		// The grid reloads only after it is handed the viewer's result.
		shadowOf(grid).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		waitUntil(() -> "Holidays(2)".equals(grid.getTitle().toString()));
	}

	@Test
	public void aDeleteThatCannotReachTheServerSaysSoAndKeepsThePhoto() {
		PhotoStreamActivity grid = openHolidays();
		cell(grid, 1).performClick();
		// The server stops after the grid has loaded, so only the delete request fails, and the
		// title keeps its count of three.
		server.stop();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_delete);
		chooseDeleteInMenuDialog();
		waitForError("The server cannot be reached. Check the connection.");
		assertEquals("Holidays(3)", grid.getTitle().toString());
	}

	@Test
	public void aDevicePhotoAlreadyGoneLeavesTheGridAndTheSelection() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		Uri sea = media.addPhoto("Camera", "sea.jpg", Color.BLUE);
		media.addPhoto("Camera", "dune.jpg", Color.YELLOW);
		PhotoStreamActivity grid = openGrid("1", "Camera", "Camera");
		cell(grid, 0).performClick();
		// The selected photo is removed from the media store behind the app's back. The delete
		// finds it already gone, yet the grid drops it, and a second delete shows the selection
		// was cleared too.
		media.delete(sea, null, null);
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_delete);
		chooseDeleteInMenuDialog();
		// No wait here: a device delete is checked as soon as the dialog item is clicked.
		assertEquals("Camera(1)", grid.getTitle().toString());
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_delete);
		assertEquals("Select one or more photos first.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteDevicePhotosFromTheGrid() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		media.addPhoto("Camera", "sea.jpg", Color.BLUE);
		media.addPhoto("Camera", "dune.jpg", Color.YELLOW);
		PhotoStreamActivity grid = openGrid("1", "Camera", "Camera");
		cell(grid, 0).performClick();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_delete);
		chooseDeleteInMenuDialog();
		// A device delete finishes within the click, so the toast, title and row count are
		// asserted without waiting.
		assertEquals("1 photo(s) deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals("Camera(1)", grid.getTitle().toString());
		try (Cursor rows = media.rows()) {
			assertEquals(1, rows.getCount());
		}
		ViewImageActivity viewer = view(grid, 0);
		// The viewer's options menu is built into a RoboMenu to show that a device photo gets no
		// delete item.
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.viewphoto_menu_delete));
	}

	// ---- email

	@Test
	public void emailPhotosAttachesTheCachedImagesAndLinksEachPhoto() {
		PhotoStreamActivity grid = openHolidays();
		ImageView first = cell(grid, 0), second = cell(grid, 1);
		// Both thumbnails must be loaded first, because the attachments are taken from the cached
		// images and each must be a non-empty file.
		waitUntil(() -> showsImage(first) && showsImage(second));
		first.performClick();
		second.performClick();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_send_email);
		// The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so the
		// mail intent is unwrapped before checking.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, attachments.size());
		assertTrue(new File(attachments.get(0).getPath()).length() > 0);
		String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(text.contains("view the photo"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("ann@example.com"));
	}

	// ---- NFC

	@Test
	public void theViewerBeamsThePhotoLink() {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// Both the hardware flag and FEATURE_NFC are set before the viewer opens, and the
		// assertion below checks that NfcUtil then reports NFC as available.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ViewImageActivity viewer = view(openHolidays(), 0);
		assertTrue(NfcUtil.isNfcAvialable);
		shadowOf(viewer).clickMenuItem(R.id.viewphoto_menu_send_nfc);
		Activity beam = follow();
		NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(beam)).getNdefPushMessage();
		// The first record's payload is the photo link as bytes, and it must end in the photo's id
		// plus .jpg.
		String url = new String(message.getRecords()[0].getPayload());
		assertTrue(url.endsWith(album(0).photos.get(0).id + ".jpg"));
		// The push-complete callback is called directly, as after a finished transfer, and the
		// beam activity must then finish and show its toast.
		shadowOf(NfcAdapter.getDefaultAdapter(beam)).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
		waitUntil(beam::isFinishing);
		assertEquals("The link was sent.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReceivedPhotoLinkIsDownloadedAndOfferedToTheApps() {
		logIn();
		// Built the same way as the beamed link: the app's base URI string resource, then the
		// image path and the photo id with .jpg.
		String url = RuntimeEnvironment.getApplication().getString(R.string.valtaren_uri) + "valtaren/img/" + album(0).photos.get(0).id + ".jpg";
		NdefRecord record = NdefRecord.createMime(NfcUtil.MESSAGE_MIME_TYPE, url.getBytes());
		Intent received = new Intent(RuntimeEnvironment.getApplication(), NFCActivity.class).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
		launch(NFCActivity.class, received);
		// The downloaded photo is offered as an ACTION_VIEW image/jpeg intent wrapped in
		// EXTRA_INTENT, and its data Uri points at a non-empty local file.
		Intent open = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("image/jpeg", open.getType());
		assertTrue(new File(open.getData().getPath()).length() > 0);
	}

	// ---- share

	@Test
	public void sharePhotosFromTheGrid() throws Exception {
		DeviceContacts.install();
		PhotoStreamActivity grid = openHolidays();
		cell(grid, 0).performClick();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_share);
		ShareActivity share = (ShareActivity) follow();
		((EditText) share.findViewById(R.id.share_to)).setText("sam@example.com");
		share.findViewById(R.id.share_button).performClick();
		waitUntil(share::isFinishing);
		// The stub server keeps the share request's JSON. Its first item's path is pd/me/photos/
		// followed by the account, album and photo ids.
		assertEquals("pd/me/photos/" + photos.id + "/" + album(0).id + "/" + album(0).photos.get(0).id,
				server.model().shares().get(0).request.getJSONArray("items").getJSONObject(0).optString("path"));
	}

	@Test
	public void shareThePhotoOnScreenFromTheViewer() throws Exception {
		DeviceContacts.install();
		ViewImageActivity viewer = view(openHolidays(), 1);
		shadowOf(viewer).clickMenuItem(R.id.viewphoto_menu_share);
		ShareActivity share = (ShareActivity) follow();
		((EditText) share.findViewById(R.id.share_to)).setText("sam@example.com");
		share.findViewById(R.id.share_button).performClick();
		waitUntil(share::isFinishing);
		// The viewer was opened on cell 1, so the shared item is harbour.jpg, the photo on screen.
		assertEquals("harbour.jpg", server.model().shares().get(0).request.getJSONArray("items").getJSONObject(0).optString("name"));
	}

	// ---- share-in

	/** Sends the file into the app as another app does, and taps Ann's second album, Family, for it. */
	private static void shareIntoFamily(File file) {
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		// The ACTION_SEND intent is aimed at LoginActivity, so the launcher receives the incoming
		// image.
		launch(LoginActivity.class, send.setClass(RuntimeEnvironment.getApplication(), LoginActivity.class));
		// The wait needs a list dialog, not just any dialog; its item 1 leads on to
		// ProvidersActivity, as the cast below needs.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ProvidersActivity providers = (ProvidersActivity) follow();
		ListView accounts = providers.getListView();
		waitUntil(() -> accounts.getCount() == 2);
		accounts.getAdapter().getView(0, null, accounts).performClick();
		AlbumActivity albums = (AlbumActivity) follow();
		waitUntil(() -> albums.getListView().getCount() == 2);
		// Row 1 is Family.
		shadowOf(albums.getListView()).performItemClick(1);
	}

	@Test
	public void aSharedInImageGoesIntoTheAlbumTapped() throws Exception {
		addAnn();
		DeviceMediaStore.install().addPhoto("Camera", "sea.jpg", Color.BLUE);
		shareIntoFamily(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/sea.jpg"));
		waitUntil(() -> "Photos copied to Family.".equals(ShadowToast.getTextOfLatestToast()));
		// Family held two photos, so the shared image is the third, at index 2. startsWith lets a
		// stored name that only begins with sea.jpg pass.
		assertEquals(3, album(1).photos.size());
		assertTrue(album(1).photos.get(2).name.startsWith("sea.jpg"));
		// The service's photo selection must be null afterwards, so a share-in leaves no selection
		// behind.
		assertNull(ValtaRenService.getInstance().getSelectedPhotos());
	}

	@Test
	public void aSharedInFileThatIsNoImageIsNotCopied() throws Exception {
		addAnn();
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
		// Three bytes under a .jpg name make a file that is no image; the copy must end in the
		// server error and leave Family with two photos.
		Files.write(notes.toPath(), new byte[] {1, 2, 3});
		shareIntoFamily(notes);
		waitForError("The server could not do this.");
		assertEquals(2, album(1).photos.size());
	}

	// ---- the image cache

	@Test
	public void aSecondShowingOfAThumbnailComesFromTheDiskCache() {
		PhotoStreamActivity grid = openHolidays();
		ImageView thumbnail = cell(grid, 0);
		waitUntil(() -> showsImage(thumbnail));
		// The photo's bytes on the server are emptied, so the second grid can only show the
		// thumbnail from the disk cache.
		album(0).photos.get(0).bytes = new byte[0];
		PhotoStreamActivity again = openGrid(photos.id, album(0).id, "Holidays");
		ImageView cached = cell(again, 0);
		waitUntil(() -> showsImage(cached));
	}

	@Test
	public void thumbnailsScrolledPastBeforeTheyLoadedLoadWhenScrolledBackTo() {
		logIn();
		// Each new account comes seeded with the same albums, five photos in all, so twelve rounds
		// add 60 to Holidays' 3, which gives the 63 in the title below.
		for (int i = 0; i < 12; i++)
			for (Model.Album more : server.model().addAccount("ann@example.com", 111, "More").albums)
				album(0).photos.addAll(more.photos);
		// Only create runs here, so the photo list can load before the grid is started and shown.
		ActivityController<PhotoStreamActivity> grid = Robolectric.buildActivity(PhotoStreamActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PhotoStreamActivity.class)
				.putExtra("com.valtaren.primadeskclient.provider", photos.id).putExtra("com.valtaren.primadeskclient.album", album(0).id)
				.putExtra("com.valtaren.primadeskclient.albumName", "Holidays")).create();
		waitUntil(() -> "Holidays(63)".equals(grid.get().getTitle().toString()));
		GridView gridView = (GridView) grid.get().findViewById(R.id.photoGrid);
		// The server sends no image while the user scrolls a screen down and back up.
		synchronized (server.model()) {
			// Everything in this block runs while the model's monitor is held: the grid becomes
			// visible, lays out, then scrolls down one height and back up.
			grid.start().postCreate(null).resume().visible();
			waitUntil(() -> gridView.getChildCount() > 0);
			gridView.scrollListBy(gridView.getHeight());
			gridView.scrollListBy(-gridView.getHeight());
		}
		// Once the lock is released, every visible cell must still come to show a bitmap,
		// including cells whose first load was cut off by the scroll.
		waitUntil(() -> {
			for (int i = 0; i < gridView.getChildCount(); i++)
				if (!showsImage(cell(grid.get(), i)))
					return false;
			return true;
		});
	}

	// ---- rules and error paths

	@Test
	public void anEmptyAlbumSaysSo() {
		logIn();
		// Clearing the live list empties Family before the grid asks for it.
		album(1).photos.clear();
		openGrid(photos.id, album(1).id, "Family");
		// openGrid has already waited for the title, so the toast is checked at once.
		assertEquals("There are no photos in Family", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void actionsOnNoSelectionAskForOne() {
		PhotoStreamActivity grid = openHolidays();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_copyto);
		assertEquals("Select one or more photos first.", ShadowToast.getTextOfLatestToast());
		// No picker may be started: the missing selection is caught before any activity starts.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void anAlbumTappedAfterAShareOpens() {
		DeviceContacts.install();
		PhotoStreamActivity grid = openHolidays();
		cell(grid, 0).performClick();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_share);
		// The share screen is built, cancelled and destroyed through its own controller. An album
		// list opened afterwards must still start a grid when an album is tapped.
		ActivityController<ShareActivity> share = Robolectric.buildActivity(ShareActivity.class, nextStarted()).setup();
		share.get().findViewById(R.id.cancel_button).performClick();
		share.destroy();
		AlbumActivity albums = launch(AlbumActivity.class, new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class)
				.putExtra("com.valtaren.primadeskclient.provider", photos.id)
				.putExtra("com.valtaren.primadeskclient.provider.name", "Ann Photos"));
		waitUntil(() -> albums.getListView().getCount() == 2);
		shadowOf(albums.getListView()).performItemClick(1);
		assertEquals(PhotoStreamActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aFailedCopyShowsTheErrorAndCopiesNothing() {
		PhotoStreamActivity grid = openHolidays();
		cell(grid, 0).performClick();
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_copyto);
		// Both pickers are skipped with hand-built results. The album result names a999999, called
		// Gone, and the test expects the server to refuse the copy and both albums to keep their
		// counts.
		shadowOf(grid).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent()
				.putExtra("com.valtaren.primadeskclient.provider", photos.id).putExtra("com.valtaren.primadeskclient.provider.name", "Ann Photos"));
		shadowOf(grid).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent()
				.putExtra("com.valtaren.primadeskclient.provider", photos.id).putExtra("com.valtaren.primadeskclient.album", "a999999")
				.putExtra("com.valtaren.primadeskclient.albumName", "Gone"));
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "The server could not do this.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertEquals(3, album(0).photos.size());
		assertEquals(2, album(1).photos.size());
	}

	@Test
	public void deletingTheOnlyPhotoClosesTheViewer() {
		logIn();
		// Removing index 1 leaves Family with a single photo, so deleting it leaves no next photo
		// and the viewer must finish.
		album(1).photos.remove(1);
		ViewImageActivity viewer = view(openGrid(photos.id, album(1).id, "Family"), 0);
		shadowOf(viewer).clickMenuItem(R.id.viewphoto_menu_delete);
		chooseDeleteInMenuDialog();
		waitUntil(viewer::isFinishing);
		assertTrue(album(1).photos.isEmpty());
	}

	@Test
	public void theSlideshowPausesItselfAtTheLastPhoto() {
		// Started on the last of three photos, the slideshow has no next photo, so it must stop
		// and show its start button again.
		ViewImageActivity viewer = view(openHolidays(), 2);
		viewer.findViewById(R.id.slideshow).performClick();
		waitUntil(() -> viewer.findViewById(R.id.slideshow).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.pauseSlideshow).getVisibility());
		assertEquals("3 Of 3", viewer.getTitle().toString());
	}

	@Test
	public void aDoubleTapZoomsInAndATouchStopsTheSlideshow() {
		ViewImageActivity viewer = view(openHolidays(), 0);
		ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.photoImageView);
		// The horizontal scale of the image matrix before any touch, which is the scale that fits
		// the image to the view.
		float fit = scale(image);
		viewer.findViewById(R.id.slideshow).performClick();
		long t = SystemClock.uptimeMillis();
		// Two down and up pairs 100 ms apart at the same point make a double tap, with each up 20
		// ms after its down.
		for (long tap : new long[] {t, t + 100}) {
			image.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 50, 50, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 20, MotionEvent.ACTION_UP, 50, 50, 0));
		}
		// Moving the main looper on by 500 ms lets the posted zoom steps run before the scale is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The double tap must double the fitted scale, within 0.01.
		assertEquals(2 * fit, scale(image), 0.01);
		// The start button shows again, so the touch paused the slideshow that was running.
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.slideshow).getVisibility());
	}

	private static float scale(ImageView image) {
		// getValues fills the 3x3 matrix row by row, and MSCALE_X indexes its horizontal scale.
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void onlyOneDevicePhotoAtATimeIsShared() throws Exception {
		DeviceMediaStore media = DeviceMediaStore.install();
		media.addPhoto("Camera", "sea.jpg", Color.BLUE);
		media.addPhoto("Camera", "dune.jpg", Color.YELLOW);
		PhotoStreamActivity grid = openGrid("1", "Camera", "Camera");
		// Selecting all of the two device photos makes sharing refuse with a toast.
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_select_all);
		shadowOf(grid).clickMenuItem(R.id.photostream_menu_share);
		assertEquals("Only one photo at a time can be shared from the device.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReceivedLinkThatCannotBeFetchedSaysTheDownloadFailed() {
		// The link points at port 1 on localhost, where the test expects nothing to answer, so
		// NFCActivity must finish with the download-failed toast.
		NdefRecord record = NdefRecord.createMime(NfcUtil.MESSAGE_MIME_TYPE, "http://localhost:1/none.jpg".getBytes());
		Intent received = new Intent(RuntimeEnvironment.getApplication(), NFCActivity.class).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
		NFCActivity nfc = launch(NFCActivity.class, received);
		waitUntil(nfc::isFinishing);
		assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
	}
}
