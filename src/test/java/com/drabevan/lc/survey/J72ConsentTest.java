package com.drabevan.lc.survey;

import static org.junit.Assert.assertEquals;

import com.drabevan.lclib.LumiCompassLibPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J72 consent toggles: __lc_gps_accepted(yes) stores the location consent in app_lumicompass/gps_accepted. */
@RunWith(RobolectricTestRunner.class)
public class J72ConsentTest {

	private SurveyApp app;

	@After
	public void tearDown() {
		if (app != null) app.stop();
	}

	@Test
	public void allowLocationStoresTheConsent() throws Exception {
		app = new SurveyApp("src/test/resources/survey/flow");
		app.startAs("alice", "Coffee habits");
		app.tap("Allow location");
		File f = new File(RuntimeEnvironment.getApplication().getDir("lumicompass", 0), LumiCompassLibPlugin.GPS_ACCEPTED_NAME);
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			assertEquals(LumiCompassLibPlugin.ACCEPTED_YES, in.readObject());
		}
	}
}
