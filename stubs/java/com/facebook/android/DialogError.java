package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's DialogError: the sign-in dialog itself failed.
 */
public class DialogError extends Throwable {

	/**
	 * Only a message is kept, unlike the SDK's DialogError, which also takes an error code and a
	 * failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
