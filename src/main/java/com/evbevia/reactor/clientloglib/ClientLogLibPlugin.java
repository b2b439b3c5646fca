/*
 * Connects the client log store to the host framework. On init the plugin registers as a section
 * listener and keeps the controller so that destroy can unregister it. Macro targets send, delete
 * or expire stored logs, or switch logging on or off. Hooks let other code store a message,
 * trigger a send, or wipe both the logs and the clientlog folder on reset. When a binary packet of
 * the added-ids type arrives, its UTF-8 JSON array of ids is passed to the store for deletion.
 */
package com.evbevia.reactor.clientloglib;

import android.content.Context;
import android.util.Log;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.ReactorSection;
import com.dorvovik.Script;
import com.dorvovik.SurveyFileStore;
import com.dorvovik.net.BinaryPacket;
import com.dorvovik.plugin.Re4ctorPlugin;
import com.dorvovik.plugin.SectionListener;
import com.dorvovik.ui.UserInterface;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ClientLogLibPlugin extends Re4ctorPlugin implements SectionListener {
	
	private static final String TAG = "ClientLogLibPlugin";
	
	public static final String PROJECT_NAME = "clientlog";

    public static final String HOOK_CLIENT_LOG_SEND_LOGS = "clientLogSendLogs";
    public static final String HOOK_CLIENT_LOG_STORE_LOG_MESSAGE = "clientLogStoreLogMessage";
    public static final String HOOK_COMPASS_RESET_APPLICATION = "compassResetApplication";
	public static final String HOOK_BINARY_PACKET_ARRIVED = "binaryPacketArrived";

    /**
     * Packets of this binary type carry a JSON array of stored log ids to delete from the device.
     */
    private static final String BINARY_TYPE_CLIENT_LOG_ADDED_LOG_MESSAGE_IDS = "client-log-added-log-message-ids";

    public static final String TARGET_MACRO_SEND_CLIENT_LOGS = "client_log_send_logs";
    public static final String TARGET_MACRO_DELETE_CLIENT_LOGS = "client_log_delete_logs";
    public static final String TARGET_MACRO_DELETE_EXPIRED_LOGS = "client_log_delete_expired_logs";
    public static final String TARGET_MACRO_ENABLE_LOG_MESSAGING = "client_log_enable_logging";

	Re4ctorApplication reactorApplication;
	ReactorController reactorController;

	/**
	 * This is the same singleton that ClientLog writes to, so hook-stored and statically logged
	 * messages land in one store.
	 */
	private ClientLogStore clientLogStore = ClientLogStore.getInstance();

	@Override
	public void initPlugin(Re4ctorApplication re4ctorApplication) {
		Log.d(TAG, "ClientLogLibPlugin, init.");
		reactorApplication = re4ctorApplication;
		// initPlugin must run before destroyPlugin, which uses the controller field assigned
		// below.
		ReactorController reactorController = re4ctorApplication.getController();
		reactorController.registerSectionListener(this);
		this.reactorController = reactorController;
	}

	@Override
	public void destroyPlugin() {
		Log.d(TAG, "ClientLogLibPlugin, destroy.");
	    reactorController.removeSectionListener(this);
	}

	@Override
	public boolean invokeTarget(ReactorSection section, UserInterface ui, String target) {
		// The send and delete macros return true to mark the target as handled.
		if (Script.isMacro(target, TARGET_MACRO_SEND_CLIENT_LOGS)) {
			clientLogStore.sendClientLogMessages(false);
			return true;
		} else if (Script.isMacro(target, TARGET_MACRO_DELETE_CLIENT_LOGS)) {
            clientLogStore.deleteAllClientLogMessages();
            return true;
        } else if (Script.isMacro(target, TARGET_MACRO_DELETE_EXPIRED_LOGS)) {
            clientLogStore.deleteExpiredLogs();
        }
		if (Script.isMacro(target, TARGET_MACRO_ENABLE_LOG_MESSAGING)) {
			// Logging is enabled only when the parsed parameter equals 1; any other value, such as
			// 0 or 2, disables it.
			int logMessagingEnabled = Script.getIntParameter(target, 0, Integer.MAX_VALUE);
            if (logMessagingEnabled == 1) {
                clientLogStore.setEnableLogging(true);
            } else {
                clientLogStore.setEnableLogging(false);
            }
			return true;
		}
		return false;
	}

	@Override
	public void handleHook(String hookType, Map<String, Object> hookData) {
		// Each hook type is checked in its own if statement; a given name matches at most one of
		// them.
		if(hookType.equals(HOOK_BINARY_PACKET_ARRIVED)) {
			// The packet is read from the "packet" key. IO and JSON errors are logged, and the
			// hook returns normally.
			BinaryPacket packet = (BinaryPacket) hookData.get("packet");
			try {
				binaryPacketArrived(packet);
			} catch (IOException e) {
				Log.d(TAG, "Could not handle binary packet", e);
			} catch (JSONException e) {
                Log.d(TAG, "Could not handle binary packet", e);
            }
		}
        if(hookType.equals(HOOK_CLIENT_LOG_SEND_LOGS)) {
            clientLogStore.sendClientLogMessages(false);
        }
        if(hookType.equals(HOOK_CLIENT_LOG_STORE_LOG_MESSAGE)) {
            // The casts expect an Integer under log_level and Strings under log_tag and
            // log_message.
            Integer logLevel = (Integer) hookData.get("log_level");
            String logTag = (String) hookData.get("log_tag");
            String logMessage = (String) hookData.get("log_message");
            clientLogStore.storeClientLogMessage(logLevel, logTag, logMessage);
        }
        // A reset clears the stored rows first, then the files under the clientlog folder.
        if(hookType.equals(HOOK_COMPASS_RESET_APPLICATION)) {
            clientLogStore.deleteAllClientLogMessages();
            clearClientLogFolder();
        }
	}

	private void binaryPacketArrived(BinaryPacket binaryPacket) throws IOException, JSONException {
        // deletes the client log messages whose ids arrive in the packet.
		if (binaryPacket.getBinaryType().equals(BINARY_TYPE_CLIENT_LOG_ADDED_LOG_MESSAGE_IDS)) {
			// The bytes are decoded as UTF-8 before JSON parsing. Malformed text throws a
			// JSONException, which handleHook logs.
			String logMessageIds = new String(binaryPacket.getBinaryData(), "UTF-8");
			JSONArray logMessageIdArray = new JSONArray(logMessageIds);
			clientLogStore.deleteClientLogMessages(logMessageIdArray);
		}
	}

	/**
	 * Returns the app-private clientlog folder, creating it if needed.
	 * @return The clientlog folder, or a relative "clientlog" file if it could not be obtained.
	 */
	public static File createClientLogFolder() {
		try {
			// getDir creates the private directory when it is absent, and the exists check calls
			// mkdirs if it is still missing.
			File folder = Re4ctorApplication.currentApp.getDir(PROJECT_NAME, Context.MODE_PRIVATE);
			if (!folder.exists()) { folder.mkdirs(); }
			return folder;
		} catch (Exception e) {
			// Any failure, such as no current app yet, falls back to a relative path named
			// clientlog.
			return new File(PROJECT_NAME);
		}
	}

    /**
     * Deletes the folder recursively, then creates it again so that it exists after a reset.
     */
    public static void clearClientLogFolder() {
        File folder = createClientLogFolder();
        SurveyFileStore.deleteRecursive(folder);
        createClientLogFolder();
    }
}
