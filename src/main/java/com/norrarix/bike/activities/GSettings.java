/*
 * Shows the general settings by putting a GeneralSettingsFragment into the activity's content area
 * under the general-settings title.
 */
package com.norrarix.bike.activities;

import android.os.Bundle;

import com.norrarix.bike.R;
import com.norrarix.bike.settings.GeneralSettingsFragment;

/**
 * Hosts the general settings.
 */
public class GSettings extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setTitle(R.string.text_generalSettings);
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new GeneralSettingsFragment()).commit();
	}
}
