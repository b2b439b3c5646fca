package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.drabevan.lc.AppHarness;
import com.drabevan.stub.Re4ctorStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

/** Error path of J18: a first connect that fails shows the connect-failed dialog; its Retry connects once the server is back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectFailedDialogTest {

	private AppHarness app;
	private Re4ctorStubServer back;

	@After
	public void tearDown() {
		if (app != null) app.stop();
		if (back != null) back.stop();
	}

	@Test
	public void retryConnectsWhenServerIsBack() throws Exception {
		app = new AppHarness("src/test/resources/framework/j24");
		String entrance = app.server.entranceUrl(), gateway = app.server.gatewayUrl();
		app.server.stop();
		app.start(entrance, gateway);
		AlertDialog retry = J21UntrustedCertificateTest.retryDialog();
		assertEquals("Could not connect. This application requires network access.",
				((ShadowAlertDialog) Shadow.extract(retry)).getMessage().toString());
		assertEquals("Close", retry.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		back = new Re4ctorStubServer("127.0.0.2", URI.create(entrance).getPort(), URI.create(gateway.replace("socket", "http")).getPort(),
				new File("src/test/resources/framework/j24"), Files.createTempDirectory("stub-data").toFile());
		back.start();
		retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		app.show("Open five");
	}
}
