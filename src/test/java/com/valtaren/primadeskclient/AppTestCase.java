/*
 * Gives each test a freshly reset stub server and cleared app singletons, then offers helpers that
 * drive the app under Robolectric. Background work runs on real threads while UI callbacks queue
 * on the main looper, so every wait goes through waitUntil, which idles the looper and polls.
 * launch takes an activity through its lifecycle, nextStarted and follow take the intents the app
 * starts next, and row and screenText read what the view trees show.
 */
package com.valtaren.primadeskclient;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.valtaren.stubserver.ValtaRenStubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the server replacement of stubs/, on the port that
 * R.string.valtaren_uri names, and drives it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ManagedDialogShadow.class)
public abstract class AppTestCase {
	/**
	 * Started anew before each test on the port parsed from the app's base URI, so the app's
	 * requests reach it unchanged.
	 */
	protected ValtaRenStubServer server;

	@Before
	public void startServer() {
		Application app = RuntimeEnvironment.getApplication();
		server = ValtaRenStubServer.start(Uri.parse(app.getString(R.string.valtaren_uri)).getPort());
		// Wipes the stub server's data; each test seeds its own, so no test sees another test's
		// accounts or files.
		server.model().reset();
		// Robolectric keeps the app's static state from test to test; a new process starts without it.
		UserMgr userMgr = UserMgr.getInstance();
		userMgr.setCredentials(null);
		userMgr.setUserInfo(null);
		userMgr.setCookieStore(null);
		userMgr.setPDaccount(true);
		userMgr.setuserSwitch(false);
		userMgr.setjustloggedout(false);
		LoginActivity.isRegister = false;
		ValtaRenService.setDocumentAccountsList(new ArrayList<Account>());
		ValtaRenService.setPhotoAccountList(new ArrayList<Account>());
		ValtaRenService.setisRecentOn(false);
		ValtaRenService.getInstance().setSelectedPhotos(null);
	}

	/** Runs the main looper and lets the app's background tasks work until the condition holds. */
	public static void waitUntil(BooleanSupplier condition) {
		// Sets a 20-second wall-clock deadline. Each pass idles the main looper, checks the
		// condition, then sleeps 20 ms so background threads can progress. The deadline is checked
		// after the condition, so a condition that turns true on the last pass still passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
		// As Android does, an activity that finishes while it starts is not resumed.
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create().start();
		// postCreate, resume and visible are skipped for an activity that called finish in
		// onCreate or onStart; the activity is returned either way.
		if (!controller.get().isFinishing())
			controller.postCreate(null).resume().visible();
		return controller.get();
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public static Intent nextStarted() {
		// The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
		// removes the intent it returns, so consecutive calls yield successive starts.
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next activity the app starts, and starts it as Android would. */
	@SuppressWarnings("unchecked")
	public static Activity follow() {
		Intent intent = nextStarted();
		// An intent with no component cannot be followed. The class is loaded by the component's
		// name and launched with that same intent, extras included.
		assertNotNull(intent.getComponent());
		try {
			return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the row of the list activity that shows the text. */
	public static View row(Activity activity, String text) {
		ListView list = ((ListActivity) activity).getListView();
		View[] row = new View[1];
		waitUntil(() -> {
			// Only rows the ListView has attached as children are searched; if several match, the
			// last one is kept.
			for (int i = 0; i < list.getChildCount(); i++)
				if (texts(list.getChildAt(i)).contains(text + "\n"))
					row[0] = list.getChildAt(i);
			return row[0] != null;
		});
		return row[0];
	}

	/**
	 * Joins the TextView texts under the view depth-first, each ending in a newline. A row showing
	 * "a.txt" and "2 KB" gives "a.txt\n2 KB\n", so row() matching "a.txt\n" needs a line that ends
	 * with the name. Unlike collectText, visibility is not checked.
	 */
	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder s = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s.append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}

	/** The texts a user sees on the activity's window, one per line. */
	public static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		// A view that is not VISIBLE is skipped together with its whole subtree, and empty texts
		// add no line.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), text);
	}
}
