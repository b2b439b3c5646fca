package com.dorvovik.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** Date answers given as text: each layout the tree uses is recognised and read in full. */
@RunWith(RobolectricTestRunner.class)
public class DateTimeHandlerTest {

	private final DateTimeHandler handler = new DateTimeHandler(null, null);

	private void assertReads(String value, String pattern) throws Exception {
		assertEquals(pattern, handler.useWhichPattern(value, null));
		assertEquals(new SimpleDateFormat(pattern, Locale.getDefault()).parse(value), handler.getTimeStamp(value));
	}

	@Test
	public void readsEachLayoutInFull() throws Exception {
		assertReads("2026-12-14 10:30:15", "yyyy-MM-dd HH:mm:ss");
		assertReads("2026-12-14 10:30", "yyyy-MM-dd HH:mm");
		assertReads("2026-12-14", "yyyy-MM-dd");
		assertReads("14.12.2026 10:30:15", "d.M.yyyy HH:mm:ss");
		assertReads("14.12.2026 10:30", "dd.MM.yyyy HH:mm");
		assertReads("14.12.2026", "dd.MM.yyyy");
		assertReads("10:30", "HH:mm");
	}

	@Test
	public void preferredPatternWinsOnlyWhenItReadsTheValue() {
		assertEquals("dd/MM/yyyy", handler.useWhichPattern("14/12/2026", "dd/MM/yyyy"));
		assertEquals("yyyy-MM-dd", handler.useWhichPattern("2026-12-14", "dd/MM/yyyy"));
	}

	@Test
	public void unreadableValueGivesNoDate() {
		assertEquals(DateTimeHandler.DEFAULT_PATTERN, handler.useWhichPattern("next tuesday", null));
		assertNull(handler.getTimeStamp("next tuesday"));
	}
}
