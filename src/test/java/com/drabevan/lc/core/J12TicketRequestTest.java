package com.drabevan.lc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.LumiCompassApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** J12 ticket request: a refused request shows the connect-fail dialog; Retry gets a ticket, saves it and connects with it. */
@RunWith(RobolectricTestRunner.class)
public class J12TicketRequestTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void refusedTicketShowsRetryAndRetrySavesTheNewTicket() throws Exception {
		app = new AppHarness("stubs/content");
		app.server.setRefuseTickets(true);
		app.start();
		assertTrue("no connect-fail dialog", AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(LumiCompassApplication.lumiCompassConfig.firstConnectFailMessage, shadowOf(dialog).getMessage().toString());
		assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		String key = app.server.entranceUrl() + "/lumi_compass/REACTOR_TICKET_";
		assertNull(Core.properties().get(key + "ID"));

		app.server.setRefuseTickets(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("no ClientInfo after Retry", AppHarness.waitFor(() -> Core.has(app.server, "CLIENT_INFO", 1), 20000));
		List<Map<String, Object>> issued = Core.records(app.server, "TICKET_REQUEST");
		assertEquals(1, issued.size());
		Map<String, String> props = Core.properties();
		assertEquals(String.valueOf(issued.get(0).get("ticketId")), props.get(key + "ID"));
		Map<?, ?> sent = (Map<?, ?>) ((List<?>) Core.records(app.server, "CLIENT_INFO").get(0).get("nested")).get(0);
		assertEquals(issued.get(0).get("ticketId"), sent.get("ticketId"));
		assertEquals(props.get(key + "PASS"), sent.get("ticketPass"));
	}
}
