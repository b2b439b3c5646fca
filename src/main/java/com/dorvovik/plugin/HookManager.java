/*
 * Keeps a registry of hook handlers and dispatches each thrown hook to every handler in
 * registration order. When a handler throws, the failure is logged and appended to the hook's data
 * map, so later handlers and the caller can see it.
 */
package com.dorvovik.plugin;

import com.dorvovik.Console;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HookManager {
	
	private ArrayList<HookHandler> hookHandlers = new ArrayList<HookHandler>();

	public void throwHook(String hookName, Map<String, Object> hookData) {
		ArrayList<HookHandler> l;
		synchronized (this) {
			// Dispatch runs on a snapshot taken under the lock, so handlers can register or
			// unregister during a call without disturbing the loop.
			l = (ArrayList<HookHandler>) hookHandlers.clone();
		}
		
		for (HookHandler h : l) {
			try {
				h.handleHook(hookName, hookData);
			} catch (Exception e) {
				try {
					Console.println("Hook handler " + h + " could not handle hook " + hookName, e);
					// The "exceptions" entry is reused only if it is a Collection; otherwise it is
					// replaced by a new list holding maps with "exception" and "handler" keys.
					Object exceptionDataO = hookData.get("exceptions");
					Collection exceptionData;
					if(exceptionDataO == null || !(exceptionDataO instanceof Collection)) {
						exceptionData = new ArrayList();
						hookData.put("exceptions", exceptionData);
					} else {
						exceptionData = (Collection) exceptionDataO;
					}
					HashMap theInfo = new HashMap();
					theInfo.put("exception", e);
					theInfo.put("handler", h);
					exceptionData.add(theInfo);
				} catch (Exception e2) {
					// The exception could not be recorded in the hook data; ignore it
				}
			}
		}
	}

	/**
	 * Registering the same handler twice makes it run twice per hook, and remove drops only its
	 * first occurrence.
	 */
	public synchronized void registerHandler(HookHandler h) {
		hookHandlers.add(h);
	}
	
	public synchronized void unregisterHandler(HookHandler h) {
		hookHandlers.remove(h);
	}
}
