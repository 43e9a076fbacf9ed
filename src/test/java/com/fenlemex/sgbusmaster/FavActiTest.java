/*
 * Drives favourites through the UI. A next-bus favourite is added with the heart on Next Bus, then
 * listed and deleted on the favourites page. A route favourite is added from a running stop alert,
 * listed with its stops, used to start a new alert and removed. Each step is checked both on
 * screen and through the static lookups of the two fragment classes.
 */
package com.fenlemex.sgbusmaster;

import static com.fenlemex.sgbusmaster.Screens.row;
import static com.fenlemex.sgbusmaster.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlemex.sgbusmaster.service.AlertTaskServ;
import com.fenlemex.sgbusmaster.ui.FavActiNextBusFrag;
import com.fenlemex.sgbusmaster.ui.FavActiRouteFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FavActiTest {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void heartAddsNextBusAndFavouritesPageListsAndDeletesIt() {
		Activity nextBus = Screens.findStop(Screens.fromLauncher(R.id.button_main_nextbus), "09047");
		row(nextBus, R.id.list_nextbus_buses, 1).findViewById(R.id.button_nextbus_listitem_add_fav).performClick();
		// A favourite is kept as stopId_service with the service in lower case, so 14E is stored
		// as 14e.
		assertEquals("[09047_14e]", FavActiNextBusFrag.getAllFavNextBuses(nextBus).toString());

		Activity fav = Screens.fromLauncher(R.id.button_main_fav);
		assertEquals(fav.getString(R.string.title_fav), fav.getActionBar().getTitle());
		View favRow = row(fav, R.id.list_fav_fav_next_bus, 0);
		assertEquals("14E", text(favRow, R.id.textview_nextbus_listitem_line_1));
		// On the favourites page the add button is hidden, leaving only delete.
		assertEquals(View.GONE, favRow.findViewById(R.id.button_nextbus_listitem_add_fav).getVisibility());
		favRow.findViewById(R.id.button_nextbus_listitem_delete_fav).performClick();
		assertEquals(0, ((ListView) fav.findViewById(R.id.list_fav_fav_next_bus)).getAdapter().getCount());
		assertTrue(FavActiNextBusFrag.getAllFavNextBuses(fav).isEmpty());
	}

	@Test
	public void runningAlertsRouteIsFavouredListedStartedAndDeleted() {
		Activity alert = Screens.fromLauncher(R.id.button_main_stopalert);
		// Sets an alert up for service 10 in its first direction, then starts the alert service
		// the screen asked for.
		StopAlertActiTest.setUp(alert, "10", R.id.button_stopalert_bus_dir_first, 2);
		ServiceController<AlertTaskServ> task = Screens.startedService(alert, AlertTaskServ.class);
		Screens.idle();
		assertEquals(View.VISIBLE, alert.findViewById(R.id.layout_stopalert_ongoing_status).getVisibility());
		// The add button toggles: the first tap saves the route with direction "1", the second
		// removes it, and the third saves it again for the favourites page.
		alert.findViewById(R.id.button_stopalert_add_to_fav).performClick();
		assertTrue(FavActiRouteFrag.favRouteAlreadyExist(alert, "10", "1"));
		alert.findViewById(R.id.button_stopalert_add_to_fav).performClick();
		assertTrue(FavActiRouteFrag.getAllFavRoutes(alert).isEmpty());
		alert.findViewById(R.id.button_stopalert_add_to_fav).performClick();
		task.destroy();

		Activity fav = Screens.fromLauncher(R.id.button_main_fav);
		View routeRow = row(fav, R.id.list_fav_fav_routes, 0);
		assertEquals("Bus 10", text(routeRow, R.id.textview_fav_route_listitem_line1));
		assertEquals("To Orchard Stn/Lucky Plaza", text(routeRow, R.id.textview_fav_route_listitem_line2));
		// One stop, Somerset Stn, was chosen as the destination; its ID 09022 is what the new
		// alert is started with below.
		assertEquals("1 stops: Somerset Stn", text(routeRow, R.id.textview_fav_route_listitem_line3));

		// Running the row opens the alert screen, which starts AlertTaskServ with the saved bus
		// and destination IDs as extras.
		Activity goAlert = tap(routeRow, fav, R.id.button_fav_exec_route_item);
		Intent started = Screens.started(goAlert, AlertTaskServ.class);
		assertEquals("10", started.getStringExtra("mBusNo"));
		assertEquals("09022", started.getStringExtra("mDestsRaw"));

		// Removing the row empties both the list on screen and the stored routes.
		routeRow.findViewById(R.id.button_fav_remove_route_item).performClick();
		assertEquals(0, ((ListView) fav.findViewById(R.id.list_fav_fav_routes)).getAdapter().getCount());
		assertTrue(FavActiRouteFrag.getAllFavRoutes(fav).isEmpty());
	}
}
