package com.drabevan.lc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.c2dm.C2DMPlugin;
import com.dorvovik.survey.AndroidOSDataPlugin;
import com.dorvovik.survey.DateTimeHandler;
import com.dorvovik.survey.GlobalVariables;
import com.dorvovik.survey.RespondentSamples;
import com.dorvovik.survey.SurveyListController;
import com.dorvovik.survey.SurveyUploadHandler;
import com.dorvovik.survey.TetherClickerPlugin;
import com.drabevan.compass.dbcache.LSDBCachePlugin;
import com.drabevan.fitbitlib.FitbitLibPlugin;
import com.drabevan.lc.AppHarness;
import com.drabevan.lclib.LumiCompassLibPlugin;
import com.drabevan.say.ui.SayUIPanelPlugin;
import com.evbevia.reactor.clientloglib.ClientLogLibPlugin;
import com.evbevia.reactor.googleanalyticslib.GoogleAnalyticsLibPlugin;
import com.evbevia.reactor.locationservicelib.LocationServiceLibPlugin;
import com.privanix.zxingbarcodelib.AugaZXingBarcodeScannerPlugin;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** J02 Re4ctor init: the first activity start brings up storage, the controller and every plugin. */
@RunWith(RobolectricTestRunner.class)
public class J02ReactorInitTest {

	private AppHarness app;

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	public void firstActivityStartInitsStorageControllerAndEveryPlugin() throws Exception {
		app = new AppHarness("stubs/content");
		app.start();
		Re4ctorApplication r = Re4ctorApplication.currentApp;
		assertTrue(r.isRe4ctorRunning());
		ReactorController c = ReactorController.reactorController;
		for (Class<?> p : new Class<?>[] { C2DMPlugin.class, SayUIPanelPlugin.class, LumiCompassLibPlugin.class,
				RespondentSamples.class, TetherClickerPlugin.class, AndroidOSDataPlugin.class, SurveyListController.class,
				GlobalVariables.class, DateTimeHandler.class, SurveyUploadHandler.class, LocationServiceLibPlugin.class, LSDBCachePlugin.class, ClientLogLibPlugin.class,
				GoogleAnalyticsLibPlugin.class, FitbitLibPlugin.class, AugaZXingBarcodeScannerPlugin.class }) {
			assertNotNull(p.getSimpleName() + " is not registered", c.getRegisteredPlugin(p));
		}
		Map<String, String> props = Core.properties();
		assertEquals(app.server.entranceUrl() + " lumi_compass", props.get("LAST_HOST"));
		assertEquals(r.getPackageInfo().versionName, props.get("LAST_APPVER"));
		List<WorkInfo> work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
				.getWorkInfosForUniqueWork("lumicompass-worker").get();
		assertFalse("the periodic worker is not enqueued", work.isEmpty());
	}
}
