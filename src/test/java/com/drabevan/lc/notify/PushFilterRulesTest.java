package com.drabevan.lc.notify;

import static org.junit.Assert.assertEquals;

import com.drabevan.lclib.LumiCompassFirebaseMessagingService;
import com.drabevan.lclib.LumiCompassLibNotificationList;
import com.dorvovik.survey.SurveyInstance;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the push filter: pushes for another install (notification UUID) or another respondent are dropped; the respondent id matches without case. */
@RunWith(RobolectricTestRunner.class)
public class PushFilterRulesTest {

	@Test
	public void pushesForAnotherInstallOrRespondentAreDropped() throws Exception {
		LumiCompassFirebaseMessagingService service = Push.service();
		service.onNewToken("fcm-token-1");
		String uuid = Push.storedUuid();
		SurveyInstance.setRespondentId("resp-7");

		service.onMessageReceived(Push.message("another-install", null, "for another install"));
		service.onMessageReceived(Push.message(null, null, "for no install"));
		service.onMessageReceived(Push.message(uuid, "resp-8", "for another respondent"));
		service.onMessageReceived(Push.message(uuid, "RESP-7", "for you"));

		JSONArray rows = LumiCompassLibNotificationList.getInstance().getNotificationList();
		assertEquals(1, rows.length());
		assertEquals("for you", rows.getJSONObject(0).getString("text"));
		assertEquals(1, Push.notifications().size());
	}
}
