package com.evbevia.reactor.locationservicelib;

import android.location.Location;
import android.util.Log;

import com.evbevia.reactor.clientloglib.ClientLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Per-fence timers. A fence's timer starts on the trigger event (entry or exit) and its start
 * time is kept in the fence database (timer_start, 0 = no timer running).
 * - "dwell": the user has to stay on the same side of the fence for the whole timer time; going
 *   back over the border stops the timer. An entry fence is checked on each geo-fence check.
 * - "regular": the survey is triggered once the timer time has passed, wherever the user is.
 * Timers that must fire on their own run as tasks on one java.util.Timer.
 */
public class TimerManager {

    private static final String TAG = "TimerManager";

    private boolean isAppActive = false;
    private Timer timer;
    // Scheduled tasks by survey id and fence id, so a fence never gets two tasks.
    private final Map<String, FenceTimerTask> timerTasks = new HashMap<>();

    private TimerManager() {
    }

    public static TimerManager getInstance() {
        return TimerManagerHolder.INSTANCE;
    }

    public synchronized void setAppActiveFlag(boolean appActive) {
        isAppActive = appActive;
    }

    /**
     * Cancels all scheduled tasks. The start times stay stored, so checkTriggerTasks can schedule
     * them again.
     */
    public synchronized void stopTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timerTasks.clear();
    }

    /**
     * Called on every geo-fence check while the location is inside the fence. Returns true when
     * the survey is to be triggered now.
     */
    public synchronized boolean whenInsideGeoFence(GeoFence geoFence, Location location) {
        if (GeoFence.TRIGGER_EVENT_EXIT.equals(geoFence.getTriggerEvent())) {
            // Back inside before a dwell exit timer ran out: that timer is stopped.
            if (geoFence.hasTimers() && "dwell".equals(geoFence.getTimerType()) && geoFence.getTimerStart() > 0) {
                resetTimer(geoFence);
            }
            return false;
        }

        if (!geoFence.hasTimers())
            return true;

        // Already triggered during this stay.
        if (geoFence.isDiaryTriggered())
            return true;

        long now = System.currentTimeMillis();
        if (geoFence.getTimerStart() <= 0) {
            startTimer(geoFence, now);
            LocationStore.getInstance().setEntryTime(geoFence.getSurveyId(), geoFence.getGeoFenceId(), now);
            geoFence.setEntryTime(now);
            return false;
        }

        // A regular timer triggers from its task; a dwell timer triggers here, once the user has
        // stayed inside for the timer time.
        if ("dwell".equals(geoFence.getTimerType()) && now - geoFence.getTimerStart() >= geoFence.getTimerTime()) {
            ClientLog.debug(TAG, "Dwell time reached. " + geoFence);
            LocationStore.getInstance().storeTimerStart(geoFence.getSurveyId(), geoFence.getGeoFenceId(), 0);
            return true;
        }
        return false;
    }

    /**
     * Called once when the location leaves a fence that was entered.
     */
    public synchronized void onExitGeoFence(GeoFence geoFence, Location location, boolean isAppActive) {
        if (GeoFence.TRIGGER_EVENT_EXIT.equals(geoFence.getTriggerEvent())) {
            if (geoFence.hasTimers()) {
                startTimer(geoFence, System.currentTimeMillis());
            } else {
                triggerSurvey(geoFence, location, isAppActive);
            }
        } else if (geoFence.hasTimers() && "dwell".equals(geoFence.getTimerType())) {
            // Left before the dwell time was reached.
            resetTimer(geoFence);
        }
    }

    /**
     * Schedules a task for every stored running timer that fires on its own and has none yet,
     * e.g. after the timers were stopped or the service was restarted.
     */
    public synchronized void checkTriggerTasks() {
        List<GeoFence> fences = LocationStore.getInstance().getFencesWithTimerStartTime();
        for (GeoFence geoFence : fences) {
            if (geoFence.hasTimers() && needsTask(geoFence) && !timerTasks.containsKey(getKey(geoFence))) {
                scheduleTask(geoFence);
            }
        }
    }

    // Entry dwell timers are checked on the geo-fence checks; all other timers need a task.
    private boolean needsTask(GeoFence geoFence) {
        return GeoFence.TRIGGER_EVENT_EXIT.equals(geoFence.getTriggerEvent()) || "regular".equals(geoFence.getTimerType());
    }

    private void startTimer(GeoFence geoFence, long now) {
        geoFence.setTimerStart(now);
        LocationStore.getInstance().storeTimerStart(geoFence.getSurveyId(), geoFence.getGeoFenceId(), now);
        Log.d(TAG, "Timer started for geo-fence " + geoFence.getGeoFenceId() + " of survey " + geoFence.getSurveyId());
        if (needsTask(geoFence))
            scheduleTask(geoFence);
    }

    private void resetTimer(GeoFence geoFence) {
        FenceTimerTask task = timerTasks.remove(getKey(geoFence));
        if (task != null)
            task.cancel();
        geoFence.setTimerStart(0);
        LocationStore.getInstance().storeTimerStart(geoFence.getSurveyId(), geoFence.getGeoFenceId(), 0);
        Log.d(TAG, "Timer reset for geo-fence " + geoFence.getGeoFenceId() + " of survey " + geoFence.getSurveyId());
    }

    private void scheduleTask(GeoFence geoFence) {
        long delay = geoFence.getTimerStart() + geoFence.getTimerTime() - System.currentTimeMillis();
        FenceTimerTask task = new FenceTimerTask(geoFence);
        timerTasks.put(getKey(geoFence), task);
        getTimer().schedule(task, Math.max(0, delay));
    }

    private synchronized void onTimerTask(FenceTimerTask task) {
        GeoFence geoFence = task.geoFence;
        // A task that was replaced or reset meanwhile does nothing.
        if (timerTasks.get(getKey(geoFence)) != task)
            return;
        timerTasks.remove(getKey(geoFence));
        LocationStore locationStore = LocationStore.getInstance();
        locationStore.storeTimerStart(geoFence.getSurveyId(), geoFence.getGeoFenceId(), 0);

        Location location = GeoFenceManager.getInstance().getCurrentBestLocation();
        if (location == null) {
            Log.d(TAG, "No location for the timer trigger of geo-fence " + geoFence.getGeoFenceId());
            return;
        }
        // Surveys already confirmed as visited are not triggered again.
        if (locationStore.isVisitedConfirmed(geoFence.getSurveyId()))
            return;
        // Marked as triggered for this stay, so the geo-fence check does not start a new timer
        // while the user is still inside.
        if (GeoFence.TRIGGER_EVENT_ENTRY.equals(geoFence.getTriggerEvent())) {
            locationStore.storeDiaryTriggered(geoFence.getSurveyId(), geoFence.getGeoFenceId(), true);
        }
        triggerSurvey(geoFence, location, isAppActive);
    }

    private void triggerSurvey(GeoFence geoFence, Location location, boolean isAppActive) {
        if (location == null)
            return;
        LocationStore locationStore = LocationStore.getInstance();
        locationStore.storeTriggered(geoFence.getSurveyId(), geoFence.getGeoFenceId(), true);
        locationStore.storeTriggerLocation(geoFence.getSurveyId(), geoFence.getGeoFenceId(), location);
        locationStore.storeTriggerInformation(geoFence, location);
        ClientLog.debug(TAG, "Timer or exit trigger. " + geoFence);
        LocationServiceLibPlugin.triggerSurvey(geoFence, isAppActive);
    }

    private Timer getTimer() {
        if (timer == null)
            timer = new Timer();
        return timer;
    }

    private static String getKey(GeoFence geoFence) {
        return geoFence.getSurveyId() + ":" + geoFence.getGeoFenceId();
    }

    private class FenceTimerTask extends TimerTask {

        private final GeoFence geoFence;

        FenceTimerTask(GeoFence geoFence) {
            this.geoFence = geoFence;
        }

        @Override
        public void run() {
            onTimerTask(this);
        }
    }

    private static class TimerManagerHolder {
        public static final TimerManager INSTANCE = new TimerManager();
    }
}
