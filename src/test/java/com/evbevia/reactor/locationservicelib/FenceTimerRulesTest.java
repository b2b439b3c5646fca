package com.evbevia.reactor.locationservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fence rules (J85, TimerManager): entry fires at once or after the dwell time; leaving early resets a dwell; exit fences start their timer on leaving. */
@RunWith(RobolectricTestRunner.class)
public class FenceTimerRulesTest {

	private final TimerManager timers = TimerManager.getInstance();
	private final Location here = new Location("fused");

	private static GeoFence fence(String event, String timerType, long timerMillis) {
		GeoFence f = new GeoFence(60.17, 24.94, 100, "951", Integer.MAX_VALUE);
		f.setGeoFenceId(1);
		f.setTriggerEvent(event);
		f.setTimerType(timerType);
		f.setTimerTime(timerMillis);
		f.setTriggerMessage("You are at the shop");
		return f;
	}

	@Test
	public void entryFenceWithoutTimerTriggersOnEntry() {
		assertTrue(timers.whenInsideGeoFence(fence("entry", "", 0), here));
	}

	@Test
	public void dwellFenceTriggersOnlyAfterTheDwellTime() {
		GeoFence f = fence("entry", "dwell", 30); // timer_time is in seconds
		assertFalse(timers.whenInsideGeoFence(f, here));
		long start = f.getTimerStart();
		assertTrue(start > 0);
		assertFalse(timers.whenInsideGeoFence(f, here));
		f.setTimerStart(start - 29_000); // stayed 29 s
		assertFalse(timers.whenInsideGeoFence(f, here));
		f.setTimerStart(start - 31_000); // stayed 31 s
		assertTrue(timers.whenInsideGeoFence(f, here));
	}

	@Test
	public void leavingBeforeTheDwellTimeResetsTheTimer() {
		GeoFence f = fence("entry", "dwell", 30);
		assertFalse(timers.whenInsideGeoFence(f, here));
		timers.onExitGeoFence(f, here, false);
		assertEquals(0, f.getTimerStart());
		assertFalse("a new stay starts a new dwell time", timers.whenInsideGeoFence(f, here));
		assertTrue(f.getTimerStart() > 0);
	}

	@Test
	public void exitFenceStartsItsTimerOnLeavingAndComingBackStopsIt() {
		GeoFence f = fence("exit", "dwell", 30);
		assertFalse(timers.whenInsideGeoFence(f, here));
		assertEquals(0, f.getTimerStart());
		timers.onExitGeoFence(f, here, false);
		assertTrue(f.getTimerStart() > 0);
		assertFalse(timers.whenInsideGeoFence(f, here));
		assertEquals(0, f.getTimerStart());
		timers.stopTimers();
	}
}
