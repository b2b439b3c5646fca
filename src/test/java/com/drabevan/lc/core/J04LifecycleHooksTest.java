package com.drabevan.lc.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** J04 lifecycle hooks: the activity relays its Android callbacks to every plugin as hooks. */
@RunWith(RobolectricTestRunner.class)
public class J04LifecycleHooksTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void activityCallbacksReachPluginsAsHooks() throws Exception {
		app = new AppHarness("stubs/content");
		app.start();
		app.show("Give feedback");
		List<String> hooks = new ArrayList<>();
		Re4ctorApplication.currentApp.registerPlugin(new Re4ctorPlugin() {
			@Override
			public void handleHook(String name, Map<String, Object> data) {
				if (name.startsWith("activity") || name.equals("appOpenURL")) {
					hooks.add(name + (data.get("uri") != null ? " " + data.get("uri") : ""));
				}
			}
		});
		app.controller.pause().stop().restart().resume(); // restart() runs onRestart+onStart, resume() onResume+onPostResume
		app.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lumicompass://open/7")));
		app.controller.pause().resume();
		assertEquals(Arrays.asList("activityOnPause", "activityOnStop", "activityOnRestart", "activityOnStart",
				"activityOnResume", "activityOnPostResume", "activityOnNewIntent", "activityOnPause", "activityOnResume",
				"appOpenURL lumicompass://open/7", "activityOnPostResume"), hooks);
	}
}
