/*
 * Shows the app's preference screen from the pref XML and fills the about entry with the motto and
 * the app name plus installed version. It also keeps the vibration-length entry's summary showing
 * the stored value followed by the word for seconds. onResume sets that summary from the current
 * stored value and registers this fragment as a change listener, and onPause unregisters it, so
 * live summary updates happen only while the screen is in the foreground.
 */
package com.fenlemex.sgbusmaster.ui;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.service.AlertTaskServ;

public class PrefFragMain extends PreferenceFragment implements
		OnSharedPreferenceChangeListener {

	ListPreference mVibDurPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.pref);

		// Looked up once here and dereferenced in onResume and onSharedPreferenceChanged, so the
		// pref XML must contain an entry with this key.
		mVibDurPref = (ListPreference) getPreferenceScreen().findPreference(
				getString(R.string.pref_key_vib_len));

		// setup about pref
		Preference aboutPref = getPreferenceScreen().findPreference(
				"setting_about_info");
		if (aboutPref != null) {
			aboutPref.setSummary(R.string.app_motto);
			String aboutTitle = getString(R.string.app_name) + "   ";
			// setTitle is only reached after the version lookup succeeds; on any exception the
			// title defined in the XML stays unchanged.
			try {
				PackageInfo pinfo = this.getActivity().getPackageManager()
						.getPackageInfo(this.getActivity().getPackageName(), 0);
				aboutTitle += pinfo.versionName;
				aboutPref.setTitle(aboutTitle);
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this.getActivity());

		// set header info of pref activity according to the preference
		mVibDurPref.setSummary(sharedPref.getString(
				getString(R.string.pref_key_vib_len),
				Integer.toString(AlertTaskServ.mDefVibLen / 1000))
				+ " " + getString(R.string.word_seconds));

		// register callback for detecting change in the preference
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		// Pairs with the registration in onResume so the listener is never left attached while
		// paused.
		super.onPause();
		// unregister callback when the app is not in focus
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPref,
			String key) {

		// Every other key is ignored; the summary is rebuilt with the same format and fallback as
		// in onResume.
		if (key.equals(getString(R.string.pref_key_vib_len))) {
			mVibDurPref
					.setSummary(sharedPref.getString(
							getString(R.string.pref_key_vib_len),
							Integer.toString(AlertTaskServ.mDefVibLen / 1000))
							+ " "
							+ getString(R.string.word_seconds));
		}

	}

}
