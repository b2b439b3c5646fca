package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.dorvovik.Re4ctorActivity;
import com.drabevan.lc.AppHarness;
import com.drabevan.lc.LumiCompassApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J08: with the dynamic-server flag the activity waits until startReactor gets credentials, which it stores, then connects. */
@RunWith(RobolectricTestRunner.class)
public class J08DynamicServerTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void waitsForLoginThenStartsAndStoresCredentials() throws Exception {
		app = new AppHarness("src/test/resources/framework/j08");
		LumiCompassApplication.lumiCompassConfig.setDynamicServer(true);
		Re4ctorActivity activity = app.start();
		AppHarness.waitFor(() -> false, 1500);
		assertEquals(0, app.server.received().size());
		// What the login activity does once the user has signed in.
		Method start = Re4ctorActivity.class.getDeclaredMethod("startReactor", Bundle.class, boolean.class, String.class, String.class);
		start.setAccessible(true);
		start.invoke(activity, null, true, "ann", "pw1");
		app.show("Logged in");
		String props = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "Re4ctorProperties").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(props.contains("dynamic_server_username") && props.contains("ann"));
		assertTrue(props.contains("dynamic_server_password") && props.contains("pw1"));
	}
}
