package com.drabevan.lc.sayui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.drabevan.lc.AppHarness;
import com.drabevan.say.ui.R;
import com.drabevan.say.ui.adapters.SayUICountryCode;
import com.drabevan.say.ui.contentmodels.SayUITextInputReactorModel;
import com.drabevan.say.ui.controllers.SayUIOpenTextAndNumericInputViewController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Rules of the SayUI text inputs: e-mail, phone and length validation, country-code lists and a phone answer split back into code and number. */
@RunWith(RobolectricTestRunner.class)
public class TextInputRulesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	private static SayUITextInputReactorModel model(ReactorSection section, String id) {
		SayUITextInputReactorModel m = new SayUITextInputReactorModel();
		m.contentObject = section.getObject(id);
		m.reactorSection = section;
		return m;
	}

	@Test
	public void validationAndCountryCodes() throws Exception {
		app = new AppHarness("src/test/resources/sayui/rules");
		app.start();
		app.show("Start survey");
		ReactorSection section = ReactorController.reactorController.getCurrentSection();

		SayUITextInputReactorModel email = model(section, "email");
		assertTrue(email.validateAnswer("alice.smith@example.org"));
		assertFalse(email.validateAnswer("alice@example"));
		assertEquals("Please insert an email address", email.getValidationErrorString());
		assertFalse("e-mail is never optional", email.isOptionalResponse());

		SayUITextInputReactorModel phone = model(section, "s1.tel");
		assertTrue(phone.validateAnswer("+447911123456"));
		assertTrue(phone.validateAnswer("12345"));
		assertFalse("a leading 0 is no international number", phone.validateAnswer("+07911123456"));
		assertFalse("4 digits are too few", phone.validateAnswer("+1234"));
		assertFalse("16 digits are too many", phone.validateAnswer("+1234567890123456"));
		assertEquals("Please enter a valid phone number", phone.getValidationErrorString());

		SayUITextInputReactorModel name = model(section, "s1.name");
		assertFalse(name.validateAnswer("A"));
		assertEquals("Please enter between 2 and 5 characters", name.getValidationErrorString());
		assertFalse(name.validateAnswer("Alexandra"));
		assertTrue(name.validateAnswer("Alex"));
		assertFalse("min_len 2 makes an answer required", name.isOptionalResponse());
		assertTrue("numbers skip the length rules", model(section, "count").validateAnswer(""));

		List<SayUICountryCode> codes = phone.getCountryCodes();
		assertEquals(3, codes.size());
		assertEquals("+44", codes.get(1).getCountryCode());
		assertEquals("United Kingdom of Great Britain ...", codes.get(1).getCountryName());

		// A phone answer is code + number; going back to it splits it again by the listed codes.
		app.tap("Start survey");
		SayUIOpenTextAndNumericInputViewController tel = Screens.await(SayUIOpenTextAndNumericInputViewController.class);
		app.tap("+1");
		app.tap("Bahamas");
		app.type("3235551234");
		Screens.next(tel);
		SayUIOpenTextAndNumericInputViewController next = Screens.await(SayUIOpenTextAndNumericInputViewController.class, tel);
		next.rootView.findViewById(R.id.top_back_button).performClick();
		AppHarness.idle();
		SayUIOpenTextAndNumericInputViewController back = Screens.await(SayUIOpenTextAndNumericInputViewController.class, next);
		// "+1" is listed before "+1242", so the first listed prefix takes the stored "+12423235551234".
		assertEquals("+1", ((Button) back.rootView.findViewById(R.id.country_code_button)).getText().toString());
		assertEquals("2423235551234", ((EditText) back.rootView.findViewById(R.id.text_input)).getText().toString());
	}
}
