/*
 * Exercises the location-driven features: the nearby-stop search, the stop alert's tracking,
 * warnings and cancellation, its end when locations stop, and the journey log's upload. fix feeds
 * a simulated GPS location through Robolectric's LocationManager shadow, moving the clock 15 s
 * each time. waitFor polls a condition for up to about 15 s while running the main looper, and
 * shown scans the posted notifications by title and text. alert opens Stop Alert, starts LocServ
 * and then AlertTaskServ from the intents the screen sent, and returns the alert service's
 * controller.
 */
package com.fenlemex.sgbusmaster;

import static com.fenlemex.sgbusmaster.Screens.row;
import static com.fenlemex.sgbusmaster.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.fenlemex.sgbusmaster.datascheme.RecordDBOpenHelper;
import com.fenlemex.sgbusmaster.service.AlertTaskServ;
import com.fenlemex.sgbusmaster.service.LocServ;
import com.fenlemex.sgbusmaster.ui.StopAlertPersistNoti;
import com.fenlemex.sgbusmaster.util.RecordDBUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
	/**
	 * Points along service 10 as longitude then latitude, the order in which fix reads them.
	 */
	static final double[][] ROUTE_10 = { { 103.85254, 1.29684 }, { 103.8462, 1.2992 }, { 103.8384, 1.3005 }, { 103.8332, 1.3039 } };

	/** A GPS fix from the location provider, 15 s after the last, as slow sampling gives them. */
	static void fix(Activity any, double[] lonLat, float accuracy) {
		fix(any, lonLat, accuracy, 0);
	}

	static void fix(Activity any, double[] lonLat, float accuracy, long newerBy) {
		// The clock moves before the location is built, so its time and elapsed-realtime stamps
		// land 15 s after the previous one.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLongitude(lonLat[0]);
		loc.setLatitude(lonLat[1]);
		loc.setAccuracy(accuracy);
		// newerBy shifts only the wall-clock time, so a test can make a location look newer or
		// older than the clock says.
		loc.setTime(System.currentTimeMillis() + newerBy);
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) any.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		Screens.idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		boolean ok = false;
		// Up to 1500 rounds of 10 ms with a looper idle each, so work that background threads post
		// gets run between checks.
		for (int i = 0; i < 1500 && !(ok = done.getAsBoolean()); i++) {
			Thread.sleep(10);
			Screens.idle();
		}
		assertTrue(ok);
	}

	/** A notification the app shows now with this title and text. */
	static boolean shown(Context any, String title, String text) {
		NotificationManager nm = (NotificationManager) any.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// String.valueOf turns a missing extra into "null" instead of throwing, so such
			// notifications simply do not match.
			if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
					&& text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return true;
			}
		}
		return false;
	}

	/** As Android does, destroys the service once it has stopped itself. */
	static void destroyWhenStopped(ServiceController<AlertTaskServ> task) throws InterruptedException {
		// Robolectric does not destroy a service that calls stopSelf, so the test does it once the
		// shadow reports the stop.
		waitFor(() -> shadowOf(task.get()).isStoppedBySelf());
		task.destroy();
		Screens.idle();
	}

	/** Opens Stop Alert from the launcher, with LocServ as MainActi starts it, and sets an alert up. */
	static ServiceController<AlertTaskServ> alert(Activity[] screen, String bus, int stop) {
		screen[0] = Screens.fromLauncher(R.id.button_main_stopalert);
		Screens.startedService(screen[0], LocServ.class);
		StopAlertActiTest.setUp(screen[0], bus, R.id.button_stopalert_bus_dir_first, stop);
		return Screens.startedService(screen[0], AlertTaskServ.class);
	}

	@Test
	public void nearbyListsTheFiveNearestStopsServicesOrToastsWithoutLocation() throws Exception {
		Activity nextBus = Screens.findStop(Screens.fromLauncher(R.id.button_main_nextbus), "01012");
		Screens.startedService(nextBus, LocServ.class);
		// a fix 15 s newer and 50 m less accurate than the last one is taken
		fix(nextBus, ROUTE_10[0], 10);
		fix(nextBus, ROUTE_10[2], 60);
		ListView list = (ListView) nextBus.findViewById(R.id.list_nextbus_buses);
		// Lays the stop's list out first, so it already holds row views when the search changes
		// its data.
		row(nextBus, R.id.list_nextbus_buses, 0);
		nextBus.findViewById(R.id.button_nextbus_nearby_stop).performClick();
		// the search has its location at once; the list of 01012 on screen is laid out anew
		// meanwhile, and finds its rows as it was told of them
		Thread.sleep(500);
		list.layout(0, 0, 1080, 3999);
		// The progress dialog closing marks the end of the search.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.append(list.getAdapter().getItem(i)).append(' ');
		}
		// Five stops with their services, each stop's services in numeric order.
		assertEquals("09022_7 09022_10 09022_190 09023_7 09023_10 09023_190 09047_10 09047_14e 09047_190 "
				+ "09048_10 09048_190 08031_7 08031_10 08031_190 ", rows.toString());
		// the location goes to this app alone
		for (Intent i : shadowOf(nextBus.getApplication()).getBroadcastIntents()) {
			if (i.hasExtra(LocServ.LOC_INTENT_VAR_NAME_NEW_LOC)) {
				assertEquals(nextBus.getPackageName(), i.getPackage());
			}
		}

		// A new Next Bus screen that gets no location ends its search with the cannot-get-location
		// toast.
		Activity noFix = Screens.fromLauncher(R.id.button_main_nextbus);
		tap(noFix, R.id.button_nextbus_nearby_stop);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(noFix.getString(R.string.str_cannot_get_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alertFollowsTheBusWarnsAlertsAndCancels() throws Exception {
		Activity[] screen = new Activity[1];
		// Vibration length is set to 3 s in the default preferences, which the vibrator later
		// shows as 3000 ms.
		PreferenceManager.getDefaultSharedPreferences(Screens.fromLauncher(R.id.button_main_nextbus))
				.edit().putString("pref_key_vib_len", "3").commit();
		// Sets an alert on service 10 with its destination at position 3 of the stops list.
		ServiceController<AlertTaskServ> task = alert(screen, "10", 3);
		Activity alert = screen[0];
		Vibrator vibrator = (Vibrator) alert.getSystemService(Context.VIBRATOR_SERVICE);

		fix(alert, ROUTE_10[0], 10);
		// The first location, at the first stop, yields a notification naming that stop and the
		// stops remaining.
		waitFor(() -> shown(alert, "Near Hotel Grand Pacific", "3 stops to the next destination"));
		// a worse fix is taken only once it is 30 s newer
		fix(alert, ROUTE_10[1], 300, 31000);
		// At 300 m accuracy the near-destination notice warns of poor tracking instead of giving a
		// count.
		waitFor(() -> shown(alert, alert.getString(R.string.str_near_dst), alert.getString(R.string.str_but_bad_track_accur)));
		fix(alert, ROUTE_10[2], 10);
		// At the stop before the destination the app notifies and vibrates for the preference's 3
		// s.
		waitFor(() -> shown(alert, alert.getString(R.string.str_next_stop_is_dest), "Orchard Stn/Lucky Plaza"));
		assertEquals(3000, shadowOf(vibrator).getMilliseconds());

		// tapping a stop ahead marks it as a destination, tapping again unmarks it
		ListView stops = (ListView) alert.findViewById(R.id.list_stopalert_bus_stops);
		// Position 2 of the stops list is 09022, which joins the static mDests ahead of 09047.
		stops.performItemClick(null, 2, 2);
		assertEquals("[09022, 09047]", AlertTaskServ.mDests.toString());
		stops.performItemClick(null, 2, 2);
		assertEquals("[09047]", AlertTaskServ.mDests.toString());

		// Reaching the last point notifies arrival, with the same 3000 ms vibration.
		fix(alert, ROUTE_10[3], 10);
		waitFor(() -> shown(alert, alert.getString(R.string.str_reach_dest_stop), "Orchard Stn/Lucky Plaza"));
		assertEquals(3000, shadowOf(vibrator).getMilliseconds());

		alert.findViewById(R.id.button_stopalert_cancel_task).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		destroyWhenStopped(task);
		waitFor(() -> alert.findViewById(R.id.layout_stopalert_pick_bus).getVisibility() == View.VISIBLE);
	}

	@Test
	public void alertShowsItIsWaitingForALocationAtOnce() {
		AlertTaskServ task = Robolectric.setupService(AlertTaskServ.class);
		// Built before any location arrives, the persistent notification uses the waiting text as
		// both title and text.
		new StopAlertPersistNoti(task);
		String waiting = task.getString(R.string.str_waiting_for_loc);
		assertTrue(shown(task, waiting, waiting));
	}

	@Test
	public void alertEndsWhenLocationsStop() throws Exception {
		Activity[] screen = new Activity[1];
		ServiceController<AlertTaskServ> task = alert(screen, "10", 3);
		// the last fix comes just under two minutes old, and no other follows
		fix(screen[0], ROUTE_10[0], 10, -119500);
		waitFor(() -> shown(screen[0], "Near Hotel Grand Pacific", "3 stops to the next destination"));
		// With no later location the service stops itself, after which the screen hides the
		// ongoing status and shows the bus picker again.
		destroyWhenStopped(task);
		assertEquals(View.GONE, screen[0].findViewById(R.id.layout_stopalert_ongoing_status).getVisibility());
		assertEquals(View.VISIBLE, screen[0].findViewById(R.id.layout_stopalert_pick_bus).getVisibility());
	}

	@Test
	public void journeyLogIsSavedAtTheRulesRateAndClearedAfterUpload() throws Exception {
		StringBuilder received = new StringBuilder();
		// Unlike the arrival server, this one listens on fixed port 8642, so creating it fails if
		// that port is taken.
		HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 8642), 0);
		backend.createContext("/SubmitLocTrack", ex -> {
			received.append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Each upload gets a 3-byte body reading 200.
			ex.sendResponseHeaders(200, 3);
			ex.getResponseBody().write("200".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		backend.start();
		try {
			Activity[] screen = new Activity[1];
			// 190's last stop is over 2 km away: the alert samples slowly and saves every second fix
			ServiceController<AlertTaskServ> task = alert(screen, "190", 4);
			double[] stop01013 = { 103.85322, 1.2977 };
			fix(screen[0], stop01013, 10);
			// Waits until an energy broadcast carries request rate 0, the slow sampling.
			waitFor(() -> {
				for (Intent i : shadowOf(screen[0].getApplication()).getBroadcastIntents()) {
					if (LocServ.ENERGY_INTENT_ACTION.equals(i.getAction())
							&& i.getIntExtra(LocServ.ENERGY_INTENT_VAR_NAME_REQUEST_RATE, -1) == 0) {
						return true;
					}
				}
				return false;
			});
			// Opens the same database name and version so the JourneyLog rows can be counted
			// directly.
			RecordDBOpenHelper db = new RecordDBOpenHelper(screen[0], "UserRecord", null, 1);
			// a task keeps one entry a second: saved fixes come more than a second apart
			for (int i = 0; i < 4; i++) {
				fix(screen[0], stop01013, 10);
				Thread.sleep(520);
			}
			assertEquals(2, RecordDBUtil.getTblEntryCount(db.getReadableDatabase(), "JourneyLog"));
			for (int i = 0; i < 18; i++) {
				fix(screen[0], stop01013, 10);
				Thread.sleep(520);
			}
			// After 18 more locations the log is uploaded and emptied; 11 is one entry per two of
			// the 22 locations sent in both loops, and split length minus one counts the "tid"
			// keys.
			waitFor(() -> RecordDBUtil.getTblEntryCount(db.getReadableDatabase(), "JourneyLog") == 0);
			assertEquals(11, received.toString().split("\"tid\"").length - 1);
			task.destroy();
		} finally {
			// Stopped in finally so the fixed port is freed even when an assertion fails.
			backend.stop(0);
		}
	}
}
