package com.drabevan.lc.sayui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageButton;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.controllers.SayUIVideoInputViewController;
import com.drabevan.say.ui.items.SayUIVideoCaptureView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

/** J46: a video question records a clip with the in-app camera and sends it as the video answer (0x23). */
@RunWith(RobolectricTestRunner.class)
public class J46VideoCaptureTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void recordedClipIsSentAsTheVideoAnswer() throws Exception {
		// The device: one back camera that can record a low-quality profile.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.THREE_GPP,
						MediaRecorder.VideoEncoder.H264, 192000, 30, 176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
		app = new AppHarness("src/test/resources/sayui/media");
		app.start();
		shadowOf(app.controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		app.show("Video survey");
		app.tap("Video survey");
		SayUIVideoInputViewController screen = Screens.await(SayUIVideoInputViewController.class);

		app.tap("Tap to take/upload");
		ImageButton record = (ImageButton) field(screen, "recordButton");
		record.performClick();
		AppHarness.idle();
		// The camera's clip, written where the recorder was told to write it.
		MediaRecorder recorder = (MediaRecorder) field(field(screen, "videoCaptureView"), "mediaRecorder");
		byte[] clip = "\0\0\0\u0018ftyp3gp4 recorded clip".getBytes("ISO-8859-1");
		Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), clip);
		record.performClick();
		AppHarness.idle();
		Screens.next(screen);

		Map<String, Object> video = Screens.answers(app).get("clip");
		assertEquals("VIDEO_ANSWER", video.get("name"));
		assertArrayEquals(clip, Files.readAllBytes(app.server.dataDir().resolve((String) video.get("file"))));
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
