/*
 * Contract for storing one resource: a store is opened for an id, receives content whole or in
 * parts, and exposes it as a byte buffer or a locator string. It also reports cache data such as
 * the last-modified time, the size, and whether content is present.
 */
package com.dorvovik;

import com.dorvovik.net.ResourcePacket;

public interface ResourceStore {
	
	public void openStore(String resourceId);
	public boolean savePart(ResourcePacket resPartPack);
	public void updateResource(byte[] buffer, long lastModified);
	public boolean useDirectFilesystem(ResourcePacket packet);
    public void useDirectFilesystem(boolean b);
	public boolean isUsingFileSystem();
	public void setUseFileSystem(boolean useFS);
	public void setCachePriority(int priority);
	
	public byte[] getBuffer();
	public byte[] getBuffer(boolean dummy);
	public String getResourceLocator();

	public void incUsage();
	
	public boolean existsInCache(String resourceId);
	
	public void deleteResource(String resourceId);

	public void clearCache();	
	public void getCacheStatus();	

	public void clearBuffer();

	public long getLastModified();
	public int getResourceSize();
	public boolean hasResource();

	
}
