/*
 * Persists answer forms as binary files inside a private app directory, each named from a client
 * start timestamp plus ".form", and finds, loads and deletes them. A save writes the packet type
 * as an int followed by the packet's own data, and a load reads them back in that order through a
 * data input wrapper. A form saved with a section gets a leading ClientStartTime answer, which
 * getSavedForm later matches to locate the file. The base directory is resolved once and cached
 * statically.
 */
package com.dorvovik;

import android.content.Context;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.ReactorPacket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FormFileStore
{
	public static final String FORM_STORE_DIR_NAME = "formdata";

	/**
	 * The base folder of the form store.
	 */
	public static File fileStoreFolder = null;

	public static File getFormStoreBaseFolder()
	{
		// The folder is cached after the first call; Re4ctorApplication.currentApp must be set
		// before that call, since it is dereferenced.
		if (fileStoreFolder != null)
			return fileStoreFolder;

		return fileStoreFolder = Re4ctorApplication.currentApp.getDir(FORM_STORE_DIR_NAME, Context.MODE_PRIVATE);
	}

	public static File getFormStoreFolder(String folderName)
	{
		// Creates the named subfolder under the base folder if it is missing; mkdirs also creates
		// any intermediate folders.
		File folderFile = new File(getFormStoreBaseFolder().getAbsolutePath() + "/" + folderName);
		if (!folderFile.exists()) folderFile.mkdirs();
		return folderFile;
	}

	public static File getFormStoreFolder()
	{
		// Resolves to the base folder itself, recreating it if it was removed.
		String folderName = getFormStoreBaseFolder().getAbsolutePath();
		File folderFile = new File(folderName);
		if (!folderFile.exists()) folderFile.mkdirs();
		return folderFile;
	}

	public static File[] listFormObjectFolders()
	{
		File storeFolder = getFormStoreBaseFolder();
		return storeFolder.listFiles();
	}

	public static String getFormFileName(long timestamp)
	{
		return timestamp + ".form";
	}

	public static File getFormFile(long timestamp)
	{
		File formStore = getFormStoreFolder();
		return new File(formStore, getFormFileName(timestamp));
	}

	public static File getFormFile(String answerSection, String answerId, long timestamp, boolean anySection)
	{
		// Scans only direct entries of the base folder; their names come from getFormFileName, so
		// a name match means the same timestamp.
		File[] formObjectFolders = listFormObjectFolders();
		for (int i = 0; i < formObjectFolders.length; i++)
		{
			File file = formObjectFolders[i];
			if (file.getName().equals(getFormFileName(timestamp)))
			{
				// With anySection set, the first name match wins without reading the file.
				if (anySection)
					return file;
				// loadForm returns null on a read error; such a file is skipped.
				AnswerPacket packet = loadForm(file);
				if (packet != null && packet.answerSection.equals(answerSection) && packet.answerId.equals(answerId))
					return file;
			}
		}

		return null;
	}
	
	public static File getSavedForm(long clientStartTime)
	{
		File[] formObjectFolders = FormFileStore.listFormObjectFolders();

		// Opens every form in turn until one holds a ClientStartTime answer whose text equals the
		// given time in decimal; for example, 42 matches the string "42".
		if (formObjectFolders != null && formObjectFolders.length != 0)
		{
			for (int i = 0; i < formObjectFolders.length; i++)
			{

				File formFolder = formObjectFolders[i];
				AnswerPacket fileContent = FormFileStore.loadForm(formFolder);
				if (fileContent == null || fileContent.ansPackets == null)
					continue;
				ReactorPacket[] ansP = fileContent.ansPackets;
				for (int ap = 0; ap < ansP.length; ap++)
				{
					ReactorPacket reactorPacket = ansP[ap];
					if (reactorPacket instanceof AnswerPacket)
					{
						AnswerPacket answerPacket = (AnswerPacket) reactorPacket;
						if ("ClientStartTime".equals(answerPacket.answerId))
						{
							if (Long.toString(clientStartTime).equals(answerPacket.inputAnswer))
							{
								return formFolder;
							}
						}
					}
					
				}

			}
		}
		return null;
		
	}

	public static File[] listFormFiles()
	{
		File storeFolder = getFormStoreFolder();
		return storeFolder.listFiles();
	}

	public static void clearFormStore()
	{
		File storeFolder = getFormStoreFolder();
		File[] files = storeFolder.listFiles();
		for (int i = 0; i < files.length; i++)
			files[i].delete();
	}

	public static void deleteForm(long timestamp)
	{
		File formFile = getFormFile(timestamp);
		Console.println("deleting file, timestamp: "+timestamp);
		if (formFile != null)
		{
			formFile.delete();
		}
	}
	public static void deleteForm(File formFile)
	{
		Console.println("deleting file: "+formFile);
		if (formFile != null)
		{
			formFile.delete();
		}
	}
	
	public static void saveForm(AnswerPacket ansP, long clientStartTime)
	{
		saveForm(null, ansP, clientStartTime);
	}

	public static void saveForm(String answerSection, AnswerPacket answerPacket, long clientStartTime)
	{
		AnswerPacket formPacket = answerPacket;
		if (answerSection != null)
		{
			String answerId = answerPacket.answerId;
			// Builds a new packet list with the timestamp answer first, then the original's child
			// packets. When the original has no children, the original itself is added and the id
			// becomes "new_form".
			List<ReactorPacket> finalAnswerPacketVector = new ArrayList<ReactorPacket>();
			AnswerPacket timeStampPacket = new AnswerPacket(answerSection, "ClientStartTime", Long.toString(clientStartTime));
			finalAnswerPacketVector.add(timeStampPacket);

			if (answerPacket.ansPackets == null)
			{
				answerId = "new_form";
				finalAnswerPacketVector.add(answerPacket);
			}
			else
			{
				for (ReactorPacket ansPacket : answerPacket.ansPackets)
				{
					finalAnswerPacketVector.add(ansPacket);
				}
			}
			// The section of the saved packet still comes from the original packet; the
			// answerSection argument only controls whether the wrapping happens.
			formPacket = new AnswerPacket(answerPacket.answerSection, answerId, finalAnswerPacketVector.toArray(new ReactorPacket[0]));
		}

		File formFile = getFormFile(clientStartTime);
		Console.println("Saving form " + clientStartTime + " to file " + formFile.getAbsolutePath());
		try
		{
			DataOutputStream useroutput = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(formFile)));
			// The type is written from the original packet, not the wrapped one; loadForm passes
			// this int back to the AnswerPacket constructor.
			useroutput.writeInt(answerPacket.getType());
			formPacket.writePacketData(useroutput);
			useroutput.close();
		} 
		catch (Exception e) 
		{
			Console.println("Could not save form " + answerPacket.answerSection + "," + answerPacket.answerId + ",", e);
		}
	}


	public static AnswerPacket loadForm(String answerSection, long timestamp)
	{
		return loadForm(getFormFile(timestamp));
	}

	public static AnswerPacket loadForm(File formFile)
	{
		AnswerPacket answerPacket = null;

		Console.println("Loading form from file " + formFile.getAbsolutePath());

		try
		{
			DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(formFile)));

			// Reads the type int first, matching the order in which saveForm writes it.
			answerPacket = new AnswerPacket(input.readInt(), new DataInputWrapper(input));

			input.close();
		} 
		catch (Exception e)
		{
			// Any failure, including a truncated or unreadable file, is logged and yields null
			// rather than throwing.
			Console.println("Could not load form file " + formFile.getAbsolutePath(), e);
		}

		return answerPacket;
	}
}
