package com.drabevan.lc.hosts;

import com.dorvovik.ReactorController;
import com.dorvovik.survey.SurveyInstance;
import com.drabevan.lclib.LumiCompassLibPlugin;

/** Test helpers for the host stand-in tests (issue 12). */
final class Hosts {

	private Hosts() {
	}

	/** The running Compass survey. */
	static SurveyInstance survey() {
		return ((LumiCompassLibPlugin) ReactorController.reactorController.getRegisteredPlugin(LumiCompassLibPlugin.class))
				.getSurveyHandler().getCurrentSurveyInstance();
	}
}
