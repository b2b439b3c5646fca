package com.drabevan.lc.hosts;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import com.calrotor.reupensapp.CRC16Opto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Stand-in for the USB barcode clicker (VID 1626, PID 9): takes CRC-framed commands as vendor control
 * transfers and queues its answers for bulk reads. Data answers are [0,0,0x06,len,payload,crc] (CRC over
 * 0x06..payload), status packets [0,1,cts]; an upload is the raw stream [hdr2, serial8, records, 0, crc2]
 * cut into [0,0,...] packets. Codes are kept until a clear command; a command with a bad CRC gets no answer.
 */
public class ClickerDevice {

	public static ClickerDevice attached;
	/** When set, every data packet leaves with its last byte flipped (a transfer error). */
	public boolean corrupt;
	/** When set, the permission dialog waits for the user: allow() answers the last request. */
	public boolean askFirst;
	private PendingIntent asked;

	final byte[] serial = { 0x12, 0x34, 0x56, 0x78, (byte) 0x9a, (byte) 0xbc, (byte) 0xde, (byte) 0xf0 };
	public final List<String> codes = new ArrayList<>();
	final List<int[]> commands = new ArrayList<>();
	Calendar clock = Calendar.getInstance();
	private final ArrayDeque<byte[]> replies = new ArrayDeque<>();

	/** The device as the USB host sees it, with one interface and one bulk-in endpoint. */
	public static UsbDevice usbDevice() {
		UsbInterface iface = new UsbInterface(0, 0, "clicker", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		iface.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
		config.setInterfaces(new Parcelable[] { iface });
		return new UsbDevice.Builder("/dev/bus/usb/001/002", 1626, 9, 0, 0, 0, "Opto", "Clicker", "1.0",
				new UsbConfiguration[] { config }, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	static int crc(byte[] b, int from, int to) {
		return CRC16Opto.calcCRC16Opto(Arrays.copyOfRange(b, from, to));
	}

	int control(int requestType, int request, byte[] data, int length) {
		if (requestType != 0x41 || request != 1) return length; // RTS / CTS control: nothing to answer
		int crc = crc(data, 0, length - 2);
		if (data[1] != 0x02 || (data[length - 2] & 0xff) != crc >>> 8 || (data[length - 1] & 0xff) != (crc & 0xff)) return length;
		int cmd = data[0];
		commands.add(new int[] { cmd });
		replies.add(new byte[] { 0, 1, 1 }); // a status packet first
		switch (cmd) {
		case 1: { // interrogate: protocol version, status, serial, software version
			byte[] p = new byte[18];
			p[0] = 3;
			System.arraycopy(serial, 0, p, 2, 8);
			framed(p);
			break;
		}
		case 2:
			codes.clear();
			framed(new byte[] { 0 });
			break;
		case 9: // set time: 6, s, m, h, day, month, yy
			clock.set(2000 + data[8], data[7] - 1, data[6], data[5], data[4], data[3]);
			framed(new byte[] { 0 });
			break;
		case 10:
			framed(new byte[] { 6, (byte) clock.get(Calendar.SECOND), (byte) clock.get(Calendar.MINUTE),
					(byte) clock.get(Calendar.HOUR_OF_DAY), (byte) clock.get(Calendar.DAY_OF_MONTH),
					(byte) (clock.get(Calendar.MONTH) + 1), (byte) (clock.get(Calendar.YEAR) % 100) });
			break;
		case 7:
			upload();
			break;
		}
		return length;
	}

	private void framed(byte[] payload) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(0);
		b.write(0x06);
		b.write(payload.length);
		b.write(payload, 0, payload.length);
		byte[] f = b.toByteArray();
		int crc = crc(f, 2, f.length);
		b.write(crc >>> 8);
		b.write(crc & 0xff);
		replies.add(b.toByteArray());
	}

	/** 24 + 3*64 + 15*1024 ... : year offset, month, day, hour, minute, second packed low bits first. */
	static int packTime(int yy, int month, int day, int hour, int minute, int second) {
		return yy | month << 6 | day << 10 | hour << 15 | minute << 20 | second << 26;
	}

	private void upload() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		List<byte[]> chunks = new ArrayList<>();
		byte[] head = new byte[10];
		head[0] = 0x07;
		head[1] = (byte) codes.size();
		System.arraycopy(serial, 0, head, 2, 8);
		chunks.add(head);
		for (String code : codes) {
			int ts = packTime(24, 3, 15, 10, 30, 5);
			byte[] r = new byte[code.length() + 6];
			r[0] = (byte) (r.length - 1); // bytes after the length byte
			r[1] = 8; // symbology
			System.arraycopy(code.getBytes(), 0, r, 2, code.length());
			r[r.length - 4] = (byte) (ts >>> 24);
			r[r.length - 3] = (byte) (ts >>> 16);
			r[r.length - 2] = (byte) (ts >>> 8);
			r[r.length - 1] = (byte) ts;
			chunks.add(r);
		}
		for (byte[] c : chunks) stream.write(c, 0, c.length);
		stream.write(0);
		byte[] all = stream.toByteArray();
		int crc = crc(all, 0, all.length);
		chunks.add(new byte[] { 0, (byte) (crc >>> 8), (byte) crc });
		for (byte[] c : chunks) {
			byte[] p = new byte[c.length + 2];
			System.arraycopy(c, 0, p, 2, c.length);
			replies.add(p);
		}
	}

	/** The user taps "allow" in the dialog: the request is answered as below. */
	public void allow() {
		askFirst = false;
		((UsbManager) context().getSystemService(Context.USB_SERVICE)).requestPermission(usbDevice(), asked);
	}

	int bulk(byte[] buffer, int length) {
		byte[] r = replies.poll();
		if (r == null) return -1; // time-out
		if (corrupt && r[1] == 0) r[r.length - 1] ^= 0x55;
		System.arraycopy(r, 0, buffer, 0, Math.min(length, r.length));
		return Math.min(length, r.length);
	}

	/** The connection to the attached stand-in. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection {
		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
			return attached.control(requestType, request, buffer, length);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return attached.bulk(buffer, length);
		}

		@Implementation
		protected boolean claimInterface(UsbInterface intf, boolean force) {
			return true;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface intf) {
			return true;
		}

		@Implementation
		protected void close() {
		}
	}

	/** The system's permission dialog, answered "allow": the requester's PendingIntent is sent as UsbService sends it. */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			if (attached.askFirst) {
				attached.asked = pi;
				return;
			}
			grantPermission(device);
			Intent fillIn = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
			try {
				pi.send(RuntimeEnvironment.getApplication(), 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
