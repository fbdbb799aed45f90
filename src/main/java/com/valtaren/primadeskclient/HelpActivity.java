package com.valtaren.primadeskclient;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows the help text, opened from the login, guest and welcome screens.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView helpText = new TextView(this);
		helpText.setText(R.string.help_text);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		helpText.setPadding(padding, padding, padding, padding);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
