package com.drabevan.lc.framework;

import static org.junit.Assert.*;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/** J20: an EventPacket from the server and __runtargetself run targets after their delay. */
@RunWith(RobolectricTestRunner.class)
public class J20EventsTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void serverAndSelfEventsRunTargets() throws Exception {
		app = Framework.start("j20", "Ask event");
		Framework.tap(app, "Ask event");
		app.show("Event from server");
		Framework.tap(app, "Event from server");
		Framework.tap(app, "Self event");
		app.show("Scheduled here");
	}
}
