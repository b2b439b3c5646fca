package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J70 save and check the respondent id: after a restart the saved user skips sign-in and is named to the server. */
@RunWith(RobolectricTestRunner.class)
public class J70UserIdTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void savedUserIdSkipsSignInAfterRestartAndGoesToTheServer() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("alice", "Coffee habits");
		app.restart();
		app.awaitConnections(2);
		app.show("Coffee habits");
		assertFalse(app.screenText().contains("Sign in"));
		List<Map<String, Object>> infos = app.server.received().stream()
				.filter(r -> "CLIENT_INFO".equals(r.get("name"))).collect(Collectors.toList());
		assertEquals("501", ((Map<?, ?>) infos.get(1).get("properties")).get("respondent_id"));
	}
}
