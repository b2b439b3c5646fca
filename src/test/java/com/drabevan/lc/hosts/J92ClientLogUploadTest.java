package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** J92: log rows written while the app works are sent as client-log-messages and deleted on the server's ack. */
@RunWith(RobolectricTestRunner.class)
public class J92ClientLogUploadTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void storedLogRowsAreSentAndDeletedOnAck() throws Exception {
		app = new AppHarness("src/test/resources/hosts/clientlog");
		app.start();
		app.show("Send logs");
		assertTrue(AppHarness.waitFor(() -> rows() > 0, 5000));
		app.tap("Send logs");
		AppHarness.waitFor(() -> app.server.received().stream().anyMatch(m -> "client-log-messages".equals(m.get("binaryType"))), 8000);
		Map<String, Object> sent = app.server.received().stream().filter(m -> "client-log-messages".equals(m.get("binaryType"))).findFirst().orElse(null);
		assertNotNull(sent);
		assertTrue((String) sent.get("text"), ((String) sent.get("text")).contains("\"message\":\"connectSuccess\""));
		assertTrue(AppHarness.waitFor(() -> rows() == 0, 5000));
	}

	private static long rows() {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ClickerDevice.context().getDatabasePath("clientlogs.db").getPath(), null, 0)) {
			return DatabaseUtils.queryNumEntries(db, "client_logs");
		}
	}
}
