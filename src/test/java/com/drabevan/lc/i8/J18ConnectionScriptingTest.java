package com.drabevan.lc.i8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J18: __ondisconnect runs its target when the server drops the link, __tryconnect reconnects; a failed reconnect shows the connect-failed dialog. */
@RunWith(RobolectricTestRunner.class)
public class J18ConnectionScriptingTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void disconnectReconnectAndFailureDialog() throws Exception {
		app = I8.start("j18", "Watch and drop");
		I8.tap(app, "Watch and drop");
		I8.see(app, "Link lost");
		I8.tap(app, "Reconnect");
		I8.see(app, "Back online");
		I8.received(app, I8.named("CLIENT_INFO", "connection", 2));
		app.server.stop();
		assertTrue(AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 40000));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Could not connect. This application requires network access.",
				((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(d)).getMessage().toString());
		assertEquals("Retry", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
