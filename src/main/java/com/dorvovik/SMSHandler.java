/*
 * Sends one text message through the platform SmsManager and turns its sent and delivery reports
 * into script targets on a ReactorSection. The constructor stores the SMS, the section and the
 * originating interface, then sends at once. sendSMS wraps two uniquely named broadcast actions in
 * PendingIntents and registers a receiver for each on the root activity. It then passes both
 * intents to sendTextMessage, and the receivers later run the stored SMS's successTarget or
 * failTarget through invokeTarget with the stored interface.
 */
package com.dorvovik;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.dorvovik.content.SMS;
import com.dorvovik.ui.UserInterface;

public class SMSHandler {
	/**
	 * Supplies the targets that the receivers read after the send; the phone number and text reach
	 * sendSMS as separate arguments.
	 */
	private SMS handlingSMS;
	private ReactorSection reactorSection;
	private UserInterface sourceInterface;
	/**
	 * Shared by every handler and only incremented, so the first send across all instances uses
	 * the suffix 1, the next uses 2, and so on.
	 */
	private static int sendCount;
	
	public SMSHandler(ReactorSection reactorSection, SMS sms, UserInterface sourceInterface) {
		this.reactorSection = reactorSection;
		this.handlingSMS = sms;
		this.sourceInterface = sourceInterface;
		sendSMS(sms.smsNumber, sms.smsText);
	}
	
	public void sendSMS(String phoneNumber, String message)
	{
		// On an emulator nothing is sent, no receiver is registered and neither target runs.
		if(ReactorController.isEmulator()) 
			return;
		
	    // Each send has its own two actions, so its reports reach only its own receivers.
	    sendCount++;
	    String SENT = "SMS_SENT" + sendCount;
	    String DELIVERED = "SMS_DELIVERED" + sendCount;

	    // Both intents use request code 0 but still become separate PendingIntents, because their
	    // actions differ.
	    PendingIntent sentPI = PendingIntent.getBroadcast(reactorSection.getReactorController().getRootActivity(), 0,
	        new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);

	    PendingIntent deliveredPI = PendingIntent.getBroadcast(reactorSection.getReactorController().getRootActivity(), 0,
	        new Intent(DELIVERED), PendingIntent.FLAG_IMMUTABLE);

	    //---when the SMS has been sent---
	    reactorSection.getReactorController().getRootActivity().registerReceiver(new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context arg0, Intent arg1) {
	            // The send report arrives as the result code: RESULT_OK runs the success target,
	            // the four listed SmsManager errors run the fail target, and any other code runs
	            // nothing; an empty target name is skipped.
	            switch (getResultCode())
	            {
	                case Activity.RESULT_OK:
	                    if(handlingSMS.successTarget.length() > 0)
	                    	reactorSection.invokeTarget(handlingSMS.successTarget, sourceInterface);
	                    break;
	                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	                    if(handlingSMS.failTarget.length() > 0)
	                    	reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
	                    break;
	                case SmsManager.RESULT_ERROR_NO_SERVICE:
	                    if(handlingSMS.failTarget.length() > 0)
	                    	reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
	                    break;
	                case SmsManager.RESULT_ERROR_NULL_PDU:
	                    if(handlingSMS.failTarget.length() > 0)
	                    	reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
	                    break;
	                case SmsManager.RESULT_ERROR_RADIO_OFF:
	                    if(handlingSMS.failTarget.length() > 0)
	                    	reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
	                    break;
	            }

	        }
	    }, new IntentFilter(SENT));

	    //---when the SMS has been delivered---
	    reactorSection.getReactorController().getRootActivity().registerReceiver(new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context arg0, Intent arg1) {
	            switch (getResultCode())
	            {
	                case Activity.RESULT_OK:
	                    // a successful delivery triggers no target
	                    handlingSMS.successTarget.length();
	                    break;
	                // A delivery report of RESULT_CANCELED runs the fail target; other codes are
	                // ignored.
	                case Activity.RESULT_CANCELED:
	                    if(handlingSMS.failTarget.length() > 0)
	                    	reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
	                    break;
	            }
	        }
	    }, new IntentFilter(DELIVERED));        

	    SmsManager manager = SmsManager.getDefault();    

	    try
	    {
	        // SmsManager rejects an empty number or text with IllegalArgumentException, so in that
	        // case the fail target is invoked here rather than from a report.
	        manager.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	    }
	    catch (IllegalArgumentException ex)
	    {
	    	ex.printStackTrace();
	    	reactorSection.invokeTarget(handlingSMS.failTarget, sourceInterface);
	    }
	}        
}
