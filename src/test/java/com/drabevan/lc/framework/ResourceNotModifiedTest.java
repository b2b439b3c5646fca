package com.drabevan.lc.framework;

import static org.junit.Assert.assertEquals;

import com.drabevan.lc.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

/** Rule of J26: a "not modified" reply keeps the cached bytes and still runs the wait target; a newer resource replaces them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceNotModifiedTest {

	private AppHarness app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void notModifiedKeepsCacheModifiedReplacesIt() throws Exception {
		Path content = Framework.copy("j26nm");
		app = new AppHarness(content.toString());
		app.start();
		Framework.tap(app, "Fetch note");
		Framework.tap(app, "Check note");
		app.show("Check again");
		File cached = new File(RuntimeEnvironment.getApplication().getDir("rescache", 0), "rnote.txt.res");
		assertEquals("first version\n", Files.readString(cached.toPath()));
		Path note = content.resolve("resources/note.txt");
		Files.writeString(note, "second version\n");
		Files.setLastModifiedTime(note, FileTime.fromMillis(System.currentTimeMillis() + 60000));
		Framework.tap(app, "Check again");
		app.show("Checked twice");
		assertEquals("second version\n", Files.readString(cached.toPath()));
		assertEquals(3, Framework.count(app, m -> "note.txt".equals(m.get("id"))));
	}
}
