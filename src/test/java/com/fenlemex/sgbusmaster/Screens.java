package com.fenlemex.sgbusmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenlemex.sgbusmaster.service.AlertTaskServ;
import com.fenlemex.sgbusmaster.service.LocServ;
import com.fenlemex.sgbusmaster.ui.MainActi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Test helper: drives the app as a user and Android would, from the launcher, by taps and text.
 */
final class Screens {

	/** Opens the launcher screen, once the static state that earlier tests left is cleared. */
	static MainActi launcher() {
		AlertTaskServ.isRunning = false;
		AlertTaskServ.shouldFinish = false;
		LocServ.isRunning = false;
		return Robolectric.buildActivity(MainActi.class).setup().get();
	}

	static Activity fromLauncher(int buttonId) {
		return tap(launcher(), buttonId);
	}

	/** Taps a view; the activity it starts, if any, is opened as Android would and returned. */
	static Activity tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return opened(screen);
	}

	/** Taps a view inside a list row of the screen. */
	static Activity tap(View row, Activity screen, int id) {
		row.findViewById(id).performClick();
		return opened(screen);
	}

	static Activity opened(Activity from) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the service that the activity asked for, as Android would. */
	static <T extends Service> ServiceController<T> startedService(Activity from, Class<T> cls) {
		ServiceController<T> service = Robolectric.buildService(cls, started(from, cls)).create();
		service.startCommand(0, 1);
		return service;
	}

	/** The next intent that started the given service. */
	static Intent started(Activity from, Class<?> cls) {
		Intent intent = shadowOf(from.getApplication()).getNextStartedService();
		while (intent != null && !intent.getComponent().getClassName().equals(cls.getName())) {
			intent = shadowOf(from.getApplication()).getNextStartedService();
		}
		return intent;
	}

	/** Types a stop ID on Next Bus and taps find. */
	static Activity findStop(Activity nextBus, String stopId) {
		type(nextBus, R.id.edittext_nextbus_pick_stopid, stopId);
		tap(nextBus, R.id.button_nextbus_find_stop);
		return nextBus;
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static View row(Activity screen, int listId, int pos) {
		return row(screen.getWindow().getDecorView(), listId, pos);
	}

	/** Lays the list out and returns the row view at pos. */
	static View row(View root, int listId, int pos) {
		idle();
		ListView list = (ListView) root.findViewById(listId);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
