package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's FacebookError: an error the sign-in reported.
 */
public class FacebookError extends RuntimeException {

	/**
	 * Only a message is kept, unlike the SDK's FacebookError, which also has a constructor taking
	 * an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
