package com.drabevan.lc.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J11: __wakelock(full) acquires a wake lock and __wakelock(off) releases it. */
@RunWith(RobolectricTestRunner.class)
public class J11WakeLockTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void wakeLockOnAndOff() throws Exception {
		app = Framework.start("j11", "Keep awake");
		Framework.tap(app, "Keep awake");
		android.os.PowerManager.WakeLock lock = org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock();
		assertNotNull(lock);
		assertTrue(lock.isHeld());
		Framework.tap(app, "Let sleep");
		assertFalse(lock.isHeld());
	}
}
