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

/** J31: __ct runs __if (with __prop, __null, &&, !=) and __msg; the server's reply runs __runtarget; __starttimeout and __istimeoutactive. */
@RunWith(RobolectricTestRunner.class)
public class J31FlowControlTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void conditionMessageAndDelayedTarget() throws Exception {
		app = Framework.start("j31", "Run flow");
		Framework.tap(app, "Run flow");
		app.show("Condition held");
		Framework.received(app, Framework.named("PROPERTY", "value", "__msg(hello)"));
		Framework.tap(app, "Server greeted");
		app.show("Timer running");
		app.show("Timer fired");
	}
}
