/*
 * Keeps the Firebase Cloud Messaging token and a random notification UUID in persistent properties
 * and sends both to the server when a script runs the send-token macro. It also toggles the
 * c2dm.enabled flag that ReactorFirebaseMessagingService reads before it shows anything, and it
 * requests the notification permission when the login view appears. The static registrationSuccess
 * is the entry point from the messaging service, so it reaches storage through
 * Re4ctorApplication.currentApp rather than through a plugin instance.
 */
package com.dorvovik.c2dm;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorvovik.Console;
import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.ui.UserInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class C2DMPlugin extends Re4ctorPlugin {
	public static final String		MACRO_TARGET_REGISTER_REMOTE_NOTIFICATIONS		= "registerremotenotifications";
	public static final String		MACRO_TARGET_UNREGISTER_REMOTE_NOTIFICATIONS	= "unregisterremotenotifications";
	public static final String		MACRO_TARGET_SEND_REMOTE_NOTIFICATION_TOKEN		= "sendremotenotificationtoken";
	public static final String		MACRO_TARGET_ENABLE_REMOTE_NOTIFICATIONS		= "enableremotenotifications";
	public static final String		MACRO_TARGET_DISABLE_REMOTE_NOTIFICATIONS		= "disableremotenotifications";
	public static final String		PROPERTY_C2DM_REG_ID							= "c2dm.reg.id";
	public static final String		PROPERTY_NOTIFICATION_UUID						= "notification.uuid";
	public static final String		YES_VALUE										= "YES";
	public static final String		NO_VALUE										= "NO";
	/**
	 * Passed to requestPermissions so that the permission result can be told apart from other
	 * permission requests.
	 */
	private static final int		PERMISSION_POST_NOTIFICATIONS_REQUEST_CODE		= 111;

	public static final String		PROPERTY_GCM_ID									= "gcm.id";
	public static final String		PROPERTY_C2DM_ENABLED							= "c2dm.enabled";
	public static final String		PROPERTY_C2DM_SENDER							= "c2dm.sender";

	/**
	 * Set by the constructor, so it holds the most recently constructed plugin.
	 */
	public static C2DMPlugin		currentPlugin									= null;
	private ReactorSection			registerSection									= null;

	public C2DMPlugin() {
		currentPlugin = this;
	}

	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, final String target) {
		if (Script.isMacro(target, MACRO_TARGET_SEND_REMOTE_NOTIFICATION_TOKEN)) {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final DataOutputStream dataOut = new DataOutputStream(stream);
			try {
				String c2dmRegistrationId = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(PROPERTY_C2DM_REG_ID);
				String notificationUuid = Re4ctorApplication.currentApp.getStorageManager().getPersistentProperty(PROPERTY_NOTIFICATION_UUID);

				// Nothing is sent until registrationSuccess has stored both values; before that,
				// the call only logs which of the two is null.
				if (c2dmRegistrationId != null && notificationUuid != null)
				{
					// writeUTF writes a two-byte length and then the bytes, and the token comes
					// before the UUID, so the server must read the packet in this order.
					dataOut.writeUTF(c2dmRegistrationId);
					dataOut.writeUTF(notificationUuid);
					section.sendPacket(new BinaryPacket("remotenotification-fcmtoken", stream.toByteArray()));
				}
				else
					Console.println("Could not send remote notification token, c2dm_reg_id: "+c2dmRegistrationId+", notification_uuid: "+notificationUuid);
			}
			catch (IOException e) {
				Console.println("Could not send remote notification token", e);
			}
			// Returns true even when sending failed or was skipped, so the target still counts as
			// handled.
			return true;
		}
		if (Script.isMacro(target, MACRO_TARGET_ENABLE_REMOTE_NOTIFICATIONS)) {
			Re4ctorApplication app = Re4ctorApplication.currentApp;

			// A missing property counts as not enabled; when the flag is already YES, this returns
			// early and does not resend the token.
			if(app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED) != null && app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED).equals(YES_VALUE))
				return true;

			app.getStorageManager().setPersistentProperty(PROPERTY_C2DM_ENABLED, YES_VALUE);

			// The target is the send-token macro name with the __ prefix, so the server gets the
			// token as soon as notifications are enabled.
			section.invokeTarget("__sendremotenotificationtoken");
			return true;
		}
		if (Script.isMacro(target, MACRO_TARGET_DISABLE_REMOTE_NOTIFICATIONS)) {
			Re4ctorApplication app = Re4ctorApplication.currentApp;
			// This only stores NO and tells the server nothing; the messaging service then drops
			// incoming messages.
			if(app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED) != null && app.getStorageManager().getPersistentProperty(PROPERTY_C2DM_ENABLED).equals(NO_VALUE))
				return true;

			app.getStorageManager().setPersistentProperty(PROPERTY_C2DM_ENABLED, NO_VALUE);
			return true;
		}
		return super.invokeTarget(section, ui, target);
	}

	@Override
	public void handleHook(String hook, Map<String, Object> hookParams) {
		if (hook.equals("sayUILoginViewDidAppear") == true) {

			Re4ctorApplication app = Re4ctorApplication.currentApp;

			// POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); older
			// versions skip the request.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(app.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(app.getController().getRootActivity(),
												  new String[] {Manifest.permission.POST_NOTIFICATIONS},
												  PERMISSION_POST_NOTIFICATIONS_REQUEST_CODE);
			}
		}

	}

	/**
	 * Each new token also gets a fresh UUID, so a token refresh changes both stored values. If
	 * currentApp is null, the token is logged but not stored.
	 */
	public static void registrationSuccess(String registrationId) {
		Console.println("FCM registration_id: "+registrationId);
		Re4ctorApplication app = Re4ctorApplication.currentApp;
		if (app != null) {
			app.initStorageManager();
			app.getStorageManager().setPersistentProperty(PROPERTY_C2DM_REG_ID, registrationId);
			app.getStorageManager().setPersistentProperty(PROPERTY_NOTIFICATION_UUID, UUID.randomUUID().toString());
		}
	}
}
