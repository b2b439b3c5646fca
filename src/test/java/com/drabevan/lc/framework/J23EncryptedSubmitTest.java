package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** J23: with the server's RSA key (0x34), the form's __encryptsave sends its answer RSA-encrypted (0x33), which the server decrypts. */
@RunWith(RobolectricTestRunner.class)
public class J23EncryptedSubmitTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void formAnswerArrivesEncrypted() throws Exception {
		app = Framework.start("j23", "Send sealed");
		app.type("open sesame");
		Framework.tap(app, "Send sealed");
		Map<String, Object> enc = Framework.received(app, Framework.named("ENCRYPTED", null, null));
		Map<?, ?> form = (Map<?, ?>) enc.get("decrypted");
		assertEquals(enc.toString(), "FORM_ANSWER", form.get("name"));
		Map<?, ?> text = (Map<?, ?>) ((List<?>) form.get("answers")).get(0);
		assertEquals("open sesame", text.get("text"));
	}
}
