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

/** J19: zstd and Huffman packets from the server are unpacked and run; long packets go to the server zstd-compressed. */
@RunWith(RobolectricTestRunner.class)
public class J19CompressionTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void bothWays() throws Exception {
		app = Framework.start("j19", "Zstd please");
		Framework.tap(app, "Zstd please");
		app.show("Zstd event arrived");
		Framework.tap(app, "Zstd event arrived");
		Framework.tap(app, "Huffman please");
		app.show("Huffman event arrived");
		Framework.tap(app, "Huffman event arrived");
		Framework.tap(app, "Send long");
		Map<String, Object> m = Framework.received(app, p -> String.valueOf(p.get("value")).startsWith("__msg(xxx"));
		assertEquals(Boolean.TRUE, m.get("zstd"));
	}
}
