/*
 * Keeps client log messages in a local database and sends them to the connected controller in JSON
 * batches, through a lazily created singleton. A small JSON settings file in the client log folder
 * records whether logging is on. The constructor reads that file, writes a default with logging
 * enabled when none can be read, and then opens the database. storeClientLogMessage inserts rows
 * keyed by timestamp and, at most every twelve hours, asks the data source to delete expired rows.
 * sendClientLogMessages reads rows for the configured level and sends them, and
 * deleteClientLogMessages removes rows by id.
 */
package com.evbevia.reactor.clientloglib;

import android.util.Log;

import com.dorvovik.Re4ctorApplication;
import com.dorvovik.ReactorController;
import com.dorvovik.net.BinaryPacket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientLogStore {
	private static final String TAG = "ClientLogStore";

	public static final String PROPERTY_CLIENT_LOG_LEVEL = "client-log-level";
	public static final String PROPERTY_CLIENT_LOG_STORAGE_TIME = "client-log-storage-time";

	protected static final String CLIENT_LOG_FILE_NAME_TEMP = "client_log_store.tmp";
	private static final String CLIENT_LOG_STORE_FILE_NAME = "client_log_store.json";

	private static final String CLIENT_LOG_MESSAGE_LEVEL = "level";
	private static final String CLIENT_LOG_MESSAGE_TAG = "tag";
	private static final String CLIENT_LOG_MESSAGE_MESSAGE = "message";
	private static final String CLIENT_LOG_MESSAGE_LOG_TIMESTAMP = "log_timestamp";

	private static final String CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING = "enable_log_messaging";

	/**
	 * Guards the settings file and changes to clientLogStoreJson; it is separate from the instance
	 * monitor taken by the synchronized methods, so holding one does not exclude the other.
	 */
	private final Object OBJECT_LOCK = new Object();

	private ClientLogDataSource clientLogDataSource;

	private JSONObject clientLogStoreJson;

	/**
	 * lastLogCleanup starts at 0, so the first stored message after startup always triggers a
	 * cleanup.
	 */
	private long lastLogInsert = 0;
	private long lastLogCleanup = 0;

	/**
	 * Cached copy of the enable_log_messaging setting; while false, storeClientLogMessage returns
	 * before touching the database.
	 */
	private boolean enableLogging;

	public static ClientLogStore getInstance() {
		return ClientLogStoreHolder.INSTANCE;
	}

	/**
	 * The holder is initialized only on the first getInstance call, so the constructor's file and
	 * database work runs once, lazily, with class initialization making that thread-safe.
	 */
	private static class ClientLogStoreHolder {
		public static final ClientLogStore INSTANCE = new ClientLogStore();
	}

	private ClientLogStore() {

		try {
			loadClientLogStoreFile();

			// Null means the file was missing, unreadable or not valid JSON; a default is then
			// written so later starts can load it.
			if (clientLogStoreJson == null) {
				clientLogStoreJson = new JSONObject();
				clientLogStoreJson.put(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING, true);
				saveClientLogStoreFileUsingTempFile();
			}

			// If the loaded JSON lacks the key or holds a non-boolean value, getBoolean throws and
			// enableLogging keeps its default of false.
			enableLogging = clientLogStoreJson.getBoolean(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Open Database for storage.
		clientLogDataSource = new ClientLogDataSource(Re4ctorApplication.currentApp.getApplicationContext());

		// The database is opened whether or not the settings step threw.
		clientLogDataSource.open();
	}

	private void loadClientLogStoreFile() {
		File file = getClientLogStoreFile();

		String content = null;

		if (file.exists()) {
			// An empty file reads zero bytes, passes the length check and then fails in the
			// JSONObject parse, leaving clientLogStoreJson null.
			int bytesToRead = (int) file.length();
			byte[] bytes = new byte[bytesToRead];
			InputStream is = null;

			int bytesRead = 0;

			// Load file.
			try {
				synchronized (OBJECT_LOCK) {
					is = new FileInputStream(file);
					int bytesJustRead = is.read(bytes, 0, bytesToRead);
					// read may return fewer bytes than requested, so this keeps filling the rest
					// of the buffer until it is full or the stream ends.
					while (bytesJustRead != -1 && bytesRead < bytesToRead) {
						bytesRead += bytesJustRead;
						bytesJustRead = is.read(bytes, bytesRead, bytesToRead - bytesRead);
					}
					// A short read is turned into an exception so partial bytes are never parsed;
					// like any parse error it is only printed.
					if (bytesRead == file.length()) {
						// Success.
						content = new String(bytes, "UTF-8");

						clientLogStoreJson = new JSONObject(content);
					} else {
						throw new Exception("Could not read file.");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	private File getClientLogStoreFile() {
		File clientLogFolder = ClientLogLibPlugin.createClientLogFolder();
		return new File(clientLogFolder, CLIENT_LOG_STORE_FILE_NAME);
	}

	private File getTempClientLogStoreFile() {
		File clientLogFolder = ClientLogLibPlugin.createClientLogFolder();
		return new File(clientLogFolder, CLIENT_LOG_FILE_NAME_TEMP);
	}

	private void saveClientLogStoreFileUsingTempFile() {
		synchronized (OBJECT_LOCK) {
			File file;
			File tempFile;

			DataOutputStream os = null;

			try {

				tempFile = getTempClientLogStoreFile();
				file = getClientLogStoreFile();

				// Writing a temp file and renaming it over the store file leaves the previous
				// store file in place if the write fails partway.
				os = new DataOutputStream(new FileOutputStream(tempFile));

				// Save file.
				os.write(clientLogStoreJson.toString().getBytes("UTF-8"));

				// An empty temp file is not renamed, so a write that produced no bytes never
				// replaces the existing settings.
				if (tempFile.length() > 0) {
					if (!tempFile.renameTo(file)) {
						Log.e(TAG, "Could not rename temp file.");
						ClientLog.error(TAG, "Could not rename temp file.");
					}
				} else {
					Log.e(TAG, "Temp file length is 0. Not saving file.");
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Instead of sending the client log message directly, store it in the log
	 * database.
	 *
	 * @param logLevel   the log level - debug level
	 * @param tag        the associated message tag
	 * @param logMessage the log message
	 */
	public synchronized void storeClientLogMessage(int logLevel, String tag, String logMessage) {
		if (!enableLogging) {
			return;
		}

		long timestamp = System.currentTimeMillis();

		// Ids are the timestamp as a string, so an insert at or before the last used timestamp is
		// moved 1 ms past it to keep ids distinct. lastLogInsert holds the last timestamp used.
		if(timestamp <= lastLogInsert){
			// With lastLogInsert at 1000 and two calls in millisecond 1000, the ids become 1001
			// and 1002.
			timestamp = lastLogInsert + 1;
		}

		ClientLogMessage clientLogMessage = new ClientLogMessage(Long.toString(timestamp), logLevel, tag, logMessage,
				timestamp);

		clientLogDataSource.insertClientLogMessage(clientLogMessage);

		lastLogInsert = timestamp;

		// The interval is 1000*60*60*12 = 43,200,000 ms. lastLogCleanup is then set from wall time
		// after the cleanup, not from the insert timestamp.
		if (lastLogInsert - lastLogCleanup > DATABASE_CLEANUP_INTERVAL) {
			deleteExpiredLogs();
			lastLogCleanup = System.currentTimeMillis();
			Log.d(TAG, "Log database cleanup done. Deleted expired logs.");
		}
	}

	public synchronized void deleteAllClientLogMessages() {
		clientLogDataSource.deleteAllClientLogMessages();
	}

	public synchronized void deleteClientLogMessages(JSONArray clientLogMessageIds) {

		// optString turns numeric entries into their string form, which matches the
		// timestamp-string ids of stored messages.
		for (int i = 0; i < clientLogMessageIds.length(); i++) {
			String clientLogMessageId = clientLogMessageIds.optString(i);
			clientLogDataSource.deleteClientLogMessage(clientLogMessageId);
		}
	}

	private final static int CLIENT_LOG_MESSAGE_BATCH_SIZE = 500;
	private final static long DATABASE_CLEANUP_INTERVAL = 1000 * 60 * 60 * 12; // Every 12 hours.

	/**
	 * The instance lock is held for the whole send, including any 500 ms pauses, so concurrent
	 * store and delete calls wait. Sent messages are not deleted here.
	 */
	public synchronized void sendClientLogMessages(boolean sendWithDelay) {
		List<ClientLogMessage> clientLogMessages;

		ReactorController controller = Re4ctorApplication.currentApp.getController();

		// While disconnected nothing is read, so messages stay in the database for a later call.
		if (controller == null || !controller.isConnected()) {
			return;
		}

		String debugLevelStringFromReactorConfig = controller.getCurrentSection().getPropertyValue(PROPERTY_CLIENT_LOG_LEVEL);

		clientLogMessages = clientLogDataSource.getClientLogMessages(debugLevelStringFromReactorConfig);

		if (clientLogMessages.size() == 0) {
			return;
		}

		Log.d(TAG, "Amount of client log messages to send: " + clientLogMessages.size());

		long startTime = System.currentTimeMillis();

		// This is a JSON object keyed by message id, not an array; each value holds level, tag,
		// message and timestamp.
		JSONObject clientLogJsonArray = new JSONObject();

		int numberOfClientLogMessages = 0;
		for (ClientLogMessage message : clientLogMessages) {
			JSONObject clientLogMessageJSON = new JSONObject();
			try {
				clientLogMessageJSON.put(CLIENT_LOG_MESSAGE_LEVEL, message.getLogLevel());
				clientLogMessageJSON.put(CLIENT_LOG_MESSAGE_TAG, message.getLogTag());
				clientLogMessageJSON.put(CLIENT_LOG_MESSAGE_MESSAGE, message.getLogMessage());
				clientLogMessageJSON.put(CLIENT_LOG_MESSAGE_LOG_TIMESTAMP, message.getLogTimestamp());

				clientLogJsonArray.put(message.getId(), clientLogMessageJSON);

			} catch (JSONException e) {
				Log.w(TAG, "Could not create json for client log message.");
			}

			// The count rises even when building a message's JSON failed, so a batch can carry
			// fewer than 500 entries.
			numberOfClientLogMessages++;

			if (numberOfClientLogMessages == CLIENT_LOG_MESSAGE_BATCH_SIZE) {
				//Send.
				if (clientLogJsonArray.length() > 0) {
					BinaryPacket clientLogsPacket = new BinaryPacket(BINARY_TYPE_CLIENT_LOG_MESSAGES,
							clientLogJsonArray.toString().getBytes());
					Re4ctorApplication.currentApp.getController().sendPacket(clientLogsPacket);
				}

				clientLogJsonArray = new JSONObject();
				numberOfClientLogMessages = 0;
				Log.d(TAG, "Batch with " + CLIENT_LOG_MESSAGE_BATCH_SIZE + " client log messages sent.");

				if (sendWithDelay) {
					//Pause briefly before sending the next batch.
					try {
						Log.d(TAG, "Waiting 500 ms before next batch.");
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					Log.d(TAG, "Not sending with delay. Stopping.");
					// Without delay only the first full batch is sent, because the object was just
					// reset and the send after the loop finds it empty. For example, 1,200
					// messages send only 500 here, while with delay they go out as 500, 500 and
					// then 200.
					break;
				}

			}
		}

		//Send.
		if (clientLogJsonArray.length() > 0) {
			BinaryPacket clientLogsPacket = new BinaryPacket(BINARY_TYPE_CLIENT_LOG_MESSAGES,
					clientLogJsonArray.toString().getBytes());
			Re4ctorApplication.currentApp.getController().sendPacket(clientLogsPacket);

			Log.d(TAG, "Batch with " + clientLogJsonArray.length() + " client log messages sent.");
		}

		Log.d(TAG, "Sent all client log messages in: " + (System.currentTimeMillis() - startTime) + "ms.");
	}

	private static final String BINARY_TYPE_CLIENT_LOG_MESSAGES = "client-log-messages";

	/**
	 * Not synchronized: it updates the cached flag and then persists it through
	 * storeEnableLogMessaging.
	 */
	public void setEnableLogging(boolean enable) {
		ClientLog.debug(TAG, "enableLogging = " + enable);
		enableLogging = enable;
		storeEnableLogMessaging(enable);
	}

	public void storeEnableLogMessaging(boolean enable) {
		try {
			// The JSON is changed under OBJECT_LOCK, and then the save takes the lock again to
			// write the whole object.
			synchronized (OBJECT_LOCK) {
				clientLogStoreJson.put(CLIENT_LOG_STORE_ENABLE_LOG_MESSAGING, enable);
			}
			saveClientLogStoreFileUsingTempFile();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteExpiredLogs() {
		ReactorController controller = Re4ctorApplication.currentApp.getController();

		//Clean up logs from database if logs in database expires.
		long debugLogsExpirationTime = 0;

		try {
			// Any failure here, including a missing controller or section or a non-numeric value,
			// leaves the time at 0, which skips deletion.
			debugLogsExpirationTime = Long.parseLong(
					controller.getCurrentSection().getPropertyValue(PROPERTY_CLIENT_LOG_STORAGE_TIME));
		} catch (Exception e) {
			Log.d(TAG, "Could not parse int for storage time.");
		}

		if (debugLogsExpirationTime != 0) {
			clientLogDataSource.deleteExpiredLogs(debugLogsExpirationTime);
		} else {
			Log.d(TAG, "Invalid storage time.");
		}
	}

	/**
	 * Calls made directly on the returned data source bypass this class's instance lock.
	 */
	public ClientLogDataSource getClientLogDataSource() {
		return clientLogDataSource;
	}
}
