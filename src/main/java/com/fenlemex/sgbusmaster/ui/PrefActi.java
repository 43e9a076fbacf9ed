/*
 * Shows the settings screen, with a PrefFragMain filling the content area.
 */
package com.fenlemex.sgbusmaster.ui;

import android.app.Activity;
import android.os.Bundle;

import com.fenlemex.sgbusmaster.R;

/**
 * Settings screen; PrefFragMain holds the preferences.
 */
public class PrefActi extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getActionBar().setTitle(getString(R.string.title_pref));
		// On recreation the fragment manager restores the fragment itself, so only a fresh start
		// adds it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PrefFragMain()).commit();
		}
	}
}
