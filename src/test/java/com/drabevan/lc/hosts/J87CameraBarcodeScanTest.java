package com.drabevan.lc.hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

import com.drabevan.lc.AppHarness;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J87: each barcode question opens its own camera; a preview frame holding a QR code is decoded and
 * saved as its answer, and the question's camera is released when the survey moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = J87CameraBarcodeScanTest.OpenedCameras.class)
public class J87CameraBarcodeScanTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void eachBarcodeQuestionScansWithItsOwnCamera() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		app = new AppHarness("src/test/resources/hosts/barcode");
		app.start();
		app.show("Start scan survey");
		app.tap("Start scan survey");
		app.show("Scan the shelf label");
		Camera first = OpenedCameras.last();
		shadowOf(first).invokePreviewCallback(frameWithQrCode(null, first));
		shadowOf(first).invokePreviewCallback(frameWithQrCode("LC-4711", first));
		app.show("Scan the pallet tag");
		Camera second = OpenedCameras.last();
		assertTrue(shadowOf(first).isReleased());
		assertFalse(shadowOf(second).isReleased());
		shadowOf(second).invokePreviewCallback(frameWithQrCode("pallet:88-K/3", second));
		app.show("Both labels are scanned");
		Hosts.tapNext(app);
		assertTrue(AppHarness.waitFor(() -> Hosts.savedAnswers(app).contains("pallet:88-K/3"), 5000));
		assertTrue(Hosts.savedAnswers(app).contains("LC-4711"));
		assertEquals(2, OpenedCameras.opened.size());
	}

	/** An NV21 preview frame of the camera's size: its landscape luminance plane holding the code (none when null), grey chroma. */
	private static byte[] frameWithQrCode(String text, Camera camera) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width, height = size.height;
		int side = Math.min(width, height) * 3 / 4;
		BitMatrix code = text == null ? new BitMatrix(side) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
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

	/** Robolectric's camera, keeping each camera the app opens. */
	@Implements(Camera.class)
	public static class OpenedCameras extends ShadowCamera {
		static final List<Camera> opened = new ArrayList<>();

		@Implementation
		protected static Camera open() {
			Camera camera = ShadowCamera.open();
			opened.add(camera);
			return camera;
		}

		static Camera last() {
			return opened.get(opened.size() - 1);
		}
	}
}
