package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.apache.commons.io.IOUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stand-in for the Aviary photo editor's FeatherActivity. It makes no edit of its own: it writes
 * the image at its data Uri (an http URL, a content Uri or a file) to its "output" Uri and answers
 * RESULT_OK with that Uri as data and "bitmap-changed" true, as the editor does after a change.
 * The image is read whole first, so the data and output may be the same file.
 */
public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri output = getIntent().getParcelableExtra("output");
		try {
			byte[] image;
			try (InputStream in = open(getIntent().getData())) {
				image = IOUtils.toByteArray(in);
			}
			try (OutputStream out = new FileOutputStream(output.getPath())) {
				out.write(image);
			}
			setResult(RESULT_OK, new Intent().setData(output).putExtra("bitmap-changed", true));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private InputStream open(Uri uri) throws IOException {
		String scheme = uri.getScheme();
		if ("http".equals(scheme) || "https".equals(scheme)) {
			return new URL(uri.toString()).openStream();
		}
		if ("content".equals(scheme)) {
			return getContentResolver().openInputStream(uri);
		}
		return new FileInputStream(uri.getPath());
	}
}
