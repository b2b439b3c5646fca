package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbManager;

import com.dorvovik.survey.SurveyInstance;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** J89: clickerdownload() in a survey reads the USB clicker's codes into the survey's clicker database. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ClickerDevice.Connection.class, ClickerDevice.Manager.class })
public class J89ClickerDownloadTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void clickerCodesAreStoredAndTheDeviceCleared() throws Exception {
		ClickerDevice device = ClickerDevice.attached = new ClickerDevice();
		device.codes.add("4006381333931");
		device.codes.add("ABC-42");
		shadowOf((UsbManager) ClickerDevice.context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ClickerDevice.usbDevice(), false);
		app = new AppHarness("src/test/resources/hosts/clicker");
		app.start();
		app.show("Start clicker survey");
		app.tap("Start clicker survey");
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Downloading codes"), 5000));
		SurveyInstance survey = Hosts.survey();
		assertTrue(AppHarness.waitFor(() -> "1".equals(survey.getVariable("r_succ", null)), 5000));
		assertEquals("123456789ABCDEF0", survey.getVariable("r_serialno", null));
		List<String> stored = new ArrayList<>();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ClickerDevice.context().getDatabasePath("clickerdb_cs1").getPath(), null, 0);
				Cursor c = db.rawQuery("SELECT barcodes FROM clickerdbcs1 ORDER BY id", null)) {
			while (c.moveToNext()) stored.add(c.getString(0));
		}
		assertEquals(List.of("4006381333931", "ABC-42"), stored);
		assertTrue(device.codes.isEmpty());
		assertTrue(Long.parseLong(survey.getVariable("r_clearedtime", "0")) > 0);
	}
}
