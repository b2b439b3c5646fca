package com.drabevan.lc.framework;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.drabevan.lc.AppHarness;
import com.drabevan.stub.TlsFrontends;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;

/** J21: an untrusted entrance certificate brings the "Untrusted connection" and "Accept certificate?" dialogs; once accepted it is stored and used for the ssl:// gateway too. */
@RunWith(RobolectricTestRunner.class)
public class J21UntrustedCertificateTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void acceptedCertificateIsStoredAndUsed() throws Exception {
		app = new AppHarness("src/test/resources/framework/j21");
		TlsFrontends tls = app.server.startTls();
		app.start(tls.entranceUrl(), tls.gatewayUrl());
		AlertDialog untrusted = dialog("Untrusted connection");
		untrusted.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog accept = dialog("Accept certificate?");
		assertTrue(((ShadowAlertDialog) Shadow.extract(accept)).getMessage().toString().contains("SHA1 Fingerprint: "));
		accept.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting alone does not reconnect (the failed ticket request blocks continueConnect);
		// the "Could not connect" dialog shown with it retries.
		retryDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.show("Over TLS");
		Framework.received(app, Framework.named("CLIENT_INFO", null, null));
		File info = new File(RuntimeEnvironment.getApplication().getDir("sslinfo", 0), "sslinfo.json");
		assertTrue(Files.readString(info.toPath()).contains("\"user_accepted\":true"));
	}

	static AlertDialog retryDialog() {
		AlertDialog[] found = new AlertDialog[1];
		assertTrue("no Retry dialog", AppHarness.waitFor(() -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE) != null
						&& "Retry".contentEquals(((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).getText())) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		}, 20000));
		return found[0];
	}

	/** The showing dialog with this title (a "Could not connect" dialog may be shown after it). */
	private static AlertDialog dialog(String title) {
		AlertDialog[] found = new AlertDialog[1];
		assertTrue("no dialog " + title, AppHarness.waitFor(() -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()
						&& title.equals(String.valueOf(((ShadowAlertDialog) Shadow.extract(d)).getTitle()))) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		}, 20000));
		return found[0];
	}
}
