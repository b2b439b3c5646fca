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

/** J22: a binary packet (compassquota) from the server reaches the plugins, which store the quota. */
@RunWith(RobolectricTestRunner.class)
public class J22BinaryBusTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void quotaBinaryIsStored() throws Exception {
		app = Framework.start("j22", "Ask quota");
		Framework.tap(app, "Ask quota");
		File quota = new File(RuntimeEnvironment.getApplication().getDir("lumicompass", 0), "Quota77");
		assertTrue(AppHarness.waitFor(quota::exists, 20000));
		java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(quota));
		in.readInt();
		assertTrue(in.readUTF().contains("\"q1\""));
		in.close();
	}
}
