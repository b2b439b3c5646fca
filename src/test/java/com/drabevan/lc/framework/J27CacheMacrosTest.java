package com.drabevan.lc.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/** J27: __updateresources has the server check the section's resources and runs its target once they are fetched; __sendreslist sends the cached resource list (with its end target) to the server; __delres deletes a cached resource. */
@RunWith(RobolectricTestRunner.class)
public class J27CacheMacrosTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void listAndDeleteCachedResource() throws Exception {
		app = Framework.start("j27", "Update resources");
		Framework.tap(app, "Update resources");
		Map<String, Object> check = Framework.received(app, Framework.named("PROPERTY", "property", "check_section_resources"));
		assertTrue(String.valueOf(check.get("value")).contains("\"sectionid\":\"2\""));
		app.show("Send list");
		File memo = new File(RuntimeEnvironment.getApplication().getDir("rescache", 0), "rmemo.res");
		assertTrue(AppHarness.waitFor(memo::exists, 20000));
		Framework.tap(app, "Send list");
		Map<String, Object> list = Framework.received(app, Framework.named("PROPERTY", "property", "resourcelist"));
		String value = (String) list.get("value");
		assertTrue(value, value.startsWith("{endtarget:listed}") && value.contains("memo,"));
		Framework.tap(app, "Drop memo");
		app.show("Memo dropped");
		assertFalse(memo.exists());
	}
}
