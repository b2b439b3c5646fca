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

/** J33: $-variables ($osname, ${appver}, $date) are replaced in a shown text. */
@RunWith(RobolectricTestRunner.class)
public class J33TextVariablesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void variablesAreReplaced() throws Exception {
		app = Framework.start("j33", "Show variables");
		Framework.tap(app, "Show variables");
		java.util.Calendar c = java.util.Calendar.getInstance();
		String day = c.get(java.util.Calendar.DATE) + "." + (c.get(java.util.Calendar.MONTH) + 1) + "." + c.get(java.util.Calendar.YEAR);
		String version = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		app.show("System ANDROID, app " + version + ", day " + day);
	}
}
