/*
 * Callback interface through which HookManager delivers a named hook and its mutable data map.
 */
package com.dorvovik.plugin;

import java.util.Map;

public interface HookHandler {
	public void handleHook(String hookName, Map<String, Object> hookData);
}
