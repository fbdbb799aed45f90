/*
 * Runs the app's start as a JUnit test from a plain main method, which hands Launch to JUnitCore,
 * prints each failure's trace and exits with a status. The test launches LoginActivity and calls
 * follow until it throws. It then draws the last activity's decor view into an ARGB_8888 bitmap
 * saved as target/screen.png, and prints the activity's simple name and its screenText.
 */
package com.valtaren.primadeskclient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.FileOutputStream;

/**
 * The start, as Android does it: `mvn -q test-compile exec:java` brings up the server replacement,
 * launches LoginActivity (the launcher) under Robolectric, follows the screens it starts, then
 * prints the texts of the screen it reaches and saves it as target/screen.png.
 */
public class Launch extends AppTestCase {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launch.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		// The status is 0 only when JUnit reports success, so a calling shell or build step can
		// tell a pass from a failure.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Activity screen = launch(LoginActivity.class, null);
		try {
			// The loop has no other exit: only an AssertionError from follow ends it, and any
			// other exception fails the test.
			while (true)
				screen = follow();
		} catch (AssertionError noMoreScreens) {
			// the app has settled on the screen it shows
		}
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		System.out.print(screenText(screen));
	}
}
