package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassLibNotificationList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J82 background worker: after MY_PACKAGE_REPLACED, WorkManager runs the periodic worker, which archives rows older than the storage period. */
@RunWith(RobolectricTestRunner.class)
public class J82BackgroundWorkerTest {

	private static final long DAY = 24 * 3600 * 1000L;

	@Test
	public void packageReplacedEnqueuesWorkerThatArchivesOldRows() throws Exception {
		// WorkManager starts as the manifest sets it up, through androidx.startup's provider.
		Robolectric.setupContentProvider(InitializationProvider.class, "com.drabevan.lc.androidx-startup");
		Push.storeInbox(Push.row("eight days old", 8 * DAY), Push.row("one day old", DAY));
		Context context = RuntimeEnvironment.getApplication();

		context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

		assertTrue(AppHarness.waitFor(() -> LumiCompassLibNotificationList.getInstance().getNotificationList().optJSONObject(0).optBoolean("archived"), 20000));
		JSONArray rows = LumiCompassLibNotificationList.getInstance().getNotificationList();
		assertFalse(rows.getJSONObject(1).optBoolean("archived"));
		assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("lumicompass-worker").get().size());
	}
}
