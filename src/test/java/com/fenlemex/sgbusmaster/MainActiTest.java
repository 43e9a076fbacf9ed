/*
 * Checks the launcher screen: it starts LocServ when created, and its three buttons and the
 * settings menu item open the matching screens. Confirming exit from the back-key dialog stops
 * LocServ and then AlertTaskServ. That path reaches System.exit, so a temporary SecurityManager
 * turns the exit into an exception and is restored in finally.
 */
package com.fenlemex.sgbusmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import com.fenlemex.sgbusmaster.service.AlertTaskServ;
import com.fenlemex.sgbusmaster.service.LocServ;
import com.fenlemex.sgbusmaster.ui.FavActi;
import com.fenlemex.sgbusmaster.ui.MainActi;
import com.fenlemex.sgbusmaster.ui.NextBusActi;
import com.fenlemex.sgbusmaster.ui.PrefActi;
import com.fenlemex.sgbusmaster.ui.StopAlertActi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActiTest {

	@Test
	public void launcherOpensEachScreenAndStartsLocServ() {
		MainActi main = Robolectric.buildActivity(MainActi.class).setup().get();
		ShadowApplication app = shadowOf(main.getApplication());
		// getNextStartedService hands out intents in start order, so the first one must be
		// LocServ's.
		assertEquals(LocServ.class.getName(), app.getNextStartedService().getComponent().getClassName());

		int[] buttons = { R.id.button_main_nextbus, R.id.button_main_stopalert, R.id.button_main_fav };
		Class<?>[] screens = { NextBusActi.class, StopAlertActi.class, FavActi.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Each click's started intent is taken in turn, matching the order of the two arrays.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(shadowOf(main).clickMenuItem(R.id.action_settings));
		assertEquals(PrefActi.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksAndExitStopsBothServices() {
		MainActi main = Robolectric.buildActivity(MainActi.class).setup().get();
		// onKeyDown returns true because the back key is used to show the dialog instead of
		// closing the screen.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.str_exit_what_to_do), shadowOf(dialog).getMessage().toString());

		SecurityManager old = System.getSecurityManager();
		// checkPermission is left empty so everything else still runs; only checkExit throws,
		// blocking the exit and carrying its status.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// The neutral button is the exit choice; idling the looper runs what the click posted,
			// up to the exit call.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(old);
		}
		ShadowApplication app = shadowOf(main.getApplication());
		// Stopped services are read in order, LocServ before AlertTaskServ.
		assertEquals(LocServ.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		assertEquals(AlertTaskServ.class.getName(), app.getNextStoppedService().getComponent().getClassName());
	}
}
