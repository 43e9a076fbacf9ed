/*
 * Robolectric tests that drive the stop alert screen through the shared Screens helpers: type a
 * bus number, find it, tap a direction button, then pick a stop from the list. pickStop and setUp
 * hold that sequence so each test can replay it. The tests check the direction labels, the stop
 * rows, the toasts for unknown buses and stops without a location, and the extras of the
 * AlertTaskServ intent that a stop pick starts. The last test starts a favourite route while a
 * task runs and follows the confirm-and-wait dialogs across a screen recreation.
 */
package com.fenlemex.sgbusmaster;

import static com.fenlemex.sgbusmaster.Screens.row;
import static com.fenlemex.sgbusmaster.Screens.tap;
import static com.fenlemex.sgbusmaster.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlemex.sgbusmaster.service.AlertTaskServ;
import com.fenlemex.sgbusmaster.ui.FavActiRouteFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class StopAlertActiTest {

	static void pickStop(Activity alert, int pos) {
		ListView list = (ListView) alert.findViewById(R.id.list_stopalert_bus_stops);
		// The row's view goes in with the position, and the position doubles as the item id.
		list.performItemClick(row(alert, R.id.list_stopalert_bus_stops, pos), pos, pos);
	}

	/** Types the bus, finds it, picks a direction and a stop; returns the AlertTaskServ intent. */
	static Intent setUp(Activity alert, String bus, int dirButton, int stop) {
		type(alert, R.id.edittext_stopalert_pick_bus, bus);
		tap(alert, R.id.button_stopalert_find_bus);
		tap(alert, dirButton);
		pickStop(alert, stop);
		// peek leaves the intent queued, and the result is null when no service was started.
		return shadowOf(alert.getApplication()).peekNextStartedService();
	}

	@Test
	public void busDirectionAndStopStartTheAlert() {
		Activity alert = Screens.fromLauncher(R.id.button_main_stopalert);
		type(alert, R.id.edittext_stopalert_pick_bus, "10");
		tap(alert, R.id.button_stopalert_find_bus);
		assertEquals("To Orchard Stn/Lucky Plaza", ((Button) alert.findViewById(R.id.button_stopalert_bus_dir_first)).getText().toString());
		assertEquals("To Bras Basah Cplx", ((Button) alert.findViewById(R.id.button_stopalert_bus_dir_reverse)).getText().toString());
		tap(alert, R.id.button_stopalert_bus_dir_reverse);
		assertEquals("09023 - Opp Somerset Stn", ((TextView) row(alert, R.id.list_stopalert_bus_stops, 1)
				.findViewById(R.id.textview_stopalert_busstop_listitem_line_1)).getText().toString());

		// Clearing first means the next read sees only the service started by the stop pick.
		shadowOf(alert.getApplication()).clearStartedServices();
		pickStop(alert, 1);
		Intent task = shadowOf(alert.getApplication()).getNextStartedService();
		assertEquals(AlertTaskServ.class.getName(), task.getComponent().getClassName());
		assertEquals("10", task.getStringExtra("mBusNo"));
		// Taking the reverse direction yields direction "2".
		assertEquals("2", task.getStringExtra("mDir"));
		assertEquals("09023", task.getStringExtra("mDestsRaw"));
		// Only the prefix of the route string is checked.
		assertTrue(task.getStringExtra("mCurrentRouteRaw").startsWith("1_09048_"));
		// The task id must be exactly 32 lowercase hex characters.
		assertTrue(task.getStringExtra("mTaskID").matches("[0-9a-f]{32}"));
	}

	@Test
	public void unknownBusAndStopWithoutLocationToast() {
		Activity alert = Screens.fromLauncher(R.id.button_main_stopalert);
		type(alert, R.id.edittext_stopalert_pick_bus, "999");
		tap(alert, R.id.button_stopalert_find_bus);
		assertEquals(alert.getString(R.string.str_cannot_find_bus), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, alert.findViewById(R.id.button_stopalert_bus_dir_first).getVisibility());

		// loop service 36 has one direction; its third stop has no location
		shadowOf(alert.getApplication()).clearStartedServices();
		// Services were cleared just before, so null means the stop without a location started
		// nothing.
		assertNull(setUp(alert, "36", R.id.button_stopalert_bus_dir_first, 2));
		assertEquals(View.INVISIBLE, alert.findViewById(R.id.button_stopalert_bus_dir_reverse).getVisibility());
		assertEquals(alert.getString(R.string.str_stop_has_no_loc_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void newTaskWhileOneRunsAsksToChange() throws Exception {
		Activity main = Screens.launcher();
		Activity alert = tap(main, R.id.button_main_stopalert);
		setUp(alert, "10", R.id.button_stopalert_bus_dir_first, 2);
		ServiceController<AlertTaskServ> running = Screens.startedService(alert, AlertTaskServ.class);
		// The favourite is stored before the favourites screen opens, so it becomes row 0 there.
		FavActiRouteFrag.addOrUpdateFavRoutes(alert, "190", "2", new Vector<String>(Arrays.asList("09023")));

		Activity fav = tap(main, R.id.button_main_fav);
		Activity change = tap(row(fav, R.id.list_fav_fav_routes, 0), fav, R.id.button_fav_exec_route_item);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(change.getString(R.string.str_change_task), shadowOf(ask).getMessage().toString());
		// Confirming the change shows a waiting dialog while the running task stops.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the phone turns while the old task ends: the waiting dialog goes with the old screen,
		// and the new screen does not ask again
		Screens.idle();
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		change.recreate();
		Screens.idle();
		assertFalse(waiting.isShowing());
		// The same instance is still the latest, so the recreated screen opened no new dialog.
		assertSame(waiting, ShadowAlertDialog.getLatestAlertDialog());
		LocationJobsTest.destroyWhenStopped(running);
		// A one-slot array lets the lambda keep the intent it finds, since a lambda cannot assign
		// a local variable.
		Intent[] task = new Intent[1];
		// The new task starts only after the old service is destroyed, so the test polls until it
		// appears.
		LocationJobsTest.waitFor(() -> (task[0] = Screens.started(change, AlertTaskServ.class)) != null);
		assertEquals("190", task[0].getStringExtra("mBusNo"));
		assertEquals("2", task[0].getStringExtra("mDir"));
		assertEquals("09023", task[0].getStringExtra("mDestsRaw"));
	}
}
