/*
 * Shows the text of the "mySpin" extra in a padded text view built in code, without a layout.
 */
package com.norrarix.bike.activities;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown on the car screen instead of a permission prompt: the text of the "mySpin" extra.
 */
public class WarningActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(48, 48, 48, 48);
		// A missing extra leaves the view empty.
		text.setText(getIntent().getStringExtra("mySpin"));
		setContentView(text);
	}
}
