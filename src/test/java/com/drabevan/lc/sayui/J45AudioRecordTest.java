package com.drabevan.lc.sayui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIAudioInputViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** J45: an audio resource plays and pauses, resumes and stops by macro; an audio question records the microphone and sends it as the audio answer (0x24). */
@RunWith(RobolectricTestRunner.class)
public class J45AudioRecordTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void recordingIsSentAsTheAudioAnswer() throws Exception {
		app = new AppHarness("src/test/resources/sayui/media");
		app.start();
		shadowOf(app.controller.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		app.show("Audio survey");

		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		app.tap("Play jingle");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
		File played = app.controller.get().getFileStreamPath("play_audio_tmp.3gp");
		assertArrayEquals(Files.readAllBytes(new File("src/test/resources/sayui/media/resources/jingle.3gp").toPath()), Files.readAllBytes(played.toPath()));
		app.tap("Pause");
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player[0]).getState());
		app.tap("Resume");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
		app.tap("Stop");
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player[0]).getState());
		assertTrue("the played copy is removed", !played.exists());

		app.tap("Audio survey");
		SayUIAudioInputViewController screen = Screens.await(SayUIAudioInputViewController.class);

		app.tap("Tap to record audio");
		AlertDialog recording = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(recording.isShowing());
		// The microphone's recording, written where the recorder was told to write it.
		java.lang.reflect.Field field = SayUIAudioInputViewController.class.getDeclaredField("mRecorder");
		field.setAccessible(true);
		String path = shadowOf((MediaRecorder) field.get(screen)).getOutputPath();
		byte[] sound = "\0\0\0\u0018ftyp3gp4 recorded sound".getBytes("ISO-8859-1");
		Files.write(new File(path).toPath(), sound);
		recording.findViewById(R.id.done_button).performClick();
		AppHarness.idle();
		// Re-recording, stopped before the recorder wrote anything, keeps the first recording.
		app.tap("Play or re-record");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHarness.idle();
		recording.findViewById(R.id.done_button).performClick();
		AppHarness.idle();
		Screens.next(screen);

		Map<String, Object> voice = Screens.answers(app).get("voice");
		assertEquals("AUDIO_ANSWER", voice.get("name"));
		assertEquals("audio/3gpp", voice.get("contentType"));
		assertArrayEquals(sound, Files.readAllBytes(app.server.dataDir().resolve((String) voice.get("file"))));
	}
}
