package com.valtaren.primadeskclient;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the hint questions. A tap returns the question as "hintQuestion" and echoes the caller's
 * "hintQuestionField", so the caller knows which field it was for.
 */
public class HintQuestionActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.hint_questions)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent result = new Intent();
		result.putExtra("hintQuestion", (String) l.getItemAtPosition(position));
		result.putExtra("hintQuestionField", getIntent().getIntExtra("hintQuestionField", 0));
		setResult(RESULT_OK, result);
		finish();
	}
}
