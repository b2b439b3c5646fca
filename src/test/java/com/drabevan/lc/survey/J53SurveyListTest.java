package com.drabevan.lc.survey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J53 survey list arrival: a new compass-survey-list from the server (on __lc_update_survey_list) replaces the shown list. */
@RunWith(RobolectricTestRunner.class)
public class J53SurveyListTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void newlyAssignedSurveyAppearsAfterTheListArrives() throws Exception {
		Path content = Files.createTempDirectory("survey-content");
		Path from = Path.of("src/test/resources/survey/flow");
		try (var files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				if (!p.equals(from)) Files.copy(p, content.resolve(from.relativize(p).toString()));
			}
		}
		app = new SurveyApp(content.toString());
		app.startAs("alice", "Coffee habits");
		Files.writeString(content.resolve("compass/users.txt"), "alice secret 501 1001,1002 Alice\n",
				StandardOpenOption.TRUNCATE_EXISTING);
		app.tap("Refresh");
		app.show("Tea habits");
	}
}
