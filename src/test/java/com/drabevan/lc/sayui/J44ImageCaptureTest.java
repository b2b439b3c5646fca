package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIImageInputViewController;
import com.drabevan.say.ui.fragments.SayUIImagePreviewDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/** J44: an image question takes a picture from the gallery app, previews it on a tap and sends it as the image answer. */
@RunWith(RobolectricTestRunner.class)
public class J44ImageCaptureTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void pickedImageIsSentAsTheImageAnswer() throws Exception {
		app = new AppHarness("src/test/resources/sayui/media");
		Activity activity = app.start();
		app.show("Photo survey");
		app.tap("Photo survey");
		SayUIImageInputViewController screen = Screens.await(SayUIImageInputViewController.class);

		Intent pick = Media.choose(app, screen, "Choose existing");
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The gallery answers with the picked picture, a JPEG as a phone stores it.
		File jpeg = File.createTempFile("shelf", ".jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		AppHarness.idle();
		// A tap on the thumbnail previews the picture full-screen until DONE.
		screen.rootView.findViewById(R.id.preview_image).performClick();
		AppHarness.idle();
		DialogFragment preview = (DialogFragment) ((AppCompatActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("SayUIImagePreviewDialogFragment");
		assertTrue(preview instanceof SayUIImagePreviewDialogFragment && preview.getDialog().isShowing());
		assertEquals(64, ((BitmapDrawable) Screens.find(preview.requireView(), ImageView.class).getDrawable()).getBitmap().getWidth());
		Button done = Screens.find(preview.requireView(), Button.class);
		assertEquals("DONE", done.getText().toString());
		done.performClick();
		AppHarness.idle();
		assertTrue(preview.getDialog() == null || !preview.getDialog().isShowing());
		Screens.next(screen);

		Map<String, Object> photo = Screens.answers(app).get("photo");
		assertEquals("IMAGE_ANSWER", photo.get("name"));
		assertEquals("image/jpeg", photo.get("contentType"));
		BufferedImage sent = ImageIO.read(app.server.dataDir().resolve((String) photo.get("file")).toFile());
		assertEquals(64, sent.getWidth());
		assertEquals(48, sent.getHeight());
	}
}
