/*
 * Robolectric tests of where the login activity leads: with nothing stored it starts the guest
 * screen as a new task, and with stored credentials that the server model knows it logs in and
 * ends on the welcome screen showing the user's first name.
 */
package com.valtaren.primadeskclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The launcher's first start, and a start with stored credentials. */
public class StartTest extends AppTestCase {

	@Test
	public void firstStartLandsOnTheGuestScreen() {
		launch(LoginActivity.class, null);
		Intent guest = nextStarted();
		// The guest screen starts a new task, so Back does not return to the login screen
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, guest.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		Activity screen = launch(NewUserActivity.class, guest);
		assertTrue(screenText(screen).contains("Guest"));
	}

	@Test
	public void storedCredentialsLogInAndLandOnTheWelcomeScreen() {
		server.model().addUser("ann@example.com", "secret1", "Ann");
		// These credentials must match the user added just above, or the login would not reach the
		// welcome screen.
		Credentials.makeUserCredentials("ann@example.com", "secret1").store(RuntimeEnvironment.getApplication());
		launch(LoginActivity.class, null);
		Activity screen = follow();
		assertEquals(WelcomeActivity.class, screen.getClass());
		assertTrue(screenText(screen).contains("Ann"));
	}
}
