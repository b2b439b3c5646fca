package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovik.ReactorController;
import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.controllers.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Map;

/** J100: the SayUI question screens of a Compass survey, each from the factory, answered as a user would and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class J100QuestionScreensTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void eachQuestionScreenTakesItsAnswerToTheStandIn() throws Exception {
		app = new AppHarness("src/test/resources/sayui/questions");
		app.start();
		app.show("Start survey");
		app.tap("Start survey");

		Screens.next(Screens.await(SayUIInfoMessageViewController.class));
		Screens.next(Screens.await(SayUIDetailedInfoMessageViewController.class));

		SayUIViewController s = Screens.await(SayUIOpenTextAndNumericInputViewController.class);
		app.type("A");
		Screens.next(s);
		assertTrue("a 1-letter name is below min_len", Screens.current() == s);
		app.type("Alice");
		Screens.next(s);

		s = Screens.await(SayUIOpenTextAndNumericInputViewController.class, s);
		app.type("42");
		Screens.next(s);

		s = Screens.await(SayUIOpenTextAndNumericInputViewController.class, s);
		app.tap("+1");
		app.tap("United Kingdom");
		app.type("7911123456");
		Screens.next(s);

		s = Screens.await(SayUIChoiceInputViewController.class);
		app.tap("Green");
		Screens.next(s);

		s = Screens.await(SayUIChoiceInputViewController.class, s);
		app.tap("Apple");
		app.tap("Plum");
		Screens.next(s);

		s = Screens.await(SayUIDateTimeInputViewController.class);
		android.widget.DatePicker date = Screens.find(s.rootView, android.widget.DatePicker.class);
		date.updateDate(2026, 4, 17);
		Screens.next(s);

		s = Screens.await(SayUIFeedbackViewController.class);
		android.widget.RatingBar stars = Screens.find(s.rootView, android.widget.RatingBar.class);
		stars.setRating(4f); // a touch on the fourth star
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4f, true);
		app.type("Friendly staff");
		Screens.next(s);

		s = Screens.await(SayUIMultipleTextViewController.class);
		java.util.List<android.widget.EditText> fields = new java.util.ArrayList<>();
		collect(s.rootView, fields);
		fields.get(0).setText("Corner shop");
		fields.get(1).setText("Market");
		Screens.next(s);

		s = Screens.await(SayUISliderMessageViewController.class);
		android.widget.SeekBar slider = Screens.find(s.rootView, android.widget.SeekBar.class);
		((SayUISliderMessageViewController) s).onStartTrackingTouch(slider); // a drag to the last mark
		slider.setProgress(slider.getMax());
		((SayUISliderMessageViewController) s).onProgressChanged(slider, slider.getMax(), true);
		((SayUISliderMessageViewController) s).onStopTrackingTouch(slider);
		Screens.next(s);

		// The scanner plugin's camera is not there: its result hook is thrown as the plugin throws it.
		s = Screens.await(SayUIBarcodeInputViewController.class);
		Map<String, Object> scan = new HashMap<>();
		scan.put("scanned_barcode_text", "4006381333931");
		scan.put("scanned_barcode_format", "EAN_13");
		ReactorController.reactorController.getHookManager().throwHook("barcodeScannerResult", scan);
		AppHarness.idle();

		Map<String, Map<String, Object>> a = Screens.answers(app);
		assertEquals("Alice", a.get("name").get("text"));
		assertEquals("42", a.get("age").get("text"));
		assertEquals("+447911123456", a.get("tel").get("text"));
		assertEquals(2, a.get("colour").get("itemId"));
		assertEquals("[{itemId=1, selected=true}, {itemId=2, selected=false}, {itemId=3, selected=true}]",
				String.valueOf(a.get("fruit").get("selections")));
		Calendar when = Calendar.getInstance(TimeZone.getTimeZone((String) a.get("when").get("timeZone")));
		when.setTimeInMillis((Long) a.get("when").get("millis"));
		assertEquals("2026-4-17", when.get(Calendar.YEAR) + "-" + when.get(Calendar.MONTH) + "-" + when.get(Calendar.DAY_OF_MONTH));
		assertEquals("[4, Friendly staff, feedback]", Screens.texts(a.get("rate")));
		assertEquals("[Corner shop, Market, multiple_text]", Screens.texts(a.get("pair")));
		assertEquals(3, a.get("level").get("itemId"));
		assertEquals("4006381333931", a.get("code").get("text"));
	}

	private static void collect(android.view.View v, java.util.List<android.widget.EditText> out) {
		if (v instanceof android.widget.EditText) out.add((android.widget.EditText) v);
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
		}
	}
}
