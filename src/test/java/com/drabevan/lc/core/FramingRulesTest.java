package com.drabevan.lc.core;

import static org.junit.Assert.assertTrue;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

/**
 * Rules of the incoming packet framing (J15): a packet that cannot be parsed is reported back as
 * "packetfail"; ten in a row end the link, as does a length above maxPacketSize; the app then
 * connects again.
 */
@RunWith(RobolectricTestRunner.class)
public class FramingRulesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	private boolean packetFail(int failCount) {
		return Core.records(app.server, "PROPERTY").stream().map(m -> m.get("property") + " " + m.get("value"))
				.anyMatch(s -> s.startsWith("packetfail") && s.contains("\"type\": 46") && s.contains("\"failcount\": " + failCount));
	}

	@Test
	public void badPacketsAreReportedAndTenOfThemOrAnOversizedOneEndTheLink() throws Exception {
		app = new AppHarness("stubs/content");
		app.start();
		app.show("Give feedback");
		// A property packet whose first string claims 5 bytes but has 1.
		byte[] bad = Core.packet(46, 3, new byte[] { 0, 5, 'a' });
		ByteArrayOutputStream ten = new ByteArrayOutputStream();
		for (int i = 0; i < 10; i++) {
			ten.write(bad); // in one write, so that no good packet comes between them
		}
		app.server.push(ten.toByteArray());
		assertTrue("link kept after ten bad packets", AppHarness.waitFor(() -> Core.has(app.server, "CLIENT_INFO", 2), 20000));
		// The reports queued while the bad packets were read go out, on the new link at the latest.
		assertTrue("no packetfail report", AppHarness.waitFor(() -> packetFail(1), 5000));
		AppHarness.waitFor(() -> false, 1000);
		app.server.push(Core.packet(46, 100_000_001, new byte[0]));
		assertTrue("link kept after an oversized packet", AppHarness.waitFor(() -> Core.has(app.server, "CLIENT_INFO", 3), 20000));
	}
}
