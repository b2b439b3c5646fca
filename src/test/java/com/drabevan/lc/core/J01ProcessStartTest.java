package com.drabevan.lc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.Re4ctorConfig;
import com.dorvovik.ReactorController;
import com.drabevan.lc.LumiCompassApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J01 process start and config: the host creates LumiCompassApplication, which sets up its config and nothing more. */
@RunWith(RobolectricTestRunner.class)
public class J01ProcessStartTest {

	@Test
	public void processStartSetsUpTheConfigWithoutStartingTheReactor() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof LumiCompassApplication);
		assertSame(app, Re4ctorApplication.currentApp);
		Re4ctorConfig c = Re4ctorApplication.currentApp.getRe4ctorConfig();
		assertEquals("lumi_compass", c.getDomain());
		assertEquals("https://app-host.example/reactor3-entrance/", c.getEntranceURL());
		assertEquals("ssl://secure.app-host.example:443", c.getGatewayURL());
		assertEquals("2", c.entrySection);
		assertEquals(5000, c.getSocketConnectTimeout());
		assertTrue(c.isCompassControlMenuEnabled() && c.cleanResourceCacheOnAppUpdate && c.useCompactCheckboxes);
		// initRe4ctor waits for the first activity: no controller, no plugins, no traffic yet.
		assertFalse(Re4ctorApplication.currentApp.isRe4ctorRunning());
		assertNull(ReactorController.reactorController);
	}
}
