package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.controllers.SayUIImageInputViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/** J05: a result from another app reaches the screen that asked for it after the activity was re-created meanwhile. */
@RunWith(RobolectricTestRunner.class)
public class J05ActivityResultTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void resultReachesTheListenerAfterTheActivityIsRecreated() throws Exception {
		app = new AppHarness("src/test/resources/sayui/media");
		Activity activity = app.start();
		app.show("Photo survey");
		app.tap("Photo survey");
		SayUIImageInputViewController screen = Screens.await(SayUIImageInputViewController.class);

		Intent pick = Media.choose(app, screen, "Choose existing");
		// While the gallery is in front, the system destroys and re-creates the activity (saved state kept).
		activity = app.controller.recreate().get();
		// The gallery answers with the picked picture, a JPEG as a phone stores it.
		File jpeg = File.createTempFile("shelf", ".jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		AppHarness.idle();
		screen = Screens.await(SayUIImageInputViewController.class);
		Screens.next(screen);

		Map<String, Object> photo = Screens.answers(app).get("photo");
		BufferedImage sent = ImageIO.read(app.server.dataDir().resolve((String) photo.get("file")).toFile());
		assertEquals(64, sent.getWidth());
		assertEquals(48, sent.getHeight());
	}
}
