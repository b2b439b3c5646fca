/*
 * Stores each resource as a file in an app-private cache directory, named "r<id>.res", with a
 * "r<id>.res.meta" file holding two longs: last-modified time and size. Static helpers resolve
 * paths, clear the whole cache or a prefix of it, and delete single resources. An instance is
 * bound to one id by openStore, which loads the meta file. Content arrives whole through
 * updateResource or in chunks through savePart. Both write a ".tmp" file, rename it over the real
 * file, and write the meta file only after that succeeds. getBuffer reads the file into memory
 * lazily.
 */
package com.dorvovik;

import android.content.Context;

import com.dorvovik.net.ResourcePacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

public class ResourceFileStore implements ResourceStore{
	
	/**
	 * 1000 * 1000 = 1,000,000 bytes; useDirectFilesystem(ResourcePacket) sets its flag for totals
	 * above this.
	 */
	public static final int DIRECT_FS_SIZE_THRESHOLD = 1000 * 1000; // size limit above which a resource is used directly on the filesystem
	
	public static final String CACHE_DIR_NAME = "rescache";
	/**
	 * Resolved lazily; clearFileCache resets it to null so the next call runs getDir again, which
	 * recreates the directory.
	 */
	public static File fileStoreFolder = null;


	public static File getFileStoreFolder(){
		
		if(fileStoreFolder != null)
			return fileStoreFolder;
		
		
		fileStoreFolder = Re4ctorApplication.currentApp.getDir(CACHE_DIR_NAME, Context.MODE_PRIVATE);
		return fileStoreFolder;
		
	}
	
	
	/**
	 * listFiles returns null when the folder cannot be listed; an empty array keeps callers' loops
	 * valid.
	 */
	public	static File[] getCachedResources(){
		
		File[] resources = getFileStoreFolder().listFiles();
		if(resources == null)
			return new File[]{};
		else
			return resources;
	}


	/**
	 * For example, id "42" maps to "r42.res" and "r42.res.meta"; clearFileCache(String) depends on
	 * the "r" prefix and ".res" suffix.
	 */
	public static String getResourceFileName(String resourceId){
		return "r" + resourceId + ".res";
	}
	
	public static String getResourceMetaDataFileName(String resourceId){
		return  "r" + resourceId + ".res.meta";
	}

	
	public static File getResourceFile(String resourceId) {
		File folder = getFileStoreFolder();
		String fileName = getResourceFileName(resourceId);
		return new File(folder, fileName);
	}
	
	public static File getResourceMetaDataFile(String resourceId) {
		File folder = getFileStoreFolder();
		String fileName = getResourceMetaDataFileName(resourceId);
		return new File(folder, fileName);
	}

    /**
     * Deletes the whole directory, then resolves it again so later writes find an existing folder.
     */
    public static void clearFileCache() {
		Console.println("Clearing file cache");
		File cacheDir = getFileStoreFolder(); 
		SurveyFileStore.deleteRecursive(cacheDir);
		fileStoreFolder = null;
		getFileStoreFolder();
    }
    
    public static void getFileCacheStatus() {
    	Console.println("File cache status not implemented");  	
    }
	
    // Remove cached resources whose names starts with the string specified in the argument
	public static void clearFileCache(String startsWith) {
		Console.println("Clearing file cache (" + startsWith + "*)");

		// The prefix applies to file names, so "4" matches "r4.res", "r42.res" and "r4.res.meta".
		startsWith = "r" + startsWith;

		File[] cachedResources = getCachedResources();

		MidpResourceList resourceList = ReactorController.reactorController.getResourceList();
		for(int i = 0; i < cachedResources.length; i++) {
			File file = cachedResources[i];
			String name = file.getName();
			if(name.startsWith(startsWith)) {
				file.delete();
				
				// If a res file, then unload it from RAM as well.
				// The extension is ".res"
				if(name.endsWith(".res")) {
					// We have a resource file. Extract resource ID
					int suffixStart = name.length() - ".res".length();
					// The resourceID starts after the initial "r" and ends before the suffix
					String resourceId = name.substring(1, suffixStart);
					// Only ".res" names reach this call, so meta files are deleted without a
					// second unload of the same resource.
					resourceList.unloadResource(resourceId, false);
				}
			}
		}
	}
	
	
	public static void deleteFileResource(String resourceId){
		File file = getResourceFile(resourceId);
		file.delete();
		file = getResourceMetaDataFile(resourceId);
		file.delete();
		
	}


	private String resourceId = null;
	
	private boolean useDirectFilesystem = false;
	private byte[] resourceBuffer = null;
	private long lastModified = -1;
	private long resourceSize = -1;
	private RandomAccessFile randomAccessFile = null;
	
	/**
	 * Must precede the other instance methods, since every file path they use derives from
	 * resourceId.
	 */
	public void openStore(String resourceId){
		this.resourceId = resourceId;

		loadMetaData();
		
	}

	public File getMetaDataFile() {
		return getResourceMetaDataFile(resourceId);
	}
	
	/**
	 * A missing or unreadable meta file leaves lastModified and resourceSize unchanged, which is
	 * -1 for a fresh store.
	 */
	public void loadMetaData(){
		
		File resourceFile = getMetaDataFile();
		if( !resourceFile.exists()) 
			return; 
	    
		try {
	    	DataInputStream dataStream = new DataInputStream(new BufferedInputStream(new FileInputStream(resourceFile), 20));
	        lastModified = dataStream.readLong();
	        resourceSize = dataStream.readLong();
		    dataStream.close();
		    
		} catch (Exception e) {
			Console.println("Could not load meta data for resource " + resourceId, e);
		}
	}

	
	/**
	 * The write order (lastModified, then resourceSize) must match the read order in loadMetaData;
	 * the file is 16 bytes.
	 */
	public void saveMetaData(){
		
		File resourceFile = getMetaDataFile();
		
		try {
	    
	    	DataOutputStream dataStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(resourceFile)));
	    	
			dataStream.writeLong(lastModified);
			dataStream.writeLong(resourceSize);
			dataStream.close();
			
		}catch (Exception e){
			Console.println("Could not save meta data for resource " + resourceId, e);
		}
		
	}
	
	
	public File getResourceFile(){
		return getResourceFile(resourceId);
	}
	

	public void clearCache() {
		clearFileCache();
	}

	public void getCacheStatus() {
		getFileCacheStatus();
	}

	/**
	 * Allocates the buffer from the file length cast to int, then reads until it is full or end of
	 * file. A read error sets the buffer back to null, while a missing file leaves it unchanged.
	 */
	public void loadResourceBuffer() throws OutOfMemoryError {
		
		File resourceFile = getResourceFile();
		if(!resourceFile.exists()) 
			return; 

		int resourceLength = (int)resourceFile.length();
		resourceBuffer = new byte[resourceLength];
		
		try {
	    
	    	FileInputStream inStream = new FileInputStream(resourceFile);
	    	
	    	int offset = 0;
	    	while (offset < resourceLength){
	    		int readCount = inStream.read(resourceBuffer, offset, resourceLength - offset);
	    		if(readCount == -1)
	    			break;
	    		offset += readCount;
	    	}
	        
	    	inStream.close();
		    Console.println("Resource " + resourceId + " of length " + resourceLength + " loaded from cache file " + resourceFile);
	        
		}catch (Exception e){
		    Console.println("Could not load resource from file: " + resourceFile, e);
		    resourceBuffer = null;
		}
	}
	
	
	/**
	 * Reads the file only while no buffer is held. An OutOfMemoryError during allocation is
	 * logged, and null is returned.
	 */
	public byte[] getBuffer() {
		if(resourceBuffer == null)
        {
        	try {
				loadResourceBuffer();
			} catch (OutOfMemoryError e) {
					Console.println("Out of memory error: " , e);
			}
        	
        }
		return resourceBuffer;
	}

	/**
	 * With false, returns only what is already in memory and never touches the file; with true, it
	 * behaves like getBuffer().
	 */
	public byte[] getBuffer(boolean dummy) {
		if(dummy == false)
			return resourceBuffer;
		return getBuffer();
	}


	public String getResourceLocator() {
		return getResourceFile().getAbsolutePath();
	}


	public static File getTempWriteFile(File resourceFile) {
		return new File(resourceFile.getAbsolutePath() + ".tmp");
	}




	/**
	 * After a failed rename, deletes the existing destination and retries once.
	 */
	public static boolean renameFile(File file, File newFile) {
		
		Console.println( "Renaming " + file.getAbsolutePath() + " to " + newFile.getAbsolutePath() );
		
		if(file.renameTo(newFile))
			return true;
		
		// Try to clean up
		newFile.delete();
		
		// Try to rename again
		if( file.renameTo( newFile ) ){
			// Cleaning up allowed successful rename. Return true.
			return true;
		}
		
		// Abandon rename.
		return false;
	}


	/**
	 * Each part is written at its own offset into a temp file preallocated to the total size,
	 * using synchronous "rws" mode. The file handle stays open between calls, so all parts of one
	 * resource must go through this instance. The part flagged last closes and finalizes the file,
	 * so it must arrive after the others.
	 */
	public boolean savePart(ResourcePacket resPartPack) {
		
		lastModified = resPartPack.getLastModified();
		resourceSize = resPartPack.getTotalSize();
			
		File resourceFile =  getResourceFile();
		File tempFile = getTempWriteFile(resourceFile);

		try {
			
			// Only the first part opens the file. For example, a total of 3000 sets the temp file
			// to 3000 bytes before any data is written.
			if (randomAccessFile == null) {
				randomAccessFile = new RandomAccessFile(tempFile,"rws");
				randomAccessFile.setLength( resPartPack.getTotalSize());
			}
			
			randomAccessFile.seek(resPartPack.getOffset());
			randomAccessFile.write(resPartPack.getBuffer(), resPartPack.getBufferOffset(), resPartPack.getChunkLength());

			if (resPartPack.isLast()) {

            	// try to sync before closing
        		
                try{
                    if ( randomAccessFile.getFD().valid() ) randomAccessFile.getFD().sync();
                }catch(Exception e){
                	
            	}
            	
            	randomAccessFile.close();
				randomAccessFile = null;
			
				// When the length matches the expected size, the temp file is renamed directly.
				// Otherwise it is copied to "<tmp>2" in 4096-byte blocks, and that copy is renamed
				// instead.
				if(tempFile.length() == resourceSize){
					if(!renameFile(tempFile, resourceFile)){
						Console.println("Could not rename saved resource file " + resourceId);
						
						return false;
					}
					
				}else{
				
					Console.println("Failed to get filesize, copy to new file to fix it. temp_file.length()=" + tempFile.length());

				    try{
				    	
				    	File newFile2 = new File(tempFile.getAbsolutePath() + "2");
				    	FileInputStream in = new FileInputStream(tempFile);
				    	FileOutputStream out = new FileOutputStream(newFile2);
				    	byte[] buffer = new byte[4096];
				    	int len;
				    	while ((len = in.read(buffer, 0, 4096)) != -1){
				    		out.write(buffer, 0, len);
				      	}
				      	out.flush();
				      	out.close();
				      	in.close();
				    
				      	tempFile.delete();
				    	
				    	if(!renameFile(newFile2, resourceFile)){
							Console.println("Could not rename saved resource file " + resourceId);
							return false;
				    	}
				    	
				    }catch( Exception e ){
				        Console.println("Could not rename saved resource file " + resourceId);
						return false;
				    }
				    
				    Console.println( "Filesize of newly created " + resourceFile.getName() + ": " + resourceFile.length() );
				}
				
				// Runs only after the final file is in place, so the meta file never describes a
				// file that failed to save.
				saveMetaData();
			}
			
			return true;
			
		} catch (Exception e) {
			
			Console.println("Could not save resource " + resourceId + " part at offset " + resPartPack.getOffset(), e);
			// On any failure the handle is closed and cleared, so the next savePart opens and
			// resizes a new temp file.
			try {
				this.randomAccessFile.close();
			} catch (Exception e1) { }
			randomAccessFile = null;
			return false;
		}
		
    }
	
	
	/**
	 * Returns false when there is no buffer. On an exception the partial temp file is deleted.
	 */
	private boolean saveResource(){
		
		if(resourceBuffer == null)
			return false;
		
		File resourceFile = getResourceFile();
		
		File tempFile = getTempWriteFile(resourceFile);

		Console.println("Saving resource " + resourceId + " to file " + resourceFile);
	    
		try{
	    
	    	FileOutputStream out = new FileOutputStream(tempFile);
	    	out.write(resourceBuffer);
	    	out.flush();
	    	out.close();
	    	if(renameFile(tempFile, resourceFile)) {
	    		return true;
	    	}
    		Console.println("Could not save or rename resource " + resourceId);
	    	
	        
		}catch (Throwable e){
		    Console.println("Could not save resource " + resourceId, e);
		    tempFile.delete();
		}
		
		return false;
	}
	
	
	public void updateResource(byte[] resourceBuffer, long lastModified) {
		
		this.resourceBuffer = resourceBuffer;
		this.lastModified = lastModified;
		// resourceBuffer must not be null; its length becomes the recorded size.
		this.resourceSize = resourceBuffer.length;
		
		if(saveResource())
			this.saveMetaData();
		
	}

	/**
	 * Once set, the flag stays true for this instance; a later smaller packet does not reset it.
	 * For example, a total of 1,500,000 sets it.
	 */
	public boolean useDirectFilesystem(ResourcePacket resPack) {
		if( resPack.getTotalSize() > DIRECT_FS_SIZE_THRESHOLD )
			useDirectFilesystem = true;
		return useDirectFilesystem;
	}

	public boolean isUsingFileSystem() {
		return true;
	}

	public void setUseFileSystem(boolean b) { }
	public void setCachePriority(int priority) { }
	public void incUsage() { }

	public boolean existsInCache(String resourceId) {
		File file = getResourceFile();
		if(file != null)
			return file.exists();
		return false;
	}


	public void deleteResource(String resourceId) {
		deleteFileResource(resourceId);
	}


	public void clearBuffer() {
		resourceBuffer = null;
	}


	public long getLastModified() {
		return lastModified;
	}


	/**
	 * Stored as a long and truncated to int here.
	 */
	public int getResourceSize() {
		return  (int) resourceSize;
	}


	/**
	 * True only after loadMetaData, savePart or updateResource has recorded a positive size.
	 */
	public boolean hasResource() {
		return resourceSize > 0;
	}

    public void useDirectFilesystem(boolean b) {
        this.useDirectFilesystem = b;
    }



}
