/*
 * Checks the Next Bus screen opened from the launcher. Finding stop 01012 lists its four services
 * in numeric order, while an unknown stop toasts and empties the list. The schedule button on a
 * row shows first and last times and the peak frequencies. line1 reads a row's first text line
 * after Screens.row has laid the list out.
 */
package com.fenlemex.sgbusmaster;

import static com.fenlemex.sgbusmaster.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NextBusActiTest {

	private static String line1(Activity screen, int pos) {
		return ((TextView) row(screen, R.id.list_nextbus_buses, pos)
				.findViewById(R.id.textview_nextbus_listitem_line_1)).getText().toString();
	}

	@Test
	public void findListsTheStopsServicesSortedAndUnknownStopToasts() {
		Activity nextBus = Screens.findStop(Screens.fromLauncher(R.id.button_main_nextbus), "01012");
		ListView list = (ListView) nextBus.findViewById(R.id.list_nextbus_buses);
		assertEquals(4, list.getAdapter().getCount());
		// Numeric order: sorted as plain strings, 7 would come last instead of first.
		String[] sorted = { "7", "10", "14E", "36" };
		for (int i = 0; i < sorted.length; i++) {
			assertEquals(sorted[i], line1(nextBus, i));
		}
		assertEquals("Stop 01012: Hotel Grand Pacific",
				((TextView) row(nextBus, R.id.list_nextbus_buses, 0)
						.findViewById(R.id.textview_nextbus_listitem_line_2)).getText().toString());

		// An ID with no services clears the list instead of leaving 01012's buses on screen.
		Screens.findStop(nextBus, "99999");
		assertEquals(nextBus.getString(R.string.str_cannot_find_buses_for_this_stop), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void scheduleShowsTimesAndFrequenciesWithLastStopRule() {
		Activity nextBus = Screens.findStop(Screens.fromLauncher(R.id.button_main_nextbus), "01012");
		// service 36 is a loop: its first stop is also its last, and still has times
		row(nextBus, R.id.list_nextbus_buses, 3).findViewById(R.id.button_nextbus_listitem_schedule).performClick();
		String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(msg, msg.contains("Weekdays first/last: 05:30, 23:30"));
		assertTrue(msg, msg.contains("Sundays first/last: 06:00, 23:20"));
		assertTrue(msg, msg.contains("AM peak: 10-13 minutes"));
		assertTrue(msg, msg.contains("PM off-peak: 12-15 minutes"));

		// 14e's frequencies other than the AM peak are "-"
		row(nextBus, R.id.list_nextbus_buses, 2).findViewById(R.id.button_nextbus_listitem_schedule).performClick();
		msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// A missing frequency shows as N/A on the line straight after the AM peak.
		assertTrue(msg, msg.contains("AM peak: 10-15 minutes\nAM off-peak: N/A"));

		// 09047 ends service 10's first direction and is not on its second: no times
		Screens.findStop(nextBus, "09047");
		assertEquals("10", line1(nextBus, 0));
		row(nextBus, R.id.list_nextbus_buses, 0).findViewById(R.id.button_nextbus_listitem_schedule).performClick();
		msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// At a stop with no times the frequencies still show.
		assertTrue(msg, msg.contains("Weekdays first/last: N/A, N/A"));
		assertTrue(msg, msg.contains("AM peak: 8-12 minutes"));
	}
}
