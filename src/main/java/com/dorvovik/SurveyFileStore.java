/*
 * Persists answer packets as files under a private app directory, with one subfolder per entry
 * path and one file per timestamp named "<timestamp>.survey". The base folder is resolved lazily
 * and cached in a shared static field, which clearSurveyStore resets after deleting the whole
 * tree. Saving writes the packet's type as an int and then its own data, and loading reads them
 * back in that order, returning null on any failure. Lookups by section and id scan every
 * subfolder for the timestamp's file and decode it to compare.
 */
package com.dorvovik;

import android.content.Context;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SurveyFileStore {
	
	public static final String SURVEY_STORE_DIR_NAME = "surveydata";
	
	/**
	 * Cache for the base folder; null means it has not been resolved yet, or was just cleared.
	 */
	public static File fileStoreFolder;
	
	private static final String TAG = "SurveyFilestore";
	
	static public File getSurveyStoreBaseFolder()
	{
		if ( fileStoreFolder != null )
			return fileStoreFolder;
		else
		{
			// Context.getDir creates the directory if it is missing, so the cached folder exists
			// after this call.
			fileStoreFolder = Re4ctorApplication.currentApp.getDir(SURVEY_STORE_DIR_NAME, Context.MODE_PRIVATE);
			return fileStoreFolder;
		}	
	}
	
	static public File getSurveyStoreFolder(String entryPath)
	{
		// Plain concatenation, so an entryPath such as "a/b" resolves to base/a/b, and mkdirs
		// creates both levels.
		String path = getSurveyStoreBaseFolder().getAbsolutePath() + "/" + entryPath;
		File folder = new File(path);
		if ( !folder.exists() )
			folder.mkdirs();
		return folder;
	}
	
	static public File[] listSurveyObjectFolders()
	{
		return getSurveyStoreBaseFolder().listFiles();
	}
	
	static public String getSurveyFileName(long timestamp)
	{
		// For example, 1700 gives "1700.survey".
		return timestamp + ".survey";
	}
	
	static public String getTimestampFromEntryName(String entryname)
	{
		// Cuts at the first dot, so "1700.survey" gives "1700" and "a.b.survey" gives "a"; a name
		// without a dot gives "".
		int idx = entryname.indexOf('.');
		if ( idx == -1 ) return "";
		return entryname.substring(0,idx);
	}
	
	static public File getSurveyFile(String entryPath, long timestamp)
	{
		File surveyFolder = getSurveyStoreFolder(entryPath);
		return new File(surveyFolder, getSurveyFileName(timestamp));
	}
	
	/**
	 * With noAnswerCheck, the first folder holding the timestamp's file wins without being read;
	 * otherwise each match is decoded and must carry the same section and id. Returns null when no
	 * folder matches.
	 */
	static public File getSurveyFile(String section, String id, long timestamp, boolean noAnswerCheck)
	{
		File[] surveyFolders = listSurveyObjectFolders();
		for (int i=0;i<surveyFolders.length;i++)
		{
			File file = new File(surveyFolders[i], getSurveyFileName(timestamp));
			if ( file.exists() )
			{
				if ( noAnswerCheck )
				{
					return file;
				}
				else
				{
					AnswerPacket pk = loadSurvey(file);
					// unreadable survey files are skipped
					if ( pk != null && pk.answerSection.equals(section) && pk.answerId.equals(id) )
						return file;
				}
			}
		}
		return null;
	}
	
	static public File[] listSurveyFiles(String entryPath)
	{
		return getSurveyStoreFolder(entryPath).listFiles();
	}
	
	/**
	 * Children are deleted before their parent because File.delete only removes empty directories.
	 */
	static public void deleteRecursive(File entry)
	{
		if ( entry.isDirectory() )
		{
			File[] subentries = entry.listFiles();
			for (File subentry : subentries)
				deleteRecursive(subentry);
		}
		entry.delete();
	}
	
	static public void clearSurveyStore()
	{
		Console.println("Clearing survey store");
		ClientLogHelper.details(TAG, "clearSurveyStorage: clearing survey storage");
		deleteRecursive(getSurveyStoreBaseFolder());	
		// Dropping the cache and resolving again recreates an empty base folder for later calls.
		fileStoreFolder = null;
		getSurveyStoreBaseFolder();
	}
	
	static public void deleteSurvey(String entryPath, long timestamp)
	{
		File file = getSurveyFile(entryPath, timestamp);
		if ( file != null )
		{
			String path = file.getAbsolutePath(); // path needs to be stored for logging since file will not exist after deletion
			boolean ok = file.delete();
			if ( ok )
			{
				ClientLogHelper.details(TAG, "deleteSurvey: deleted: " + entryPath + " timestamp: " + timestamp + " file: " + path);
			}
		}
		// getSurveyStoreFolder recreates the folder if it is missing, and the delete only succeeds
		// when the folder is empty, so folders still holding other surveys remain.
		File folder = getSurveyStoreFolder(entryPath);
		String path = folder.getAbsolutePath(); // path needs to be stored for logging since file will not exist after deletion
		boolean ok = folder.delete();
		if ( ok )
		{
			ClientLogHelper.details(TAG, "deleteSurvey: deleted: " + entryPath + " timestamp: " + timestamp + " folder: " + path);
		}
	}
	
	static public void saveSurvey(AnswerPacket packet, long timestamp, String entryPath)
	{
		File surveyFile = getSurveyFile(entryPath, timestamp);
		Console.println("Saving survey " + entryPath + "," + timestamp + " to file " + surveyFile.getAbsolutePath());
		ClientLogHelper.details(TAG, "saveSurvey: saving: " + entryPath + " timestamp: " + timestamp + " answer: " + packet.answerSection + "," + packet.answerId + " to file: " + surveyFile.getAbsolutePath());
		try {
			// The layout is the packet type int followed by the packet's own data, which
			// loadSurvey reads back in the same order.
			DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(surveyFile)));
			os.writeInt(packet.getType());
			packet.writePacketData(os);
			// Closing flushes the buffered stream; without it the file could stay empty or
			// partial.
			os.close();
		} catch (Exception ex) {
			ClientLogHelper.warn(TAG, "saveSurvey: could not save: " + entryPath + " timestamp: " + timestamp + " answer: " + packet.answerSection + "," + packet.answerId + " to file: " + surveyFile.getAbsolutePath());
			Console.println("Could not save survey " + packet.answerSection + "," + packet.answerId + "," + timestamp, ex);
		}
	}
	
	static public AnswerPacket loadSurvey(String entryPath, long timestamp)
	{
		File surveyFile = getSurveyFile(entryPath, timestamp);
		return loadSurvey(surveyFile);
	}
	
	static public AnswerPacket loadSurvey(File surveyFile)
	{
		Console.println("Loading survey from file " + surveyFile.getAbsolutePath());
		ClientLogHelper.details(TAG, "loadSurvey: loading from file: "+ surveyFile.getAbsolutePath());
		try
		{
			DataInputStream is = new DataInputStream(new BufferedInputStream(new FileInputStream(surveyFile)));
			// The type int is consumed first, then the remaining stream is handed to the packet
			// constructor.
			AnswerPacket packet = new AnswerPacket(is.readInt(), new DataInputWrapper(is));
			is.close();
			return packet;
		}
		catch (Exception ex)
		{
			Console.println("Could not load survey file " + surveyFile.getAbsolutePath(), ex);
			ClientLogHelper.warn(TAG, "loadSurvey: could not load from file: "+ surveyFile.getAbsolutePath());
			return null;
		}
	}
}
