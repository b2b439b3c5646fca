package com.drabevan.lc.hosts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.privanix.zxingbarcodelib.AugaZXingBarcodeScannerPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** J87: a barcode question opens the camera; a preview frame holding a QR code is decoded and saved as the answer. */
@RunWith(RobolectricTestRunner.class)
public class J87CameraBarcodeScanTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void previewFrameWithACodeAnswersTheQuestion() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		app = new AppHarness("src/test/resources/i12/barcode");
		app.start();
		app.show("Start scan survey");
		app.tap("Start scan survey");
		assertTrue(AppHarness.waitFor(() -> app.screenText().contains("Scan the shelf label"), 5000));
		Object scanner = ReflectionHelpers.getField(ReactorController.reactorController.getRegisteredPlugin(AugaZXingBarcodeScannerPlugin.class), "barcodeScanner");
		Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frameWithQrCode("LC-4711", size.width, size.height));
		assertTrue(AppHarness.waitFor(() -> Hosts.savedAnswers(app).contains("LC-4711"), 5000));
	}

	/** An NV21 preview frame: the camera's landscape luminance plane holding the code, grey chroma. */
	private static byte[] frameWithQrCode(String text, int width, int height) throws Exception {
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		int left = (width - side) / 2, top = (height - side) / 2;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				boolean inside = x >= left && x < left + side && y >= top && y < top + side;
				frame[y * width + x] = (byte) (inside && code.get(x - left, y - top) ? 0 : 255);
			}
		}
		return frame;
	}
}
