package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J17: property packets from the server: propreq is answered, polltime sends the time, theme loads __theme(x). */
@RunWith(RobolectricTestRunner.class)
public class J17ServerPropertiesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void serverPropertiesAreActedOn() throws Exception {
		app = Framework.start("j17", "Properties page");
		Map<String, Object> reply = Framework.received(app, Framework.named("PROPERTY", "property", "sysprop java.specification.version"));
		assertEquals(System.getProperty("java.specification.version"), reply.get("value"));
		Framework.received(app, Framework.named("TIME", null, null));
		Framework.received(app, Framework.named("RESOURCE_REQUEST", "id", "__theme(dark)"));
	}
}
