package com.dorvovik;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerStorage
{
	private static final String TAG = "AnswerStorage";

	// answer file prefixes
	public static final String PREFIX_VIDEO = "video";
	public static final String PREFIX_AUDIO = "audio";
	public static final String PREFIX_IMAGE = "image";
	
	// retained answer info
	private JSONObject retainInfo = null;

	public AnswerStorage()
	{
	}

	/**
	 * Collects answer files from the answers folder and, when it differs, from the file-stream
	 * folder where video and audio files are created.
	 */
	private File[] getAnswersForAllModes()
	{
		List<File> lst = new ArrayList<File>();
		
		// local storage files
		File af = getAnswerFolder();
		File files[] = af.listFiles();
		Collections.addAll(lst, files);

		// video and audio answers are stored in the application root of the application data.
		File videoFolder = getVideoAnswerFolder();
		// Compared by path string so the same folder is not listed twice when both locations
		// resolve to one directory.
		if (!af.toString().equals(videoFolder.toString()))
		{
			files = videoFolder.listFiles();
			Collections.addAll(lst, files);
		}
		return lst.toArray(new File[0]);
	}

	public File getVideoAnswerFolder()
	{
		return Re4ctorApplication.currentApp.getFileStreamPath("");
	}
	
	/**
	 * Get the answer storage folder (create it if necessary).
	 * @return The answer folder.
	 */
	public File getAnswerFolder()
	{
		try
		{
			File folder = Re4ctorApplication.currentApp.getDir("answers", 0);
			if (!folder.exists())
				folder.mkdirs();
			return folder;
		} 
		catch (Exception e)
		{
		}
		return new File("answers");
	}

	/**
	 * Creates a new file for a video answer.
	 * @param reportId The report id to use in the file name.
	 * @return The new file.
	 */
	public File getNewVideoAnswerFile(String reportId)
	{
		// The timestamp makes names unique per report, e.g. report "12" at 1700000000000 gives
		// "video12_1700000000000.3gp".
		String fileName = PREFIX_VIDEO + reportId + "_" + System.currentTimeMillis() + ".3gp";
		
		try
		{
			// Opening the stream creates the empty file so the returned path exists before a
			// recorder writes to it; the stream itself is not kept.
			Re4ctorApplication.currentApp.openFileOutput(fileName, 0);
			return Re4ctorApplication.currentApp.getFileStreamPath(fileName);
		} 
		catch (FileNotFoundException e)
		{
		}
		
		return new File("answers");
	}

	/**
	 * Creates a new file for an audio answer.
	 * @param reportId The report id to use in the file name.
	 * @return The new file.
	 */
	public File getNewAudioAnswerFile(String reportId)
	{
		String fileName = PREFIX_AUDIO + reportId + "_" + System.currentTimeMillis() + ".3gp";
		
		try
		{
			Re4ctorApplication.currentApp.openFileOutput(fileName, 0);
			return Re4ctorApplication.currentApp.getFileStreamPath(fileName);
		} 
		catch (FileNotFoundException e)
		{
		}
		
		return new File("answers");
	}

	/**
	 * Creates a new file for an image answer.
	 * @param reportId The report id to use in the file name.
	 * @return The new file.
	 */
	public File getNewImageAnswerFile(String reportId)
	{
		return new File(getAnswerFolder(), PREFIX_IMAGE + reportId + "_" + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * Returns the file that contains information about which answers are retained.
	 * @return The retain info file.
	 */
	public File getRetainInfoFile()
	{
		return new File(getAnswerFolder(), "retaininfo.json");
	}
	
	/**
	 * Returns the retain info as a JSON object. Instead of throwing an exception, returns an empty object if no such file exists.
	 * @return The retain info.
	 */
	public JSONObject getRetainInfo()
	{
		// The loaded object is cached, so later reads and the counters below all work on the same
		// in-memory object.
		if (this.retainInfo != null)
			return this.retainInfo;
		File retainInfoFile = getRetainInfoFile();
		if (retainInfoFile.exists())
		{
			this.retainInfo = loadRetainInfo();
		}
		// A missing or unreadable file both leave an empty object, so callers never get null.
		if (this.retainInfo == null)
		{
			this.retainInfo = new JSONObject();
		}
		return this.retainInfo;
	}

	/**
	 * Saves the retain info to the retaininfo.json file.
	 */
	public void saveRetainInfo()
	{
		File file = getRetainInfoFile();

		try
		{
		    OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)),"UTF-8");
		    // The whole object is rewritten each time; a failure is only logged and the in-memory
		    // counts stay ahead of the file.
		    out.write(this.retainInfo.toString());
		    out.close();
		}
		catch (Exception e) {
			Console.println("Could not save retain info", e);
		}
	}
	
	/**
	 * Loads the retain info from the retaininfo.json file.
	 */
	public JSONObject loadRetainInfo()
	{
		JSONObject result = null;
		File file = getRetainInfoFile();
		try
		{
		    InputStreamReader in = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), "UTF-8");
	    	int i = 0;
	    	char[] buffer = new char[50000];
	    	StringBuffer buf = new StringBuffer();
	    	while ((i = in.read(buffer)) != -1)
	    	{
	    		buf.append(buffer, 0, i);
	    	}
	    	String jsonAsString = buf.toString();
	    	in.close();
		    result = new JSONObject(jsonAsString);
		}
		catch (Exception e)
		{
			Console.println("Could not load retain info " + file.getAbsolutePath());
		}
		return result;
	}

	/**
	 * Mark that the answer is retained by someone.
	 * @param id The answer id.
	 */
	public void retainAnswer(String id)
	{
		// Retain counts are keyed by the id string; removeNonRetainedAnswers looks them up by
		// absolute file path, so ids must be those paths to protect a file.
		int retained = getRetainInfo().optInt(id, 0);
		retained++;
		try
		{
			getRetainInfo().put(id, retained);
		}
		catch (JSONException e)
		{
		}
		saveRetainInfo();
	}
	
	/**
	 * Mark that the answer is no longer retained.
	 * @param id The answer id.
	 */
	public void releaseAnswer(String id)
	{
		int retained = getRetainInfo().optInt(id, 0);
		retained--;
		// A count at zero or below drops the key, so releasing an unknown id leaves no negative
		// entry behind.
		if (retained <= 0)
			getRetainInfo().remove(id);
		else
		{
			try
			{
				getRetainInfo().put(id, retained);
			}
			catch (JSONException e)
			{
			}
		}
		saveRetainInfo();
	}

	/**
	 * Removes any answer files that has not been retained.
	 */
	public void removeNonRetainedAnswers()
	{
		JSONObject retainInfo = getRetainInfo();
		File files[] = getAnswersForAllModes();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile())
			{
				String filePath = files[i].getAbsolutePath();
				// Only the name after the last slash is tested against the prefixes, so other
				// files in the app folder are left alone.
				String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				if (fileName.startsWith(AnswerStorage.PREFIX_IMAGE) || fileName.startsWith(AnswerStorage.PREFIX_VIDEO) || fileName.startsWith(AnswerStorage.PREFIX_AUDIO))
				{
					// Any answer file whose path has no positive count is deleted.
					if (retainInfo.optInt(filePath, 0) <= 0)
					{
						sb.append(filePath);
						sb.append(' ');
						files[i].delete();
					}
				}
			}
		}
		ClientLogHelper.details(TAG, "removeNonRetainedAnswers: deleted: " + sb.toString());
	}
}
