/*
 * Opens settings through the launcher's menu and checks the vibration-length summary and the about
 * entry's title and motto. It then checks that choosing a new length updates the summary.
 */
package com.fenlemex.sgbusmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.fenlemex.sgbusmaster.ui.MainActi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefActiTest {

	@Test
	public void vibrationLengthSummaryAndAbout() {
		MainActi main = Robolectric.buildActivity(MainActi.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Activity pref = Screens.opened(main);
		assertEquals(pref.getString(R.string.title_pref), pref.getActionBar().getTitle());
		PreferenceFragment frag = (PreferenceFragment) pref.getFragmentManager().findFragmentById(android.R.id.content);
		// The summary starts at the default of 2 seconds.
		assertEquals("2 seconds", frag.findPreference(pref.getString(R.string.pref_key_vib_len)).getSummary().toString());
		assertEquals("SG Bus Master   1.0", frag.findPreference("setting_about_info").getTitle().toString());
		assertEquals(pref.getString(R.string.app_motto), frag.findPreference("setting_about_info").getSummary().toString());

		// open the list (row 1, after its category) and choose "5 seconds"
		ListView list = (ListView) frag.getView().findViewById(android.R.id.list);
		// performItemClick is given the row view, so the list is laid out and row 1 fetched first.
		list.performItemClick(Screens.row(frag.getView(), android.R.id.list, 1), 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choice 3 in the dialog's list is "5 seconds", as the last assertion checks.
		dialog.getListView().performItemClick(null, 3, 3);
		// the tap posts the dialog's dismissal to its window, which Robolectric does not attach
		dialog.dismiss();
		// Idling runs the posted work from the choice before the summary is read again.
		Screens.idle();
		assertEquals("5 seconds", frag.findPreference(pref.getString(R.string.pref_key_vib_len)).getSummary().toString());
	}
}
