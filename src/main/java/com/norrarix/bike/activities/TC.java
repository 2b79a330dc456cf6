/*
 * Shows the terms. Agreeing stores a flag under the user's e-mail followed by "TCAGREEMENT", opens
 * Main and closes this screen, so going back does not return to it.
 */
package com.norrarix.bike.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norrarix.bike.R;
import com.norrarix.bike.utils.Application;

/**
 * The terms; agreeing is kept per user and opens Main.
 */
public class TC extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tc);
		getActionBar().setTitle(R.string.title_tc);
		findViewById(R.id.tcAgree).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Application.getPreferencesEditor().putBoolean(user.email + "TCAGREEMENT", true).commit();
				startActivity(new Intent(TC.this, Main.class));
				finish();
			}
		});
	}
}
