/*
 * Represents one resource identified by a macro-style id string and finds its bytes in one of
 * several places: bundled Android assets, a per-resource file store used as a cache, or an
 * in-memory buffer filled chunk by chunk from ResourcePacket objects. Asset lookups resolve the id
 * to an asset name once and remember it in jarChecked and jarUrl, while a lazily built static
 * asset list is shared by all instances. load writes each incoming chunk either straight to the
 * store or into resourceBuffer, and when the last chunk arrives it hands the complete bytes to the
 * store. Decoded forms (Bitmap, StyleClass) are cached on the object, and the raw buffer is
 * dropped once decoding succeeds; every access updates the usage time and counters. Static helpers
 * list all known resources with their modification times, as text or as JSON.
 */
package com.dorvovik;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.dorvovik.content.StyleClass;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.PropertyPacket;
import com.dorvovik.net.ReactorPacket;
import com.dorvovik.net.ResourcePacket;
import com.dorvovik.net.SectionPacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MidpResource {

	/**
	 * Peels at most one theme wrapper and then at most one section or compiled-section wrapper off
	 * the id, in that order, and reports whether what remains is a jarres macro. Because each
	 * check runs once in this order, a section wrapper inside a theme wrapper is handled, but a
	 * theme wrapper inside a section wrapper is not.
	 */
	public static boolean isJarResource(String resourceId) {
		if (Script.isMacro(resourceId, RESOURCE_MACRO_THEME)) {
			resourceId = Script.getFirstParameter(resourceId);
		}
		if (Script.isMacro(resourceId, RESOURCE_MACRO_SECTION)
				|| Script.isMacro(resourceId, RESOURCE_MACRO_COMPILED_SECTION)) {
			resourceId = Script.getFirstParameter(resourceId);
		}
		if (Script.isMacro(resourceId, "jarres")) {
			return true;
		}
		return false;
	}

	/**
	 * Unwraps the same outer macros as isJarResource and returns the first parameter of what
	 * remains, which is the asset name passed to openAsset. In this class it is only called after
	 * isJarResource returned true; otherwise the result is just the first parameter of whatever
	 * macro is left.
	 */
	public static String getJarResource(String resourceId) {
		if (Script.isMacro(resourceId, RESOURCE_MACRO_THEME)) {
			resourceId = Script.getFirstParameter(resourceId);
		}
		if (Script.isMacro(resourceId, RESOURCE_MACRO_SECTION)
				|| Script.isMacro(resourceId, RESOURCE_MACRO_COMPILED_SECTION)) {
			resourceId = Script.getFirstParameter(resourceId);
		}
		return Script.getFirstParameter(resourceId);
	}

	private String resourceId;
	/**
	 * Holds the resource bytes while they are kept in memory; null when the data lives only in the
	 * store, was cleared after decoding, or was never loaded.
	 */
	private byte[] resourceBuffer = null;
	private String finishTarget;
	private String finishTargetSection;
	/**
	 * End offset of the most recent chunk written by load, compared against resourceSize to decide
	 * completion; resetOffset sets it back to 0.
	 */
	private int resourceProgress = 0;
	/**
	 * Set from outside; getRequestedDataOffset returns whichever of this and resourceProgress is
	 * larger.
	 */
	private int resourceRequestedDataOffset = 0;
	/**
	 * -1 means unknown; it is filled from the store in the constructor or from each packet's total
	 * size.
	 */
	private int resourceSize = -1;
	/**
	 * When set, getRelativeProgress reports the real fraction even if notModified is also set.
	 */
	public boolean isProgressPending = false;
	/**
	 * Set by setAvailable or setResourceBuffer; makes isLoadedBufferAvailable return true
	 * regardless of progress.
	 */
	public boolean isAvailable = false;
	/**
	 * When set and no progress is pending, getRelativeProgress reports 1.
	 */
	public boolean notModified = false;
	private Bitmap loadedImage = null;
	public Drawable loadedDrawable = null;
	private StyleClass themeClass = null;
	/**
	 * Created only in the constructor, and only when file caching is requested for a non-jarres
	 * id; every store call in this class is guarded by a null check.
	 */
	private ResourceStore resourceRecordStore = null;
	private long loadTime = -1;
	private long lastUsage = -1;
	private int usageCounter = 0;
	private int preloadReferenceCount = 0;
	/**
	 * jarChecked records that the asset search has run once; jarUrl keeps the asset name it found,
	 * or stays null when nothing matched, so later lookups skip the search.
	 */
	private boolean jarChecked = false;
	private String jarUrl = null;

	public HashMap<Integer, Runnable> uiTasks =  new HashMap<Integer, Runnable>();
	
	public static boolean isFileStorageAvailable = true;

	/**
	 * With file caching, opens the store for this id, counts a use and takes the cached size so
	 * progress can be computed before any packet arrives; section resources get cache priority
	 * 100. jarres ids never get a store, so their data is read from assets only.
	 */
	public MidpResource(String resourceId, boolean useFileSystemAsCache) {
		this.resourceId = resourceId;
		if (useFileSystemAsCache && !isJarResource()) {
			resourceRecordStore = new ResourceFileStore();
			resourceRecordStore.openStore(resourceId);
			resourceRecordStore.incUsage();
			resourceSize = resourceRecordStore.getResourceSize();
			if (isSectionResource()) {
				setCachePriority(100);
			}
		}
		loadTime = ReactorController.currentTimeMillis();
	}

	public boolean isSectionResource() {
		return isSectionResource(resourceId);
	}

	/**
	 * Before the first search this calls getJarInputStream, which performs and records the search,
	 * and then closes the stream it got; after that only the remembered jarUrl is consulted.
	 */
	public boolean isAvailableInJar() {
		if (jarChecked) {
			if (jarUrl == null) {
				return false;
			} else {
				return true;
			}
		}
		InputStream in = getJarInputStream();
		if (in == null) {
			return false;
		}
		// Only existence matters here, so the opened stream is closed at once; a failure to close
		// does not change the answer.
		try {
			in.close();
		} catch (IOException e) {
		}
		return true;
	}

	/**
	 * Resolves the id to an asset name by trying, in order: the jarres parameter, the theme name
	 * plus .laf, the section name plus .sp, and then r plus the id with each suffix in
	 * COMMON_ASSET_SUFFIXES. The first name that opens is stored in jarUrl. For id 42 the suffix
	 * candidates are r42.png, r42.jpg, r42.res and r42.
	 */
	public InputStream getJarInputStream() {
		try {
			if (jarChecked) {
				if (jarUrl == null) {
					return null;
				} else {
					return openAsset(jarUrl);
				}
			}
			// Set before the search so that a miss is remembered too and no later call searches
			// again; an exception during the search also leaves jarUrl null from then on.
			jarChecked = true;
			// A jarres id that does not open ends the search here; the theme, section and suffix
			// candidates are not tried for it.
			if (isJarResource(resourceId)) {
				InputStream in = openAsset(getJarResource(resourceId));
				if (in == null) {
					return null;
				}
				jarUrl = getJarResource(resourceId);
				return in;
			}
			// A theme id whose .laf asset is missing falls through to the section and suffix
			// candidates.
			if (Script.isMacro(resourceId, MidpResource.RESOURCE_MACRO_THEME)) {
				String laf = Script.getFirstParameter(resourceId) + ".laf";
				InputStream in = openAsset(laf);
				if (in != null) {
					jarUrl = laf;
					return in;
				}
			}
			if (Script.isMacro(resourceId, RESOURCE_MACRO_SECTION)
					|| Script.isMacro(resourceId,
							RESOURCE_MACRO_COMPILED_SECTION)) {
				String sp = Script.getFirstParameter(resourceId) + ".sp";
				InputStream in = openAsset(sp);
				if (in != null) {
					jarUrl = sp;
					return in;
				}
			}

			for (int i = 0; i < COMMON_ASSET_SUFFIXES.length; i++) {
				String assetName = "r" + resourceId + COMMON_ASSET_SUFFIXES[i];
				if (assetExists(assetName)) {
					InputStream in = openAsset(assetName);
					if (in != null) {
						jarUrl = assetName;
						return in;
					}
				}
			}
			return null;
		} catch (Exception e) {
			Console.println("Could not open JAR input stream.", e);
			return null;
		}
	}

	/**
	 * Runs the same search as getJarInputStream and shares jarChecked and jarUrl with it, so
	 * whichever of the two runs first decides the asset name for both; this one returns a file
	 * descriptor instead of a stream.
	 */
	public AssetFileDescriptor openAssetFileDescriptor() {
		try {
			if (jarChecked) {
				if (jarUrl == null) {
					return null;
				} else {
					return openAssetFD(jarUrl);
				}
			}
			jarChecked = true;
			if (isJarResource(resourceId)) {
				AssetFileDescriptor in = openAssetFD(getJarResource(resourceId));
				if (in == null) {
					return null;
				}
				jarUrl = getJarResource(resourceId);
				return in;
			}
			if (Script.isMacro(resourceId, MidpResource.RESOURCE_MACRO_THEME)) {
				String laf = Script.getFirstParameter(resourceId) + ".laf";
				AssetFileDescriptor in = openAssetFD(laf);
				if (in != null) {
					jarUrl = laf;
					return in;
				}
			}
			if (Script.isMacro(resourceId, RESOURCE_MACRO_SECTION)
					|| Script.isMacro(resourceId,
							RESOURCE_MACRO_COMPILED_SECTION)) {
				String sp = Script.getFirstParameter(resourceId) + ".sp";
				AssetFileDescriptor in = openAssetFD(sp);
				if (in != null) {
					jarUrl = sp;
					return in;
				}
			}

			for (String ext : COMMON_ASSET_SUFFIXES) {
				String assetName = "r" + resourceId + ext;
				if (assetExists(assetName)) {
					AssetFileDescriptor in = openAssetFD(assetName);
					if (in != null) {
						jarUrl = assetName;
						return in;
					}
				}
			}
			return null;
		} catch (Exception e) {
			Console.println("Could not open JAR input stream.", e);
			return null;
		}
	}

	/**
	 * Compares r plus the id with each suffix exactly against the full asset list entries. Unlike
	 * assetExists, an entry inside a subdirectory carries its directory prefix and is therefore
	 * not matched.
	 */
	public static boolean assetResourceExists(String resourceId) {
		String[] assetList = getAssetList();
		for (int assetIndex = 0; assetIndex < COMMON_ASSET_SUFFIXES.length; assetIndex++) {
		String assetName =  "r" + resourceId + COMMON_ASSET_SUFFIXES[assetIndex];
		for (int i = 0; i < assetList.length; i++) {
			if (assetList[i].equals(assetName)) {
				return true;
			}
		}
		}
		return false;
	}
	/**
	 * Matches the name against the part after the last slash of each entry, so a file in a scanned
	 * subdirectory matches by its bare name; the first match wins, and top-level entries come
	 * first in the list.
	 */
	public boolean assetExists(String resourceName) {
		String[] assetList = getAssetList();
		boolean flag = false;
		for (int i = 0; i < assetList.length; i++) {
			if (assetList[i].contains("/")) {
				String tempResName11 = assetList[i];
				tempResName11 = tempResName11
						.substring(
								tempResName11.lastIndexOf("/") + 1,
								assetList[i].length());
				if (resourceName.equals(tempResName11)) {
					flag = true;
					break;
				}
			} else if (resourceName.equals(assetList[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	/**
	 * Opens the first list entry whose base name equals the name, using the entry's full path so
	 * that subdirectory assets open; returns null when assetExists finds no match.
	 */
	public AssetFileDescriptor openAssetFD(String resourceName) throws IOException {
		if (!assetExists(resourceName))
			return null;
		AssetManager am = Re4ctorApplication.currentApp.getAssets();
		String[] assetList = getAssetList();
		AssetFileDescriptor assetfd = null;
		for (int i = 0; i < assetList.length; i++) {
			if (assetList[i].contains("/")) {
				String tempResName11 = assetList[i];
				tempResName11 = tempResName11
						.substring(
								tempResName11.lastIndexOf("/") + 1,
								assetList[i].length());
				if (resourceName.equals(tempResName11)) {
					assetfd =am.openFd(assetList[i]);
					break;
				}
			} else if (resourceName.equals(assetList[i])) {
				assetfd = am.openFd(resourceName);
				break;
			}
		}
		// Falls back to opening the bare name when no list entry matched in the loop.
		if (assetfd == null)
			assetfd = am.openFd(resourceName);
		return assetfd;
	}
	/**
	 * Same lookup as openAssetFD but returns a stream. A top-level asset with the same base name
	 * shadows one in a subdirectory, because the list holds top-level entries first.
	 */
	public InputStream openAsset(String resourceName) throws IOException {
		if (!assetExists(resourceName))
			return null;
		AssetManager am = Re4ctorApplication.currentApp.getAssets();
		String[] assetList = getAssetList();
		InputStream inStream = null;
		for (int i = 0; i < assetList.length; i++) {
			if (assetList[i].contains("/")) {
				String tempResName11 = assetList[i];
				tempResName11 = tempResName11
						.substring(
								tempResName11.lastIndexOf("/") + 1,
								assetList[i].length());
				if (resourceName.equals(tempResName11)) {
					inStream = am.open(assetList[i]);
					break;
				}
			} else if (resourceName.equals(assetList[i])) {
				inStream = am.open(resourceName);
				break;
			}
		}
		if (inStream == null)
			inStream = am.open(resourceName);
		return inStream;
	}
	/**
	 * True only for section and compiled-section macros; a theme wrapper is not unwrapped here.
	 */
	public static boolean isSectionResource(String id) {
		return Script.isMacro(id, RESOURCE_MACRO_SECTION)
				|| Script.isMacro(id, RESOURCE_MACRO_COMPILED_SECTION);
	}
	/**
	 * Filled on first use and shared by all instances and static helpers; this class only fills it
	 * while it is null.
	 */
	static String[] assetList;
	/**
	 * Lists the top-level asset names, then treats each top-level name without a dot as a
	 * directory, lists its children and prefixes them with that name and a slash; only one level
	 * of nesting is scanned. The result holds the top-level names first and the prefixed children
	 * after them, e.g. a.png, img, img/r7.png.
	 */
	public static String[] getAssetList(){
		if(assetList == null){
			AssetManager am = Re4ctorApplication.currentApp.getAssets();
			String[] tempbuffer;
			String[] mergeBuffer;
			String[] tbuffer;
			try {
				String[] templist = am.list("");
				assetList = mergeBuffer = new String[0];
				for(int i=0;i<templist.length;i++){
					if(!templist[i].contains(".")) {
						tempbuffer = am.list(templist[i]);
						if (tempbuffer!= null && tempbuffer.length!=0) {
							for(int j=0;j<tempbuffer.length;j++){
								tempbuffer[j] = templist[i]+"/"+tempbuffer[j];
							}
							// Each directory's children are appended by copying into a new array
							// that grows by that directory's entry count.
							tbuffer = new String[mergeBuffer.length + tempbuffer.length];
							System.arraycopy(mergeBuffer, 0, tbuffer, 0, mergeBuffer.length);
							System.arraycopy(tempbuffer, 0, tbuffer, mergeBuffer.length, tempbuffer.length);
							mergeBuffer = new String[tbuffer.length];
							System.arraycopy(tbuffer, 0, mergeBuffer, 0,tbuffer.length);
							assetList = mergeBuffer;
						}
					}
				}
				// top-level entries first, followed by the subdirectory entries
				tbuffer = new String[mergeBuffer.length];
				System.arraycopy(mergeBuffer, 0, tbuffer, 0, mergeBuffer.length);
				mergeBuffer = new String[tbuffer.length + templist.length];
				System.arraycopy(templist, 0, mergeBuffer, 0, templist.length);
				System.arraycopy(tbuffer, 0, mergeBuffer, templist.length, tbuffer.length);
				assetList = mergeBuffer;
				Console.println(assetList.length+" resources found in assets");
			} catch (Exception e) {
				// When listing fails, this call returns an empty array.
				return  new String[0];
			}
		}
		return assetList;
	}
	/**
	 * Tried in this order when mapping an id to an asset named r plus the id plus the suffix; the
	 * empty suffix matches a file named r plus the id with no extension.
	 */
	static String[] COMMON_ASSET_SUFFIXES = new String[] { ".png", ".jpg", ".res","" };

	public static void clearCache() {
		ResourceFileStore.clearFileCache();
	}

	public static void getCacheStatus() {
		ResourceFileStore.getFileCacheStatus();
	}

	/**
	 * Builds a space-separated list of id,timestamp pairs with hexadecimal timestamps. Cached
	 * files named r plus an id plus an extension come first, with the store's last-modified time,
	 * or the jar timestamp when the store returns -1. Asset ids not already listed follow, with
	 * the jar timestamp. A cache file r42.res with modified time 255 gives the entry 42,ff
	 * followed by a space.
	 */
	public static String getResourceList() {
		String[] asset = getAssetList();
		File[] cache = ResourceFileStore.getCachedResources();
		String defaultModifiedValue = Long.toHexString(ReactorController
				.getJarTimestamp());
		ArrayList added = new ArrayList();
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < cache.length; i++) {
			// .meta companion files are skipped so that each id is listed once, from its data
			// file.
			if (!cache[i].getName().contains(".meta")) {
				if (cache[i].getName().startsWith("r")) {
					String prefix = cache[i].getName();
					// The id is the text between the leading r and the first dot, so an id
					// containing a dot is cut at that dot.
					prefix = prefix.substring(prefix.indexOf("r") + 1,
							prefix.indexOf("."));
					res.append(prefix);
					Console.println("Adding FILESYSTEM resource " + prefix);
					res.append(',');
					ResourceFileStore rrs = new ResourceFileStore();
					rrs.openStore(prefix);
					long which = rrs.getLastModified();
					if (which != -1) {
						res.append(Long.toHexString(which));
					} else {
						res.append(defaultModifiedValue);
					}
					res.append(' ');
					// added keeps an asset with the same id from being listed a second time in the
					// asset pass.
					added.add(prefix);
				}
			}
		}
		String tempResName = "";
		for (int i = 0; i < asset.length; i++) {
			// A subdirectory entry uses its base name and is skipped unless that name starts with
			// r; a top-level entry needs a dot and a leading r.
			if (asset[i].contains("/") && asset[i].contains(".")) {
				tempResName = asset[i];
				tempResName = tempResName.substring(tempResName
						.lastIndexOf("/") + 1);
				if (tempResName.startsWith("r")) {
					tempResName = tempResName.substring(tempResName
							.indexOf("r") + 1, tempResName.indexOf("."));
				}else continue;
			} else if (asset[i].contains(".") && asset[i].startsWith("r")) {
				tempResName = asset[i];
				tempResName = tempResName.substring(
						tempResName.indexOf("r") + 1, asset[i].indexOf("."));
			}
			if (tempResName != null && !added.contains(tempResName)) {
				res.append(tempResName);
				res.append(',');
				res.append(defaultModifiedValue);
				res.append(' ');
				added.add(tempResName);
			}
		}
		Console.println("res count: " + added.size() + ", reslist size:"
				+ res.length());
		return res.toString();
	}

	/**
	 * Makes the same two passes as getResourceList but produces JSON objects with id and mod keys
	 * and decimal timestamps. For assets, mod comes from a matching r plus id plus .res.meta asset
	 * when one exists. Cached entries with a known time store mod as a number; the fallback values
	 * are stored as strings.
	 */
	public static JSONArray getJSONResourceList() {
		String[] asset = getAssetList();
		File[] cache = ResourceFileStore.getCachedResources();
		String defaultModifiedValue = String.valueOf(ReactorController
				.getJarTimestamp());
		ArrayList added = new ArrayList();
		JSONArray res = new JSONArray();
		JSONObject jsonRes = null;
		for (int i = 0; i < cache.length; i++) {
			if (!cache[i].getName().contains(".meta")) {
				if (cache[i].getName().startsWith("r")) {
					String prefix = cache[i].getName();
					prefix = prefix.substring(prefix.indexOf("r") + 1,
							prefix.indexOf("."));
					ResourceFileStore rrs = new ResourceFileStore();
					rrs.openStore(prefix);
					try {
						long which = rrs.getLastModified();
						if (which != -1) {
							jsonRes = new JSONObject();
							jsonRes.put("id", prefix);
							jsonRes.put("mod", rrs.getLastModified());
							res.put(jsonRes);
						} else {
							jsonRes = new JSONObject();
							jsonRes.put("id", prefix);
							jsonRes.put("mod", defaultModifiedValue);
							res.put(jsonRes);
						}
						added.add(prefix);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		String tempResName = "";
		for (int i = 0; i < asset.length; i++) {
			if (asset[i].contains("/") && asset[i].contains(".")) {
				tempResName = asset[i];
				tempResName = tempResName.substring(tempResName
						.lastIndexOf("/") + 1);
				if (tempResName.startsWith("r")) {
					tempResName = tempResName.substring(tempResName
							.indexOf("r") + 1, tempResName.indexOf("."));
				}else continue;
			} else if (asset[i].contains(".") && asset[i].startsWith("r")) {
				tempResName = asset[i];
				tempResName = tempResName.substring(
						tempResName.indexOf("r") + 1, asset[i].indexOf("."));
			}
			String tempModifiedValue = getMetaTimeStampForAsset(tempResName,asset);
			if(tempModifiedValue==null){
				tempModifiedValue = defaultModifiedValue;
			}
			if (tempResName != null && !added.contains(tempResName)) {
				try {
					jsonRes = new JSONObject();
					jsonRes.put("id", tempResName);
					jsonRes.put("mod", tempModifiedValue);
					res.put(jsonRes);
					added.add(tempResName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		Console.println("res count: " + added.size() + ", reslist size:"
				+ res.length());
		return res;
	}
	/**
	 * Finds asset entries whose path contains r plus the id plus .res.meta and returns the first
	 * eight bytes of the first readable one as a big-endian long in decimal text. Returns null
	 * when no entry matches or every matching read fails, since a read failure moves on to the
	 * next entry.
	 */
	public static String getMetaTimeStampForAsset(String resName,String[] assetListArr){
		String res = null;
		String tempResName = "r" + resName +".res.meta";
		for(int i=0;i<assetListArr.length;i++){
			if(assetListArr[i].contains(tempResName)){
				AssetManager am = Re4ctorApplication.currentApp.getAssets();
				InputStream in;
				try {
					in = am.open(assetListArr[i]);
					if(in !=null){
						DataInputStream dis = new DataInputStream(in);
						return String.valueOf(dis.readLong());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}
	public boolean isJarResource() {
		return isJarResource(resourceId);
	}

	public void setUseFileSystem(boolean useFileSystem) {
		if (resourceRecordStore != null) {
			resourceRecordStore.setUseFileSystem(useFileSystem);
		}
	}

	public void useDirectFilesystem(boolean force) {
		if (resourceRecordStore != null) {
			resourceRecordStore.useDirectFilesystem(force);
		}
	}

	public void setCachePriority(int i) {
		if (resourceRecordStore != null) {
			resourceRecordStore.setCachePriority(i);
		}
	}

	/**
	 * Prefers the in-memory buffer length; otherwise returns the size from the store or from the
	 * latest packet, or -1 when neither has supplied one.
	 */
	public int getResourceSize() {
		if (resourceBuffer == null) {
			return resourceSize;
		}
		return resourceBuffer.length;
	}

	/**
	 * Drops the in-memory copy here and asks the store to drop its buffered copy too.
	 */
	private void clearBuffer() {
		resourceBuffer = null;
		if (resourceRecordStore != null) {
			resourceRecordStore.clearBuffer();
		}
	}

	/**
	 * Checks the cheap sources first: a jarres id is assumed present without opening it, then a
	 * decoded image or theme, then the asset search, then the store (counting a use), and finally
	 * a complete in-memory buffer. Every call refreshes lastUsage, even when the answer is false.
	 */
	public boolean isAvailable() {
		lastUsage = ReactorController.currentTimeMillis();
		if (isJarResource()) {
			return true;
		}
		if (loadedImage != null) {
			return true;
		}
		if (themeClass != null) {
			return true;
		}
		if (isAvailableInJar()) {
			return true;
		}
		if (resourceRecordStore != null && resourceRecordStore.hasResource()) {
			resourceRecordStore.incUsage();
			return true;
		}
		return isLoadedBufferAvailable();
	}

	/**
	 * The isAvailable flag short-circuits the check. Otherwise the buffer counts only once
	 * resourceProgress has reached its length; for example, 4096 of 8192 bytes received gives
	 * false.
	 */
	public boolean isLoadedBufferAvailable() {
		if (isAvailable) {
			return true;
		}
		if (resourceBuffer == null) {
			return false;
		}
		if (resourceProgress < resourceBuffer.length) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the first source that has data: a complete in-memory buffer, then assets for jarres
	 * ids, then the store, then other assets. Asset reads produce a fresh array on each call and
	 * are not kept in resourceBuffer. Each call counts as a use in both this object and the store.
	 */
	public byte[] getResourceBuffer() {
		lastUsage = ReactorController.currentTimeMillis();
		usageCounter++;
		if (resourceRecordStore != null) {
			resourceRecordStore.incUsage();
		}
		if (isLoadedBufferAvailable()) {
			return resourceBuffer;
		}
		if (isJarResource()) {
			return getResourceFromJar();
		}
		if (resourceRecordStore != null && resourceRecordStore.hasResource()) {
			return resourceRecordStore.getBuffer();
		}
		if (isAvailableInJar()) {
			return getResourceFromJar();
		}
		return null;
	}

	/**
	 * Reads the whole asset into memory in reads of up to 20000 bytes. jarres ids use their
	 * parameter directly; other ids go through the remembered asset search. Any Throwable,
	 * including running out of memory, is logged and yields null.
	 */
	private byte[] getResourceFromJar() {
		try {
			InputStream in = null;
			if (isJarResource()) {
				in = openAsset(getJarResource(resourceId));
			}
			else if (isAvailableInJar()) {
				in = openAsset(jarUrl);
			} else {
				return null;
			}
			
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			int len = 0;
			byte[] buf = new byte[20000];
			while ((len = in.read(buf)) != -1) {
				bOut.write(buf, 0, len);
			}
			return bOut.toByteArray();
		} catch (Throwable e) {
			Console.println(
					"Could not load resource from jar "
							+ Script.getFirstParameter(resourceId), e);
			return null;
		}
	}

	/**
	 * Accepts one chunk of a transfer. It validates the range, records the total size and the end
	 * of this chunk as progress, then stores the bytes either straight into the store or into
	 * resourceBuffer. Progress is taken from the latest chunk's end rather than summed, so a chunk
	 * ending at the total size marks the resource complete.
	 */
	public synchronized boolean load(ResourcePacket rp) {
		lastUsage = ReactorController.currentTimeMillis();
		long totalSize = rp.getTotalSize();
		long chunkOffset = rp.getOffset();
		int chunkLength = rp.getChunkLength();
		// The range is checked in long arithmetic, so totals above Integer.MAX_VALUE and
		// offset-plus-length overflow are refused before the casts below; for example, total 1000,
		// offset 900 and length 200 is rejected.
		if (totalSize < 0 || totalSize > Integer.MAX_VALUE || chunkOffset < 0
				|| chunkLength < 0 || chunkOffset + chunkLength > totalSize) {
			Console.println("Invalid resource data range for resource "
					+ resourceId);
			return false;
		}
		resourceSize = (int) rp.getTotalSize();
		int off = (int) rp.getOffset();
		resourceProgress = off + rp.getChunkLength();
		// When the store takes chunks directly, a successful save returns without touching
		// resourceBuffer, and on completion the cached decoded forms are dropped so the next
		// access decodes the new data. If the save fails, the chunk falls through to memory
		// loading.
		if (resourceRecordStore != null && resourceRecordStore.useDirectFilesystem(rp)) {
			if (resourceRecordStore.savePart(rp)) {
				if (isDoneLoading()) {
					loadedImage = null;
					themeClass = null;
					loadedDrawable = null;
				}
				return true;
			}
		}

		// in memory loading
		if (resourceBuffer == null) {
			// Without a buffer, only a first chunk can start memory loading, since the earlier
			// bytes would be missing.
			if (off != 0) {
				Console
						.println("No buffer available, can not store resource data for resource "
								+ resourceId);
				return false;
			}
			// new resource
			if (!allocateBuffer(resourceSize)) {
				return false;
			}
		} else if (off == 0) {
			if (resourceBuffer.length != resourceSize) {
				// new resource
				if (!allocateBuffer(resourceSize)) {
					return false;
				}
			}
		}
		byte[] chunkBuffer = rp.getBuffer();
		int chunkBufferOffset = rp.getBufferOffset();
		// A second bounds check, against the actual arrays and in long arithmetic, covers a reused
		// buffer shorter than the chunk end and a packet buffer too short for its stated offset
		// and length.
		if (resourceBuffer == null || chunkBuffer == null
				|| (long) off + rp.getChunkLength() > resourceBuffer.length
				|| chunkBufferOffset < 0
				|| (long) chunkBufferOffset + rp.getChunkLength() > chunkBuffer.length) {
			Console.println("Resource data does not fit buffer for resource "
					+ resourceId);
			return false;
		}
		System.arraycopy(rp.getBuffer(), rp.getBufferOffset(), resourceBuffer,
				off, rp.getChunkLength());
		// On the last chunk the whole buffer goes to the store with the packet's modification
		// time, and any image, theme or drawable decoded from older data is discarded.
		if (isDoneLoading()) {
			// write buffer to store
			resourceLoaded(resourceBuffer, rp.getLastModified());
			loadedImage = null;
			themeClass = null;
			loadedDrawable = null;
		}
		return true;
	}

	/**
	 * Tries the allocation; on any Throwable, such as OutOfMemoryError, it calls
	 * ReactorController.ensureMem with the size and tries once more. A false result leaves
	 * resourceBuffer as it was, because a failed allocation never reaches the assignment.
	 */
	public boolean allocateBuffer(int l) {
		try {
			resourceBuffer = new byte[l];
		} catch (Throwable e) {
			Console.println("Could not allocate " + (l / 1024)
					+ "Kb for resource " + getResourceId(), e);
			ReactorController.ensureMem(l);
			try {
				resourceBuffer = new byte[l];
			} catch (Throwable e2) {
				Console
						.println(
								"Could not free memory for allocating resource buffer of "
										+ l + " bytes", e2);
				return false;
			}
		}
		return true;
	}

	/**
	 * Without a store this does nothing, and the bytes stay only in memory.
	 */
	public void resourceLoaded(byte[] res, long lastModified) {
		if (resourceRecordStore != null) {
			resourceRecordStore.updateResource(res, lastModified);
		}
	}

	/**
	 * Returns the store's time first, then the jar timestamp for anything found in assets, else
	 * -1. A resource held only in memory reports -1, because the packet time is only passed to the
	 * store.
	 */
	public long getLastModified() {
		lastUsage = ReactorController.currentTimeMillis();
		usageCounter++;
		if (resourceRecordStore != null && resourceRecordStore.hasResource()) {
			resourceRecordStore.incUsage();
			return resourceRecordStore.getLastModified();
		}
		if (isAvailableInJar()) {
			return ReactorController.getJarTimestamp();
		}
		return -1;
	}

	/**
	 * Decodes once and caches the result. jarres ids decode straight from the asset stream; other
	 * ids decode from resourceBuffer first and then from getResourceBuffer. Only the second path
	 * clears the buffers after success, so an image decoded from resourceBuffer keeps that buffer
	 * alive.
	 */
	public synchronized Bitmap getImage() {
		lastUsage = ReactorController.currentTimeMillis();
		usageCounter++;
		if (resourceRecordStore != null) {
			resourceRecordStore.incUsage();
		}
		if (loadedImage != null) {
			return loadedImage;
		}
		if (isJarResource()) {
			try {

				InputStream in = openAsset(getJarResource(resourceId));
				// If decoding yields null, null is returned and the next call tries again.
				loadedImage = BitmapFactory.decodeStream(in);
				if (in != null) {
					in.close();
				}
			} catch (Throwable e) {
				Console.println("Could not load image " + resourceId, e);
			}
			return loadedImage;
		}

		if (resourceBuffer != null) {
			loadImage(resourceBuffer);
			if (loadedImage != null) {
				return loadedImage;
			}
		}
		loadImage(getResourceBuffer());
		if (loadedImage != null) {
			clearBuffer();
		}
		return loadedImage;
	}

	/**
	 * Parses the StyleClass once from getResourceBuffer and caches it, clearing the raw buffers
	 * after a successful parse; a failed parse leaves themeClass null, so the next call tries
	 * again.
	 */
	public synchronized StyleClass getTheme() {
		lastUsage = ReactorController.currentTimeMillis();
		usageCounter++;
		if (resourceRecordStore != null) {
			resourceRecordStore.incUsage();
		}
		if (themeClass != null) {
			return themeClass;
		}
		loadTheme(getResourceBuffer());
		if (themeClass != null) {
			clearBuffer();
		}
		return themeClass;
	}

	/**
	 * Only RuntimeException is caught, so a parse failure is logged and leaves themeClass as it
	 * was.
	 */
	private void loadTheme(byte[] buffer) {
		if (buffer == null) {
			return;
		}
		try {
			themeClass = new StyleClass(getResourceId(),
					new DataInputWrapper(new DataInputStream(
							new ByteArrayInputStream(buffer))));
			Console.println("Theme loaded " + themeClass.getObjectId());
		} catch (RuntimeException e) {
			Console.println("Could not load class", e);
		}
	}

	/**
	 * Decodes without density scaling and tags both the options and the result with density 160,
	 * so the bitmap keeps the file's pixel dimensions. A null result from decodeByteArray makes
	 * setDensity throw; the catch logs it and loadedImage stays null.
	 */
	private void loadImage(byte[] buffer) {
		if (buffer == null) {
			return;
		}
		if (buffer.length == 0) {
			return;
		}
		loadedImage = null;
		try {

			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;
			opt.inDensity = 160;
			loadedImage = BitmapFactory.decodeByteArray(buffer, 0,
					buffer.length, opt);
			loadedImage.setDensity(160);
			
			Console.println("Image loaded w=" + loadedImage.getWidth() + ", h="
					+ loadedImage.getHeight() + " " + this);
		} catch (Throwable e) {
			Console.println("Could not load image", e);
		}
	}

	/**
	 * Estimates the memory held: this object's buffer, the store's buffer if it is a different
	 * array, and four bytes per pixel for a decoded image. For example, a 100 by 50 image adds
	 * 20000.
	 */
	public int getDataCount() {
		int res = 0;
		if (resourceBuffer != null) {
			res += resourceBuffer.length;
		}
		byte[] buf = null;
		if (resourceRecordStore != null) {
			buf = resourceRecordStore.getBuffer(false);
		}
		if (buf != null && buf != resourceBuffer) {
			res += buf.length;
		}
		if (loadedImage != null) {
			res += loadedImage.getWidth() * loadedImage.getHeight() * 4;
		}
		return res;
	}

	public String getResourceLocator() {
		if (resourceRecordStore != null) {
			return resourceRecordStore.getResourceLocator();
		}
		return null;
	}

	/**
	 * Asks the store with no packet; false whenever there is no store.
	 */
	public boolean useDirectFilesystem() {
		if (resourceRecordStore != null) {
			return resourceRecordStore.useDirectFilesystem(null);
		} else {
			return false;
		}
	}

	public boolean isUsingFileSystem() {
		if (resourceRecordStore != null) {
			return resourceRecordStore.isUsingFileSystem();
		} else {
			return false;
		}
	}

	/**
	 * Drops the raw buffers and the decoded image and theme; later calls reload them from the
	 * store or from assets.
	 */
	public void releaseResource() {
		clearBuffer();
		loadedImage = null;
		themeClass = null;
	}

	public boolean existsInCache() {
		if (resourceRecordStore == null) {
			return false;
		}
		return resourceRecordStore.existsInCache(resourceId);
	}

	/**
	 * Parses the buffer as a packet, casts it to SectionPacket and adds an autoupdate property set
	 * to false. With autoRelease the buffers are cleared before parsing, while the local reference
	 * still holds the array. If parsing fails with an Exception, including a failed cast, the
	 * stored copy is deleted; other Throwables return null without deleting anything.
	 */
	public SectionPacket getSectionPacket(boolean autoRelease) {
		byte[] buffer = getResourceBuffer();
		if (buffer == null) {
			return null;
		}
		if (autoRelease) {
			clearBuffer();
		}

		try {
			SectionPacket sPac = (SectionPacket) ReactorPacket
					.readParsePacket(new ByteArrayInputStream(buffer));
			sPac.addSectionPacket(new PropertyPacket("autoupdate",false));
			return sPac;
		} catch (Exception e) {
			Console.println("Could not get section packet", e);
			if (resourceRecordStore != null) {
				resourceRecordStore.deleteResource(getResourceId());
			}
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Only progress is reset; the buffer and size stay, so for a known positive size isDoneLoading
	 * is false until chunks reach the size again.
	 */
	public void resetOffset() {
		Console.println("resetting offset from: " + resourceProgress + ", now: 0");
		resourceProgress = 0;
	}

	public void decPreloadReferenceCount() {
		preloadReferenceCount--;
	}

	public byte[] getCurrentResourceBuffer() {
		return resourceBuffer;
	}

	public String getFinishTarget() {
		return finishTarget;
	}

	public String getFinishTargetSection() {
		return finishTargetSection;
	}
	public long getLastUsageTime() {
		return lastUsage;
	}


	public long getLoadTime() {
		return loadTime;
	}


	public int getPreloadReferenceCount() {
		return preloadReferenceCount;
	}


	public int getProgress() {
		return resourceProgress;
	}
	/**
	 * Fraction of bytes received when the size is known. Pending progress takes precedence over
	 * notModified, which otherwise reports 1, and an unknown or zero size gives 0. For 3000 of
	 * 12000 bytes the result is 0.25.
	 */
	public double getRelativeProgress() {
		if (isProgressPending) {
			if (resourceSize <= 0) {
				return 0;
			}
			return (double)resourceProgress / (double) resourceSize;
		}
		if (notModified) {
			return 1;
		}
		if (resourceSize <= 0) {
			return 0;
		}
		return (double)resourceProgress / (double) resourceSize;
	}


	/**
	 * Returns the larger of the requested offset and the progress, so the result never falls
	 * behind what load has received.
	 */
	public int getRequestedDataOffset() {
		if (resourceProgress > resourceRequestedDataOffset) {
			return resourceProgress;
		}
		return resourceRequestedDataOffset;
	}


	public String getResourceId() {
		return resourceId;
	}


	public int getUsageCount() {
		return usageCounter;
	}


	public void incPreloadReferenceCount() {
		preloadReferenceCount++;
	}

	/**
	 * True whenever a store was created, whether or not it holds data yet.
	 */
	public boolean isCached() {
		return resourceRecordStore != null;
	}


	/**
	 * With an unknown size of -1 this is already true at progress 0.
	 */
	public boolean isDoneLoading() {
		return resourceProgress >= resourceSize;
	}


	public boolean isImage() {
		return loadedImage != null;
	}


	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}



	public void setFinishTarget(String finishTarget) {
		this.finishTarget = finishTarget;
	}


	public void setFinishTargetSection(String finishTargetSection) {
		this.finishTargetSection = finishTargetSection;
	}

	public void setRequestedDataOffset(int requestedOffset) {
		resourceRequestedDataOffset = requestedOffset;
	}

	
	/**
	 * Marks the object available without updating progress or size; getResourceSize then reports
	 * this array's length.
	 */
	public void setResourceBuffer(byte[] buffer) {
		resourceBuffer = buffer;
		isAvailable = true;
	}

	/**
	 * Macro names checked through Script.isMacro in the id tests above.
	 */
	public static final String RESOURCE_MACRO_THEME = "theme";
	public static final String RESOURCE_MACRO_SECTION = "section";
	public static final String RESOURCE_MACRO_COMPILED_SECTION = "compiledsection";

}
