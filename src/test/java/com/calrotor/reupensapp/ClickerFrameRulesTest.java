package com.calrotor.reupensapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.drabevan.lc.hosts.ClickerDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/** Clicker frame rules (J89): the CRC, the framed answers, the upload stream and its records. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ClickerDevice.Connection.class })
public class ClickerFrameRulesTest {

	private ClickerDevice device;
	private OptoComms comms;

	@Before
	public void setUp() {
		device = ClickerDevice.attached = new ClickerDevice();
		UsbDevice usb = ClickerDevice.usbDevice();
		comms = new OptoComms(new UsbDeviceConnection(usb), usb.getInterface(0).getEndpoint(0));
	}

	@Test
	public void crcIsCcittFalse() {
		assertEquals(0x29B1, CRC16Opto.calcCRC16Opto("123456789".getBytes(StandardCharsets.US_ASCII)));
		assertEquals(0xFFFF, CRC16Opto.calcCRC16Opto(new byte[0]));
	}

	@Test
	public void interrogateReadsTheSerialAndRejectsABadFrameCrc() {
		assertEquals("123456789ABCDEF0", TetherClicker.bytesToHex(comms.interrogate().serialNumber));
		device.corrupt = true;
		assertNull(comms.interrogate());
	}

	@Test
	public void uploadDecodesRecordsAndRejectsABadStreamCrc() throws Exception {
		device.codes.add("12345678");
		device.codes.add("X");
		OptoComms.ReadBarcodesResult r = comms.readBarcodes();
		assertEquals(2, r.barcodes.size());
		assertArrayEquals("X".getBytes(), r.barcodes.get(1).barcode);
		assertEquals(8, r.barcodes.get(0).symbology);
		Calendar c = r.barcodes.get(0).timestampToCalendar();
		assertEquals("2024-3-15 10:30:5", c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
				+ " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
		device.corrupt = true;
		assertNull(comms.readBarcodes());
	}
}
