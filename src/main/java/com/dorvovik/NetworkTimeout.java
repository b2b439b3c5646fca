/*
 * Fires a network timeout only when no incoming activity has been seen for longer than the
 * timeout; when run detects this, it clears the controller's timer, cancels itself and then
 * invokes the target.
 */
package com.dorvovik;

public class NetworkTimeout extends GeneralTimeout  {

	public NetworkTimeout(String id,long timeout,String eventTarget,ReactorSection section) {
		super(id,timeout,eventTarget,section);
	}
	
	public boolean isPacketTimeoutReached() {
		return (reactorSection.getReactorController().getTimeSinceLastIncomingActivity() > timeout);
	}

	@Override
	public void run() {
		if(isPacketTimeoutReached()) {
			reactorSection.getReactorController().clearTimeoutTimer(timeoutId);
			cancel();
			reactorSection.invokeTarget(timeoutTarget);
		}
	}
	
}
