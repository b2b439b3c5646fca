/*
 * Keeps named string properties as PropertyPacket records in memory, mirrors them to a private app
 * file, and opens app-private data streams for other files. Every set or remove rewrites the whole
 * file and logs a failure rather than throwing it. The file holds an int record count followed by
 * each name and value written with writeUTF, and loading reads them back in that order to replace
 * the in-memory list. Apart from the load that takes a Context, file access goes through the
 * static Re4ctorApplication.currentApp.
 */
package com.dorvovik;

import android.content.Context;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.net.PropertyPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class StorageManager {
	protected static final String DEFAULT_PROPERTIES_FILENAME = "Re4ctorProperties";
	public static final String DYNAMIC_SERVER_USERNAME_PROPERTY = "dynamic_server_username";
	public static final String DYNAMIC_SERVER_PASSWORD_PROPERTY = "dynamic_server_password";
	/**
	 * Also the lock object for edits and saves; loading swaps in a new list, so later callers lock
	 * the new one.
	 */
	public ArrayList<PropertyPacket> persistentProperties = new ArrayList<PropertyPacket>();
	String propertiesFilename;
	
	public StorageManager(String propertiesFilename) {
		this.propertiesFilename  = propertiesFilename;
	}
	
	public StorageManager() {
		this(DEFAULT_PROPERTIES_FILENAME);
	}
	
	public String getPersistentProperty(String propertyName) {
		PropertyPacket pp = getPersistentPropertyPacket(propertyName);
		
		if(pp == null) return null;
		
		return pp.propertyValue;
	}
	
	/**
	 * A linear scan that returns the first record whose name matches, or null.
	 */
	public PropertyPacket getPersistentPropertyPacket(String propertyName) {
		for(int i=0; i<persistentProperties.size(); i++) {
			PropertyPacket pp = persistentProperties.get(i);
			
			if(pp.propertyName.equals(propertyName))
				return pp;
		}
		
		return null;
	}
	
	/**
	 * Removes the first match and saves at once; if no record has that name, nothing is saved and
	 * null is returned.
	 */
	public PropertyPacket removePersistentProperty(String propertyName)	{
		
		
		synchronized (persistentProperties) {

			for(int i=0; i<persistentProperties.size(); i++) {
				if(persistentProperties.get(i).propertyName.equals(propertyName)) {
					PropertyPacket pp = persistentProperties.remove(i);
					try {
						savePersistentProperties();
					} catch(Exception e) { Console.w("Could not save persistent properties"); }
					
					return pp;
				}
			}
		}
		
		return null;
	}
	
	public void setPersistentProperty(String propertyName, String propertyValue) {
		setPersistentProperty(propertyName, propertyValue, true);
	}

	/**
	 * An existing name has its value replaced in place, and a new name is appended; the file is
	 * saved in both cases.
	 */
	public void setPersistentProperty(String propertyName, String propertyValue, boolean storeToPersistentStorage) {
		synchronized (persistentProperties) 
		{
			for(int i=0; i<persistentProperties.size(); i++) {
				PropertyPacket pp = persistentProperties.get(i);

				if(pp.propertyName.equals(propertyName)) {
					pp.propertyValue = propertyValue;

					try {
						savePersistentProperties();
					} catch(Exception e) { Console.w("Could not save persistent properties"); }

					return;
				}
			}
			
			persistentProperties.add(new PropertyPacket(propertyName, propertyValue));

			try {
				savePersistentProperties();
			} catch(Exception e) { Console.w("Could not save persistent properties"); }
		}
	}
	
	public void loadPersistentProperties() throws IOException {
		// Does nothing until an application instance is set.
		if(Re4ctorApplication.currentApp != null) {    
			loadPersistentProperties(Re4ctorApplication.currentApp);
		}
	}
	
	public void loadPersistentProperties(Context context) throws IOException {
		// Records go into a fresh list that is swapped in only after the whole file is read, so a
		// failed read leaves the old properties in place.
		ArrayList<PropertyPacket> pp = new ArrayList<PropertyPacket>();
		// openFileInput throws FileNotFoundException, an IOException, when no properties file
		// exists yet, and the caller receives it.
		DataInputStream dis = new DataInputStream(context.openFileInput(propertiesFilename));

		int numRecords = dis.readInt();
		for(int i=0; i<numRecords; i++) {
			pp.add(new PropertyPacket(dis.readUTF(), dis.readUTF()));
			Console.println("Loaded property:" + pp.get(i).propertyName);
		}

		dis.close();

		synchronized (persistentProperties) {
			persistentProperties = pp;	
		}
	}
	
	public void savePersistentProperties() throws IOException {
		synchronized (persistentProperties) {
			// Mode 0 is MODE_PRIVATE, which replaces the file's previous contents.
			DataOutputStream ds = new DataOutputStream(Re4ctorApplication.currentApp.openFileOutput(propertiesFilename, 0));

			ds.writeInt(persistentProperties.size());
			for(int i=0; i<persistentProperties.size(); i++) {
				PropertyPacket pp = persistentProperties.get(i);
				Console.println("Saving property:" + pp.propertyName);
				ds.writeUTF(pp.propertyName);
				ds.writeUTF(pp.propertyValue);
			}

			ds.close();
		}
	}
	
	/**
	 * Empties memory and deletes the file, so a later load finds no file.
	 */
	public void clearPersistentProperties() {
		synchronized (persistentProperties) {
			persistentProperties.clear();
			Re4ctorApplication.currentApp.deleteFile(propertiesFilename);
		}
	}
	
	public DataOutputStream openFileOutputStream(String filename) {
		return openFileOutputStream(filename, Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns null after printing the stack trace when the file cannot be opened.
	 */
	public DataOutputStream openFileOutputStream(String filename, int creationMode) {
		try {
			return new DataOutputStream(Re4ctorApplication.currentApp.openFileOutput(filename, creationMode));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public DataInputStream openFileInputStream(String filename) {
		DataInputStream input = null;
		
		try {
			input = new DataInputStream(Re4ctorApplication.currentApp.openFileInput(filename));
		} catch (FileNotFoundException e) {
			Console.println("File not found: " + filename);
		}
		
		return input;
	}
	
	/**
	 * Writes the packet type as an int before the packet's own data, which is the order
	 * loadAnswerPacketFromFile reads back.
	 */
	public void saveAnswerPacketToFile(String filename, AnswerPacket ap) throws IOException {
		DataOutputStream dos = openFileOutputStream(filename);
		
		dos.writeInt(ap.getType());
		ap.writePacketData(dos);
	}
	
	/**
	 * Returns null for a missing file; otherwise it reads the type and hands the rest of the
	 * stream to AnswerPacket through a DataInputWrapper.
	 */
	public AnswerPacket loadAnswerPacketFromFile(String filename) throws IOException {
		DataInputStream dis = openFileInputStream(filename);
		if(dis == null) return null;
		
		int type = dis.readInt();
		
		return new AnswerPacket(type, new DataInputWrapper(dis));
	}
	
	public boolean fileExists(String filename) {
		return Re4ctorApplication.currentApp.getFileStreamPath(filename).exists();
	}
	
	/**
	 * Resolves the name inside the app's private files directory; true means the file was present
	 * when delete was called.
	 */
	public boolean deleteFile(String filename) {
		File f = Re4ctorApplication.currentApp.getFileStreamPath(filename);
		
		if(f.exists()) {
			Console.println("Deleting file: " + filename);
			f.delete(); 
			return true;
		}
		
		return false;
	}
}
