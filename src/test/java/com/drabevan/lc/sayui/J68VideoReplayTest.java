package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.SayUIVideoPlayerViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J68: a survey video plays once; one whose object sets compass-allow-video-replay plays again after its end. */
@RunWith(RobolectricTestRunner.class)
public class J68VideoReplayTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void onlyTheReplayVideoPlaysAgain() throws Exception {
		app = new AppHarness("src/test/resources/sayui/videoreplay");
		app.start();
		Media.clip(app, "s1.once");
		Media.clip(app, "s1.again");
		app.show("Start survey");
		app.tap("Start survey");

		SayUIVideoPlayerViewController s = Screens.await(SayUIVideoPlayerViewController.class);
		assertTrue(app.screenText().contains("Watch the advert"));
		assertTrue(Media.playToEnd(s));
		assertEquals("the play control is gone", View.GONE, s.rootView.findViewById(R.id.play_image_frame).getVisibility());
		assertFalse("a tap does not start it again", Media.playToEnd(s));
		Screens.next(s);

		s = Screens.await(SayUIVideoPlayerViewController.class, s);
		assertTrue(app.screenText().contains("Watch the trailer"));
		assertTrue(Media.playToEnd(s));
		assertEquals(View.VISIBLE, s.rootView.findViewById(R.id.play_image_frame).getVisibility());
		assertTrue("it plays again", Media.playToEnd(s));
		assertEquals(View.VISIBLE, s.rootView.findViewById(R.id.play_image_frame).getVisibility());
	}
}
