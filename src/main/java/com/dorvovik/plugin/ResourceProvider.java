/*
 * Contract for loading a resource's data from a given host.
 */
package com.dorvovik.plugin;

import com.dorvovik.MidpResource;

public interface ResourceProvider {
	boolean loadResourceData(MidpResource r, String host);
}
