/*
 * Timer task that dispatches on a numeric task type. Loading-timeout pings go to the controller's
 * section-loading update with a play id and a run counter. Revalidation triggers a UI action on a
 * user interface object. Every other type is handed back to the controller's generic timer
 * handler. Any throwable is caught and printed to the console, so an exception never escapes run
 * and the timer thread keeps running.
 */
package com.dorvovik;

import com.dorvovik.ui.UserInterface;

import java.util.TimerTask;

public class ControllerTimeoutTask extends TimerTask implements Runnable {
    public static final int TASK_PING_LOADING_TIMEOUT = 0;
    public static final int TASK_PING_CHECK = 1;
    public static final int TASK_DISCONNECT = 2;
    public static final int TASK_PLAY_AUDIO = 3;
    public static final int TASK_REVALIDATE = 4;
    public static final int TASK_BACKLIGHT_UPDATE = 5;
    private ReactorController reactorController;
    private ReactorSection reactorSection = null;
    int taskType;
    public Object taskObject;

    /**
     * Incremented only on loading-timeout runs, so the controller can see how many times this task
     * has fired.
     */
    public int runCount = 0;

    public ControllerTimeoutTask(ReactorController reactorController, ReactorSection reactorSection, String playId) {
        this.reactorController = reactorController;
        this.reactorSection = reactorSection;
        this.taskObject = playId;
        this.taskType = TASK_PING_LOADING_TIMEOUT;
    }

    public ControllerTimeoutTask(ReactorController reactorController, int taskType) {
        this.reactorController = reactorController;
        this.taskType = taskType;
    }

    public ControllerTimeoutTask(ReactorController reactorController, int taskType, Object taskObject) {
        this.reactorController = reactorController;
        this.taskType = taskType;
        this.taskObject = taskObject;
    }

    public void run() {
        try {
            switch (this.taskType) {
                case TASK_PING_LOADING_TIMEOUT:
                    runCount++;
                    this.reactorController.updateSectionLoading(this, reactorSection, (String) taskObject);
                    break;
                case TASK_PING_CHECK:
                case TASK_DISCONNECT:
                case TASK_PLAY_AUDIO:
                // Unknown type values reach the generic handler here, together with ping check,
                // disconnect and audio play.
                default:
                    this.reactorController.performTimerTask(this);
                    break;
                case TASK_REVALIDATE:
                    // Any other payload type makes this case a no-op.
                    if (taskObject instanceof UserInterface) {
                        UserInterface userInterface = (UserInterface) taskObject;
                        // ui action 4: validate
                        userInterface.uiAction(4);
                    }
                    break;
            }
        }
        catch (Throwable t) {
            Console.println("Could not perform task " + this.taskType, t);
        }
    }
}
