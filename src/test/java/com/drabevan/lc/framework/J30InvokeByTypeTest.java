package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J30: invoking a composite target runs each part by its type: a macro, a toast text box, a logic text box. */
@RunWith(RobolectricTestRunner.class)
public class J30InvokeByTypeTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void compositeRunsMacroToastAndLogic() throws Exception {
		app = Framework.start("j30", "Run all");
		Framework.tap(app, "Run all");
		app.show("Logic ran");
		Framework.received(app, Framework.named("PROPERTY", "value", "__msg(first)"));
		assertEquals("Toast from content", ShadowToast.getTextOfLatestToast());
	}
}
