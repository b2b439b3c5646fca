/*
 * Forwards log messages, each tagged with one of seven numeric levels from fatal 0 to debug 6, to
 * a hook manager as a map under a fixed hook name. The hook manager is fetched lazily from the
 * global reactor controller on first use and cached in a static field. Until one is available,
 * messages are dropped silently. Each level method is a thin wrapper over storeClientLogMessage.
 */
package com.dorvovik;

import com.dorvovik.plugin.HookManager;

import java.util.HashMap;

public class ClientLogHelper {
	
	public static final String HOOK_CLIENT_LOG_STORE_LOG_MESSAGE = "clientLogStoreLogMessage";
	private static HookManager hookManager = null;
	
	
	public static final int LEVEL_FATAL         = 0;
	public static final int LEVEL_CRITICAL      = 1;
	public static final int LEVEL_ERROR         = 2;
	public static final int LEVEL_WARNING       = 3;
	public static final int LEVEL_INFO          = 4;
	public static final int LEVEL_DETAILS       = 5;
	public static final int LEVEL_DEBUG         = 6;
		
	/** 
	 * Passes the log message to the hook that can intercept log messages.
	 * @param level The level of log.
	 * @param tag The tag of log.
	 * @param msg The actual log message.
	 */
	public static void storeClientLogMessage(int level, String tag, String msg) {
		// The lookup locks on the interned hook-name string constant; once the cache is set, later
		// calls skip the lock entirely.
		if (hookManager == null) {			
			synchronized(HOOK_CLIENT_LOG_STORE_LOG_MESSAGE) {
				if (ReactorController.reactorController != null) {
					HookManager hm = ReactorController.reactorController.getHookManager();
					if (hm != null) {
						hookManager = hm;
					}
				}				   
			}
			// With no controller or no hook manager yet, the message is discarded and the lookup
			// is retried on the next call.
			if (hookManager == null) return;
		}
		
		HashMap<String, Object> data = new HashMap<String, Object>(4, 1.0f);
		data.put("log_level", level);
		data.put("log_tag", tag);
		data.put("log_message", msg);
		
		hookManager.throwHook(HOOK_CLIENT_LOG_STORE_LOG_MESSAGE, data);
	}

	public static void fatal(String tag, String msg) {
		storeClientLogMessage(LEVEL_FATAL, tag, msg);
	}
	
	public static void critical(String tag, String msg) {
		storeClientLogMessage(LEVEL_CRITICAL, tag, msg);	
	}
	
	public static void error(String tag, String msg) {
		storeClientLogMessage(LEVEL_ERROR, tag, msg);
	}
	
	public static void warn(String tag, String msg) {
		storeClientLogMessage(LEVEL_WARNING, tag, msg);
	}
	
	public static void info(String tag, String msg) {
		storeClientLogMessage(LEVEL_INFO, tag, msg);
	}
	
	public static void details(String tag, String msg) {
		storeClientLogMessage(LEVEL_DETAILS, tag, msg);
	}
	
	public static void debug(String tag, String msg) {
		storeClientLogMessage(LEVEL_DEBUG, tag, msg);
	}
								
}
