package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.widget.EditText;

import com.dorvovik.content.GridChoiceItem;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.TextInput;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.ui.DecimalInputFilter;
import com.dorvovik.ui.controller.TextInputController;
import com.dorvovik.ui.controller.form.FormItemController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Input rules the text, numeric, choice and form items rest on: constraints, min length, ranges, the decimal filter, input hashing, seeded choice order. */
@RunWith(RobolectricTestRunner.class)
public class InputRulesTest {

	/** A text input (5) with these constraints and properties, as the server sends it. */
	private static TextInput text(int constraints, int maxSize, String... props) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF("ti");
		o.writeUTF("Title");
		o.writeUTF("");
		o.writeShort(maxSize);
		o.writeShort(0);
		o.writeInt(constraints);
		o.writeUTF("");
		o.writeUTF("");
		o.writeUTF("");
		o.writeShort(props.length / 2);
		for (String p : props) o.writeUTF(p);
		return new TextInput(new DataInputWrapper(new DataInputStream(new ByteArrayInputStream(b.toByteArray()))), 5);
	}

	/** A numeric input (7) with min and max. */
	private static TextInput numeric(int min, int max) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeUTF("ni");
		o.writeShort(0);
		o.writeUTF("Title");
		o.writeInt(min);
		o.writeInt(max);
		o.writeInt(0);
		o.writeUTF("");
		o.writeUTF("");
		o.writeShort(0);
		return new TextInput(new DataInputWrapper(new DataInputStream(new ByteArrayInputStream(b.toByteArray()))), 7);
	}

	private static boolean valid(TextInput t, String s) {
		return TextInputController.validateAnswer(null, t, s, "", false, RuntimeEnvironment.getApplication());
	}

	@Test
	public void emailMinLengthAndRangeChecks() throws Exception {
		TextInput email = text(TextInput.MIDP_TEXTFIELD_EMAILADDR, 100);
		assertTrue(valid(email, "ann@example.org"));
		assertFalse(valid(email, "ann@"));
		TextInput nick = text(0, 100, "min_len", "3");
		assertFalse(valid(nick, "Al"));
		assertTrue(valid(nick, "Alf"));
		TextInput kids = numeric(1, 10);
		assertFalse(valid(kids, "0"));
		assertTrue(valid(kids, "10"));
		assertFalse(valid(kids, "10.5"));
		// text that is no number is left to the field's input type
		assertTrue(valid(kids, "many"));
		TextInput height = text(TextInput.MIDP_TEXTFIELD_DECIMAL, 3, "min", "1", "max", "3");
		assertTrue(valid(height, "2.5"));
		assertFalse(valid(height, "3.5"));
	}

	@Test
	public void constraintsSetTheFieldsFiltersAndKeyboard() throws Exception {
		EditText plain = new EditText(RuntimeEnvironment.getApplication());
		TextInputController.setConstraints(plain, text(0, 4));
		plain.setText("abcdef");
		assertEquals("abcd", plain.getText().toString());
		EditText decimal = new EditText(RuntimeEnvironment.getApplication());
		TextInputController.setConstraints(decimal, text(TextInput.MIDP_TEXTFIELD_DECIMAL, 4, "decimal-places-allowed", "2"));
		assertTrue((decimal.getInputType() & InputType.TYPE_NUMBER_FLAG_DECIMAL) != 0);
		for (char c : "-3.1415".toCharArray()) decimal.getText().append(c);
		assertEquals("-3.14", decimal.getText().toString());
		EditText number = new EditText(RuntimeEnvironment.getApplication());
		TextInputController.setConstraints(number, numeric(0, 9));
		assertEquals(InputType.TYPE_CLASS_NUMBER, number.getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void decimalFilterJudgesTheTextBeforeTheEdit() {
		DecimalInputFilter f = new DecimalInputFilter(2);
		assertNull(f.filter("4", 0, 1, new android.text.SpannedString("1.2"), 3, 3));
		assertEquals("", f.filter("4", 0, 1, new android.text.SpannedString("1.23"), 4, 4));
		assertEquals("", f.filter("4", 0, 1, new android.text.SpannedString("1.2.3"), 5, 5));
	}

	@Test
	public void hashingSaltsThenHashes() throws Exception {
		assertEquals(Jobs.sha256("s1pin"), FormItemController.getHashedText("pin", "sha256", "s1"));
		assertEquals(40, FormItemController.getHashedText("pin", "sha1", "s1").length());
		assertEquals("pin", FormItemController.getHashedText("pin", "none", "s1"));
		assertNull("a hash without a salt gives no answer", FormItemController.getHashedText("pin", "sha256", null));
	}

	private static String order(String seed) {
		GridChoiceItem[] items = new GridChoiceItem[6];
		for (int i = 0; i < items.length; i++) {
			MenuItem m = new MenuItem("c" + i);
			items[i] = new GridChoiceItem(m, i == 5, false);
		}
		GridQuestion.randomizeItems(items, seed);
		StringBuilder b = new StringBuilder();
		for (GridChoiceItem it : items) b.append(it.getId());
		return b.toString();
	}

	@Test
	public void aSeedGivesOneOrderAndAnchoredItemsStay() {
		assertEquals(order("105"), order("105"));
		assertFalse(order("105").equals(order("106")) && order("106").equals(order("107")));
		assertTrue(order("105").endsWith("c5"));
		assertTrue(order("7").endsWith("c5"));
	}
}
