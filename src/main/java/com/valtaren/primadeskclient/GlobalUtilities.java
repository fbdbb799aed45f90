package com.valtaren.primadeskclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide helpers: the build type, start-up set-up, usage events, and the network check.
 */
public class GlobalUtilities {

	/**
	 * Told when the user retries from the no-network dialog and the network is back.
	 */
	interface RetryCallback {
		void onRetryNetworkAvailable();
	}

	/**
	 * Orders accounts by name, ignoring case.
	 */
	static class ProviderNameComparator implements Comparator<Account> {
		public int compare(Account a1, Account a2) {
			return a1.getName().compareToIgnoreCase(a2.getName());
		}
	}

	static boolean isDebugBuild() {
		return BuildConfig.DEBUG;
	}

	static boolean isReleaseBuild() {
		return !BuildConfig.DEBUG;
	}

	/**
	 * Points every later server call at the server named by R.string.valtaren_uri.
	 */
	static void initialize(Context context) {
		APIUtilities.setBaseUri(context);
	}

	/**
	 * Sends the usage event to the server in the background, as {"event": name}. Must be called on
	 * the UI thread; the answer is not waited for.
	 */
	static void AddAnalyticsEvent(String name) {
		JSONObject event = new JSONObject();
		try {
			event.put("event", name);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		new ValtaRenService.SendAnalyticsInfoTask().execute(event);
	}

	static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Retry calls back once the network is there, and otherwise shows the dialog again; Cancel
	 * closes the activity, which cannot go on without the network.
	 */
	static AlertDialog createNoNetworkDialog(final Activity activity, final RetryCallback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.no_network_title).setMessage(R.string.no_network_message)
				.setCancelable(false);

		builder.setPositiveButton(R.string.no_network_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (isNetworkAvailable(activity)) {
					callback.onRetryNetworkAvailable();
				} else {
					createNoNetworkDialog(activity, callback).show();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				activity.finish();
			}
		});

		return builder.create();
	}
}
