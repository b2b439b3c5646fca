package com.drabevan.lc.framework;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: a StyleClass named by the section style decides how texts render (text-type plain shows markup as written). */
@RunWith(RobolectricTestRunner.class)
public class J29StylesTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void sectionStyleClassAppliesToTexts() throws Exception {
		app = Framework.start("j29", "<b>Bold</b> text");
	}
}
