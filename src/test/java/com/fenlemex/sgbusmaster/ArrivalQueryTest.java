/*
 * Checks arrival queries end to end against a local HTTP server that answers both operators'
 * endpoints with fixed XML. Before each test the server starts on a free port, and its base URL
 * goes into the sgbusmaster.arrival.server system property. After each test both are removed
 * again. query taps a row's button, polls until the button is enabled again and returns its text.
 */
package com.fenlemex.sgbusmaster;

import static com.fenlemex.sgbusmaster.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ArrivalQueryTest {
	private HttpServer server;
	/**
	 * Holds the last SOAP body sent to the second endpoint; it stays empty, and the contains check
	 * fails, if no request arrives.
	 */
	private String smrtRequest = "";

	private static void answer(HttpExchange ex, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	@Before
	public void operatorsOnThisMachine() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when the property is set.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/open_api/nextbus.aspx", ex -> answer(ex,
				"<iris><result><service_no>7</service_no><nextbus><t>2</t></nextbus></result>"
				+ "<result><service_no>10</service_no><nextbus><t>4</t><wab>1</wab></nextbus>"
				+ "<subsequentbus><t>12</t><wab>0</wab></subsequentbus></result></iris>"));
		server.createContext("/SMRTWebServices/UserWebService.asmx", ex -> {
			// The request body is kept so the test can check which stop was asked for.
			smrtRequest = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			answer(ex, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<getBusTimeNewSecuredResponse xmlns=\"http://userProfile/\"><getBusTimeNewSecuredResult>"
				+ "<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\"><NewDataSet xmlns=\"\">"
				+ "<Table1><Bus_Service_Number>190</Bus_Service_Number><A1>Arr</A1><A2>9 min</A2></Table1>"
				+ "</NewDataSet></diffgr:diffgram></getBusTimeNewSecuredResult></getBusTimeNewSecuredResponse>"
				+ "</soap:Body></soap:Envelope>");
		});
		server.start();
		System.setProperty("sgbusmaster.arrival.server", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
		System.clearProperty("sgbusmaster.arrival.server");
	}

	/** Taps the row's query button and waits for the answer; returns what the button then shows. */
	static String query(View root, int listId, int pos) throws InterruptedException {
		row(root, listId, pos).findViewById(R.id.button_nextbus_listitem_query).performClick();
		Button query = (Button) row(root, listId, pos).findViewById(R.id.button_nextbus_listitem_query);
		// Polls up to 500 times at 10 ms, about 5 s, fetching the row again each round because
		// every row() call lays the list out anew.
		for (int i = 0; i < 500 && !query.isEnabled(); i++) {
			Thread.sleep(10);
			query = (Button) row(root, listId, pos).findViewById(R.id.button_nextbus_listitem_query);
		}
		assertTrue(query.isEnabled());
		return query.getText().toString().trim();
	}

	@Test
	public void queryShowsNextAndFollowingBusOfEitherOperator() throws Exception {
		Activity nextBus = Screens.findStop(Screens.fromLauncher(R.id.button_main_nextbus), "09022");
		View root = nextBus.getWindow().getDecorView();
		// Row 1 of stop 09022 is service 10, whose XML gives 4 then 12 minutes, joined by a
		// non-breaking space.
		assertEquals("4\u00a012", query(root, R.id.list_nextbus_buses, 1));
		// 190 is SMRT's; it goes on the favourites' next-bus page and is queried there
		row(nextBus, R.id.list_nextbus_buses, 2).findViewById(R.id.button_nextbus_listitem_add_fav).performClick();

		Activity fav = Screens.fromLauncher(R.id.button_main_fav);
		// SMRT's A1 and A2 fields, "Arr" and "9 min", show on the button as "Arr" and 9.
		assertEquals("Arr\u00a09", query(fav.getWindow().getDecorView(), R.id.list_fav_fav_next_bus, 0));
		assertTrue(smrtRequest, smrtRequest.contains("<busstopno>09022</busstopno>"));
	}

	@Test
	public void failedQueryToastsAndEnablesTheRowAgain() throws Exception {
		// Stopping the server first makes every query fail to connect.
		server.stop(0);
		Activity nextBus = Screens.findStop(Screens.fromLauncher(R.id.button_main_nextbus), "09022");
		// A failed query shows N/A for both times, and query() has already required the button to
		// be enabled again.
		assertEquals("N/A\u00a0N/A", query(nextBus.getWindow().getDecorView(), R.id.list_nextbus_buses, 0));
		assertEquals(nextBus.getString(R.string.str_cannot_obtain_arrival_time), ShadowToast.getTextOfLatestToast());
	}
}
