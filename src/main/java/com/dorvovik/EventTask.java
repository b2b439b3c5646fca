/*
 * Timer task that, when fired, posts the stored event packet to the root activity's UI thread and
 * triggers it on the controller there, printing any failure to the console.
 */
package com.dorvovik;

import com.dorvovik.net.EventPacket;

import java.util.TimerTask;

public class EventTask extends TimerTask
{
	private ReactorController reactorController;
	private EventPacket eventPacket;

	public EventTask(ReactorController reactorController, EventPacket eventPacket)
	{
		this.reactorController = reactorController;
		this.eventPacket = eventPacket;
	}

	public void run()
	{
		reactorController.getRootActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					reactorController.trigEvent(eventPacket);
				}
				catch (Throwable t)
				{
					Console.println("Could not trig event", t);
				}
			}
		});
	}
}
