package com.drabevan.lc.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J34: __email opens a mail chooser, __vibrate vibrates, __setticket saves a ticket that __hasticket then finds. */
@RunWith(RobolectricTestRunner.class)
public class J34DeviceMacrosTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void deviceMacros() throws Exception {
		app = Framework.start("j34", "Mail us");
		Framework.tap(app, "Mail us");
		android.content.Intent chooser = shadowOf(app.controller.get()).getNextStartedActivity();
		assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
		android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals(android.content.Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "team@example.org" }, mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL));
		assertEquals("Hello there", mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
		Framework.tap(app, "Buzz");
		android.os.Vibrator v = (android.os.Vibrator) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.VIBRATOR_SERVICE);
		assertEquals(1000, shadowOf(v).getMilliseconds());
		Framework.tap(app, "Set ticket");
		app.show("Ticket present");
		File props = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Re4ctorProperties");
		assertTrue(new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1).contains("secret42"));
	}
}
