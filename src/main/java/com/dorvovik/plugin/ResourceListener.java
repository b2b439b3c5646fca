/*
 * Callbacks reporting a resource's load result and download progress.
 */
package com.dorvovik.plugin;

import com.dorvovik.MidpResource;

public interface ResourceListener {
	void resourceLoaded(MidpResource r);
	void resourceNotModified(MidpResource r);
	void resourceDownloadProgress(MidpResource r, int percent, int threadSequence);
}
