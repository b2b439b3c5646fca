package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;

import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.dorvovik.StorageManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of archiving in the notification center: rows older than the stored storage period are archived; a period of 0 turns archiving off. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveRulesTest {

	private static final long HOUR = 3600 * 1000L;

	@Test
	public void rowsOlderThanTheStoredPeriodAreArchived() throws Exception {
		assertEquals("[true, false]", archivedAfterValidation("7200000", 3 * HOUR, HOUR));
	}

	@Test
	public void zeroPeriodArchivesNothing() throws Exception {
		assertEquals("[false]", archivedAfterValidation("0", 30 * 24 * HOUR));
	}

	/** Validates rows of the given ages under the storage period a section left in the notification settings. */
	private static String archivedAfterValidation(String storagePeriod, long... ages) throws Exception {
		new StorageManager("notification_settings").setPersistentProperty("notification_storage_period", storagePeriod, true);
		org.json.JSONObject[] rows = new org.json.JSONObject[ages.length];
		for (int i = 0; i < ages.length; i++) rows[i] = Push.row("row " + i, ages[i]);
		Push.storeInbox(rows);

		LumiCompassLibNotificationList.getInstance().validateCurrentNotifications();

		JSONArray list = LumiCompassLibNotificationList.getInstance().getNotificationList();
		StringBuilder flags = new StringBuilder("[");
		for (int i = 0; i < list.length(); i++) flags.append(i > 0 ? ", " : "").append(list.getJSONObject(i).optBoolean("archived"));
		return flags.append("]").toString();
	}
}
