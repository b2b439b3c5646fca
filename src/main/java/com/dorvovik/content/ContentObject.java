/*
 * Base class for content objects: an id plus an ordered list of name/value properties, with the
 * type codes each subclass returns from getObjectType. Subclass stream constructors call the
 * stream constructor, which reads the id first, then read their own fields; some also read the
 * property block through readProperties or readPropertiesSafe. The typed getters all go through
 * getProperty's linear search and return the supplied default when a name is absent or its value
 * does not parse. setProperty replaces a name in place or appends it.
 */
package com.dorvovik.content;

import com.dorvovik.Console;
import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.PropertyPacket;

import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentObject implements Cloneable {
	/**
	 * Type codes returned by getObjectType; they are not in numeric order, so check that a new
	 * value is unused before adding it.
	 */
	public static final int TYPE_NULL = 0;
	public static final int TYPE_MENU = 1;
	public static final int TYPE_TEXT_INPUT = 5;	
	public static final int TYPE_NUMERIC_INPUT = 7;
	public static final int TYPE_PHOTO_ALBUM_VIEWER = 34;
	public static final int TYPE_SPIN_BUTTON_ITEM = 36;
	public static final int TYPE_CHOICE_INPUT = 6;
	public static final int TYPE_QUIZ = 29;
	public static final int TYPE_MULTI_CHOICE_INPUT = 24;
	public static final int TYPE_STRING_ITEM = 25;
	public static final int TYPE_FORM = 9;

	public static final int TYPE_COUNTDOWN = 31;
	public static final int TYPE_FEED = 14;
	public static final int TYPE_TABLE = 30;
	public static final int TYPE_TICKER = 23;

	public static final int TYPE_COMMAND = 3;
	public static final int TYPE_MENU_ITEM = 4;

	public static final int TYPE_TEXTBOX = 2;
	public static final int TYPE_IMAGE = 10;
	public static final int TYPE_IMAGE_ITEM = 26;
	public static final int TYPE_AUDIO = 11;
	public static final int TYPE_VIDEO = 17;
	public static final int TYPE_SECTION_LINK = 8;
	public static final int TYPE_SURVEY_OBJECT = 35;
	public static final int TYPE_COMPASS_SURVEY = 41;

	public static final int TYPE_ALERT = 22;
	public static final int TYPE_PLATFORM_REQUEST = 12;
	public static final int TYPE_COMPOSITE_TARGET = 21;

	public static final int TYPE_STYLE_CLASS = 27;
	public static final int TYPE_FILE_INPUT = 32;
	public static final int TYPE_IMAGE_INPUT = 15;
	public static final int TYPE_AUDIO_INPUT = 19;
	public static final int TYPE_VIDEO_INPUT = 16;
	public static final int TYPE_DATE_INPUT = 20;
	public static final int TYPE_POLL_GRAPH = 28;
	public static final int TYPE_BARCODE_INPUT = 39;
	public static final int TYPE_BARCODE_INPUT_ITEM = 43;
	public static final int TYPE_VIDEO_PLAYER = 18;
	public static final int TYPE_PHOTO_ALBUM = 33;
	public static final int TYPE_EMAIL = 40;
	public static final int TYPE_XML = 38;
	public static final int TYPE_INPUT_GROUP = 37;
	public static final int TYPE_SMS = 13;
	public static final int TYPE_BINARY_XML = 42;

	public String objectId;
	/**
	 * Null means no properties; readProperties sets it to null when the count is zero.
	 */
	protected PropertyPacket propertyPacket[] = null;
	
	public ContentObject(String id) {
		objectId = id;
	}
	@Override
	public String toString() {
		// Each property is appended as name=value followed by a comma, so the last one is also
		// followed by a comma before the closing bracket.
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("[id:" + objectId + ",props:");
		if (propertyPacket != null)
			for (int i = 0; i < propertyPacket.length; i++) {
				sb.append(propertyPacket[i].propertyName).append("=")
						.append(propertyPacket[i].propertyValue).append(",");
			}
		sb.append("]");
		return sb.toString();
	}
	public abstract int getObjectType();
	
	public ContentObject(DataInputWrapper in) {
		objectId = in.readUTF();
	}
	/**
	 * Copies into a new array, but the PropertyPacket elements are shared with obj.
	 */
	public ContentObject(ContentObject obj) {
		objectId = obj.objectId;
		if (obj.propertyPacket != null) {
			propertyPacket = new PropertyPacket[obj.propertyPacket.length];
			System.arraycopy(obj.propertyPacket, 0, propertyPacket, 0, propertyPacket.length);
		}
	}

	/**
	 * Catches any read failure, so a stream without a property block only logs a warning instead
	 * of failing the caller.
	 */
	public void readPropertiesSafe(DataInputWrapper in) {
		try {
			readProperties(in);
		} catch (Exception e) {
			Console.println("Warning: running towards old server, not parsing object " + getObjectType() + " properties");
		}
	}
	public void readProperties(DataInputWrapper dis) {
		// Reads a short count, then that many name and value string pairs.
		short nPackets = dis.readShort();
		if (nPackets == 0) {
			propertyPacket = null;
			return;
		}
		propertyPacket = new PropertyPacket[nPackets];
		for (int i = 0; i < propertyPacket.length; i++) {
			String propName = dis.readUTF();
			String propValue = dis.readUTF();
			propertyPacket[i] = new PropertyPacket(propName, propValue);
		}
	}
	public String getProperty(String name) {
		if (propertyPacket == null)
			return null;
		for (int i = 0; i < propertyPacket.length; i++) {
			if (propertyPacket[i].propertyName.equals(name)) {
				return propertyPacket[i].propertyValue;
			}
		}
		return null;
	}
	public String getPropertyString(String name, String defaultValue) {
		String value = getProperty(name);
		if (value != null)
			return value;
		return defaultValue;
	}
	public boolean getBooleanProperty(String name, boolean defaultValue) {
		String val = getProperty(name);
		if (val == null)
			return defaultValue;
		// Only "1" and "true" give true; any other present value, such as "TRUE" or "yes", gives
		// false rather than the default.
		return val.equals("1") || val.equals("true");
	}

	public int getPropertyInt(String name, int defaultValue) {
		String val = getProperty(name);
		if (val == null)
			return defaultValue;
		// Unparseable text falls back to the default; for example, "12a" returns defaultValue.
		try {
			return Integer.parseInt(val);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	public long getPropertyLong(String name, long defaultValue) {
		String val = getProperty(name);
		if (val == null)
			return defaultValue;
		try {
			return Long.parseLong(val);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	/**
	 * Does nothing here; ChoiceInput overrides it to react to field updates.
	 */
	public void setField(String field, String value) {
	}
	public void setProperty(String name, String value) {
		if (propertyPacket == null) {
			propertyPacket = new PropertyPacket[1];
			propertyPacket[0] = new PropertyPacket(name, value);
			return;
		}
		// Replaces the first entry with this name in place, keeping its position.
		for (int i = 0; i < propertyPacket.length; i++) {
			if (propertyPacket[i].propertyName.equals(name)) {
				propertyPacket[i] = new PropertyPacket(name, value);
				return;
			}
		}
		// Grows the array by one: with two entries, a new name lands at index 2 of a three-slot
		// array.
		PropertyPacket tmp[] = new PropertyPacket[propertyPacket.length+1];
		System.arraycopy(propertyPacket, 0, tmp, 0, propertyPacket.length);
		tmp[propertyPacket.length] = new PropertyPacket(name, value);
		propertyPacket = tmp;
	}
	public void setProperty(String name, boolean b) {
		// Stores "1" or "0", which getBooleanProperty reads back as true or false.
		setProperty(name, b ? "1" : "0");
	}
	public void printProperties() {
		Console.println(objectId + " properties:");
		if (propertyPacket == null || propertyPacket.length == 0)
			Console.println("none");
		else {
			for (int i = 0; i < propertyPacket.length; i++) {
				Console.println(propertyPacket[i].propertyName + " = " + propertyPacket[i].propertyValue);
			}
		}
		
	}
	public String[] getPropertyNames() {
		// Returns the shared empty array when there are no properties.
		if (propertyPacket == null || propertyPacket.length == 0)
			return ReactorController.EMPTY_STRING_ARRAY;
		String[] names = new String[propertyPacket.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = propertyPacket[i].propertyName;
		}
		return names;
	}
	
	public int[] getPropertyIntArray(String name) {
		String values[] = getPropertyArray(name);
		if (values == null)
			return null;
		int array[] = new int[values.length];
		// One bad element makes the whole result null: "1,2,x" returns null, as does "1, 2", since
		// parseInt rejects the space.
		try {
			for (int i = 0; i < array.length; i++) {
				array[i] = Integer.parseInt(values[i]);				
			}
		} catch (Exception e) {
			return null;
		}
		return array;
	}
	
	public void writeObjectToStream(DataOutputStream out) throws IOException {
	}
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String id) {
		this.objectId = id;
	}
	
	public String[] getPropertyArray(String propName) {
		String value = getProperty(propName);
		if (value == null)
			return null;
		// String.split drops trailing empty strings, so "a,b," yields two elements.
		return value.split(",");
	}
	public boolean hasProperty(String string) {
		return getProperty(string) != null;
	}
	
	public ContentObject cloneObject() {
		try {
		// Object.clone makes a shallow copy, so the clone shares the propertyPacket array, and
		// replacing an existing name through setProperty changes both objects.
		return (ContentObject) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
	
	public JSONObject getPropertyJSON(String name, JSONObject fallback) {
		String value = getProperty(name);
		if (value == null)
			return fallback;
		try {
			// Malformed JSON returns the fallback instead of throwing.
			return new JSONObject(value);
		} catch (JSONException e) {
			return fallback;
		}
	}
}
