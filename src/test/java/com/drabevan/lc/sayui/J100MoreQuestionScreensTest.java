package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.drabevan.lc.AppHarness;
import com.drabevan.lc.FrameworkTabs;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.controllers.*;
import com.drabevan.say.ui.items.SayUIAlphabeticalScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * J100: the remaining SayUI question screens in one Compass survey: the diary menu, a choice as a
 * grid, a choice with search bar and alphabet index, multitype, the video player and multi-barcode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { FrameworkTabs.Host.class, FrameworkTabs.Spec.class })
public class J100MoreQuestionScreensTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void eachScreenTakesItsAnswerToTheStandIn() throws Exception {
		app = new AppHarness("src/test/resources/sayui/morequestions");
		app.start();
		Media.clip(app, "s1.clip");
		app.show("Start survey");
		app.tap("Start survey");

		// Diary: the entry whose state is not the menu's (2, the menu is in 1) is hidden; the shown one opens its folder.
		SayUIViewController s = Screens.await(SayUISurveyMenuViewController.class);
		assertTrue(app.screenText().contains("Your diary"));
		assertFalse(app.screenText().contains("Evening entry"));
		app.tap("Morning entry");

		s = Screens.await(SayUIChoiceInputViewController.class);
		assertNotNull("the shapes are a grid", Screens.find(s.rootView, GridView.class));
		app.tap("Circle");
		Screens.next(s);

		// Sorted choices with an index: a touch on "M" scrolls Madrid to the top; the search keeps what matches.
		s = Screens.await(SayUIChoiceInputViewController.class, s);
		SayUIAlphabeticalScrollView index = Screens.find(s.rootView, SayUIAlphabeticalScrollView.class);
		AbsListView list = Screens.find(s.rootView, AbsListView.class);
		long t = SystemClock.uptimeMillis();
		index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, index.getHeight() * 12.5f / 27, 0));
		AppHarness.idle();
		assertEquals("Madrid", ((TextView) list.getChildAt(0).findViewById(R.id.choiceItemLabel)).getText().toString());
		app.type("lis");
		assertTrue(app.screenText().contains("Lisbon"));
		assertFalse(app.screenText().contains("London"));
		app.tap("Lisbon");
		Screens.next(s);

		s = Screens.await(SayUIMultitypeInputViewController.class);
		assertTrue(app.screenText().contains("Count what is on the shelf"));
		app.type("60");
		Screens.next(s);
		assertSame("60 is above the max of 50", s, Screens.current());
		app.type("12");
		Screens.find(s.rootView, CheckBox.class).performClick();
		Screens.next(s);

		// Action entries: a blank one is not listed, and the listed one picked records its own id.
		s = Screens.await(SayUIMultitypeInputViewController.class, s);
		Screens.next(s);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHarness.idle();

		s = Screens.await(SayUIVideoPlayerViewController.class);
		assertTrue(app.screenText().contains("Watch the new advert"));
		assertTrue(app.screenText().contains("Please watch the video before continuing"));
		Screens.next(s);
		assertSame("not watched yet", s, Screens.current());
		assertTrue(Media.playToEnd(s));
		Screens.next(s);

		s = Screens.await(SayUIMultitypeBarcodeInputViewController.class);
		assertTrue(app.screenText().contains("Type the number under the code"));
		app.type("4006381333931");
		Screens.next(s);

		// The end of the entry's folder ends the round: its answers are uploaded and the diary is back.
		Screens.await(SayUISurveyMenuViewController.class);
		assertTrue(app.screenText().contains("Morning entry"));

		Map<String, Map<String, Object>> a = Screens.answers(app);
		assertEquals("diary.morning.1", a.get("diary").get("text"));
		assertEquals(2, a.get("shape").get("itemId"));
		assertEquals(7, a.get("city").get("itemId"));
		assertEquals("[12, 1, , multitype]", Screens.texts(a.get("stock")));
		assertEquals("[7, multitype]", Screens.texts(a.get("order")));
		assertEquals("", a.get("clip").get("text"));
		assertEquals("[multitype_barcode, 4006381333931, manual]", Screens.texts(a.get("scan")));
	}
}
