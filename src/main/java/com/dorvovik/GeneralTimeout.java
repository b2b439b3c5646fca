/*
 * Each firing first clears the controller's registered timer for its id and cancels itself, so the
 * section target runs at most once even on a repeating schedule.
 */
package com.dorvovik;

import java.util.TimerTask;

/**
 * Timer task that invokes a section target when the timeout expires.
 */
public class GeneralTimeout extends TimerTask
{
	protected long timeout;
	protected String timeoutTarget;
	protected String timeoutId;
	protected ReactorSection reactorSection;

	public GeneralTimeout(String timeoutTarget, long timeout, String timeoutId, ReactorSection reactorSection)
	{
		this.timeoutTarget = timeoutTarget;
		this.timeoutId = timeoutId;
		this.reactorSection = reactorSection;
		this.timeout = timeout;
	}
	
	public void run()
	{
		reactorSection.getReactorController().clearTimeoutTimer(timeoutId);
		cancel();
		reactorSection.invokeTarget(timeoutTarget);
	}
}
