package com.drabevan.lc.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/** J52q: __saveform keeps a form in the local store across a restart; __uploadsavedform sends it and the receipt deletes it. */
@RunWith(RobolectricTestRunner.class)
public class J52qFormStoreTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void savedFormIsKeptUntilItsReceipt() throws Exception {
		app = Jobs.start("formstore", "Fill in visit");
		app.tap("Fill in visit");
		Jobs.waitShown(app, "Place visited");
		Jobs.type(app, 0, "Bergen");
		app.tap("Save");
		Jobs.waitShown(app, "Upload saved forms");
		File store = RuntimeEnvironment.getApplication().getDir("formdata", 0);
		assertEquals(1, store.list().length);

		Jobs.restart(app, "Upload saved forms");
		assertEquals(1, store.list().length);
		app.tap("Upload saved forms");
		Map<String, Object> form = Jobs.answer(app, "FORM_ANSWER", "visit");
		assertEquals("Bergen", Jobs.child(form, "ti_place").get("text"));
		assertNotNull(Jobs.child(form, "ClientStartTime"));
		AppHarness.waitFor(() -> store.list().length == 0, 10000);
		assertEquals(0, store.list().length);
	}
}
