package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.dorvovik.survey.SurveyInstance;
import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J89: a clicker the app may not use yet is read once the user allows it, the answer coming
 * through the permission broadcast. (Its own class: the app starts once per test JVM.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ClickerDevice.Connection.class, ClickerDevice.Manager.class })
public class J89ClickerPermissionTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void codesAreStoredOnceTheUserAllowsTheClicker() throws Exception {
		ClickerDevice device = ClickerDevice.attached = new ClickerDevice();
		device.codes.add("4006381333931");
		device.askFirst = true;
		shadowOf((UsbManager) ClickerDevice.context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(ClickerDevice.usbDevice(), false);
		app = new AppHarness("src/test/resources/hosts/clicker");
		app.start();
		app.show("Start clicker survey");
		app.tap("Start clicker survey");
		assertTrue("screen was:\n" + app.screenText(), AppHarness.waitFor(() -> app.screenText().contains("Downloading codes"), 5000));
		SurveyInstance survey = Hosts.survey();
		// While the system asks the user, the download waits: nothing read, no failure reported.
		assertEquals("0", survey.getVariable("r_succ", null));
		device.allow();
		assertTrue(AppHarness.waitFor(() -> "1".equals(survey.getVariable("r_succ", null)), 5000));
		assertTrue(device.codes.isEmpty());
	}
}
