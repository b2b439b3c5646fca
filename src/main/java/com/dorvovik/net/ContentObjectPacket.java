/*
 * Carries one content object. It either wraps an existing object for sending or reads one from the
 * stream by a short object type code. Known codes map to concrete content classes in a fixed
 * switch. Any other code is looked up in a static registry of classes that need a constructor
 * taking a DataInputWrapper. Writing emits the object's own type code and then lets the object
 * serialize itself.
 */
package com.dorvovik.net;

import com.dorvovik.Console;
import com.dorvovik.bxml.BinaryXmlObject;
import com.dorvovik.content.Alert;
import com.dorvovik.content.AudioInput;
import com.dorvovik.content.BarcodeInput;
import com.dorvovik.content.ChoiceInput;
import com.dorvovik.content.CommandObject;
import com.dorvovik.content.CompositeTarget;
import com.dorvovik.content.ContentObject;
import com.dorvovik.content.Countdown;
import com.dorvovik.content.DateInput;
import com.dorvovik.content.FileInput;
import com.dorvovik.content.Form;
import com.dorvovik.content.GridQuestion;
import com.dorvovik.content.ImageInput;
import com.dorvovik.content.ImageItem;
import com.dorvovik.content.Menu;
import com.dorvovik.content.MenuItem;
import com.dorvovik.content.MultiChoiceInput;
import com.dorvovik.content.PhotoAlbum;
import com.dorvovik.content.PhotoAlbumViewer;
import com.dorvovik.content.PlatformRequest;
import com.dorvovik.content.PollGraph;
import com.dorvovik.content.ResourceObject;
import com.dorvovik.content.SMS;
import com.dorvovik.content.SectionLink;
import com.dorvovik.content.SpinButtonItem;
import com.dorvovik.content.StringItem;
import com.dorvovik.content.StyleClass;
import com.dorvovik.content.SurveyObject;
import com.dorvovik.content.Table;
import com.dorvovik.content.TextBox;
import com.dorvovik.content.TextInput;
import com.dorvovik.content.Ticker;
import com.dorvovik.content.VideoInput;
import com.dorvovik.content.VideoPlayer;
import com.dorvovik.content.XmlObject;
import com.dorvovik.io.DataInputWrapper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

public class ContentObjectPacket extends ReactorPacket {

	/**
	 * Static and shared by all instances; a code must be registered before a packet with that code
	 * is read, and a later registration for the same code replaces the earlier class.
	 */
	private static HashMap<Integer,Class> registeredObjectTypes = new HashMap<Integer,Class>();
	
	/**
	 * Registering a code the switch already handles has no effect on parsing, because the switch
	 * cases are checked before the registry is consulted.
	 */
	public static void registerObjectType(int objectType, Class objectClass){
		registeredObjectTypes.put(objectType,objectClass);
	}
	
	private ContentObject contentObject; 
	
	/**
	 * Used on the sending side; the object's getObjectType supplies the code written later.
	 */
	public ContentObjectPacket(ContentObject contentObject) {
		super(1);
		this.contentObject = contentObject;
	}
	
	public ContentObjectPacket(DataInputWrapper input){
		super(1);
		// Read as a signed short, so wire values above 32767 arrive negative and fall to the
		// default branch.
		int objectType = input.readShort();
		switch( objectType ){
			case 1:
				contentObject = new Menu(input);
				break;
			case 2:
				contentObject = new TextBox(input);
				break;
			case 3:
				contentObject = new CommandObject(input);
				break;
			case 4:
				contentObject = new MenuItem(input);
				break;
			case 5:
				// Codes 5 and 7 both build a TextInput and pass the code along, so one class
				// serves both.
				contentObject = new TextInput(input, objectType);
				break;
			case 6:
				contentObject = new ChoiceInput(input);
				break;
			case 7:
				contentObject = new TextInput(input, objectType);
				break;
			case 8:
				contentObject = new SectionLink(input);
				break;
			case 9:
				contentObject = new Form(input, objectType);
				break;
			case 10:
				// Codes 10, 11 and 17 share ResourceObject in the same way, with the code passed
				// to the constructor.
				contentObject = new ResourceObject(input, objectType);
				break;
			case 11:
				contentObject = new ResourceObject(input, objectType);
				break;
			case 12:
				contentObject = new PlatformRequest(input);
				break;
			case 13:
				contentObject = new SMS(input);
				break;
			case 15:
				contentObject = new ImageInput(input);
				break;
			case 16:
				contentObject = new VideoInput(input);
				break;
			case 17:
				contentObject = new ResourceObject(input, objectType);
				break;
			case 18:
				contentObject = new VideoPlayer(input);
				break;
			case 19:
				contentObject = new AudioInput(input);
				break;
			case 20:
				contentObject = new DateInput(input);
				break;
			case 21:
				contentObject = new CompositeTarget(input);
				break;
			case 22:
				contentObject = new Alert(input);
				break;
			case 23:
				contentObject = new Ticker(input);
				break;
			case 24:
				contentObject = new MultiChoiceInput(input);
				break;
			case 25:
				contentObject = new StringItem(input);
				break;
			case 26:
				contentObject = new ImageItem(input);
				break;
			case 27:
				contentObject = new StyleClass(input);
				break;
			case 28:
				contentObject = new PollGraph(input);
				break;
			case 30:
				contentObject = new Table(input);
				break;
			case 31:
				contentObject = new Countdown(input);
				break;
			case 32:
				contentObject = new FileInput(input);
				break;
			case 33:
				contentObject = new PhotoAlbum(input);
				break;
			case 34:
				contentObject = new PhotoAlbumViewer(input);
				break;
			case 35:
				contentObject = new SurveyObject(input);
				break;
			case 36:
				contentObject = new SpinButtonItem(input);
				break;
			case 38:
				contentObject = new XmlObject(input);
				break;
			case 39:
				contentObject = new BarcodeInput(input);
				break;
			case 42:
				// Code 42 is read as a binary XML object first. If GridQuestion recognises it, it
				// is wrapped in a GridQuestion; otherwise the plain BinaryXmlObject is kept.
				BinaryXmlObject binaryXmlObject = new BinaryXmlObject(input);
				if (GridQuestion.isGridQuestion(binaryXmlObject))
					contentObject = new GridQuestion(binaryXmlObject);
				else
					contentObject = binaryXmlObject;
				break;
			default:
				// Codes that appear in neither the switch nor the registry, such as 14 or 29,
				// leave contentObject null.
				if(registeredObjectTypes.containsKey(objectType) ){
					try {
						Class contentObjectClass = registeredObjectTypes.get(objectType);
						// Looks up a constructor with exactly one DataInputWrapper parameter;
						// getDeclaredConstructor also finds non-public constructors.
						Constructor contentObjectConstructor = contentObjectClass.getDeclaredConstructor(new Class[] {DataInputWrapper.class});
						contentObject = (ContentObject) contentObjectConstructor.newInstance(new Object[] {input});
					} catch (Exception e) {
						// Any reflection failure, including an exception thrown inside the custom
						// constructor, is logged, and the packet keeps a null content object.
						Console.println("Could not create custom object", e);
					}
				} else {
					contentObject = null;
				}
				break;		
		}
	}
	
	/**
	 * Write packet data
	 */
	public void writePacketData(DataOutputStream output) throws IOException{
		// The code comes from the object itself rather than from the code it was parsed with, so a
		// round trip works only if the two agree.
		output.writeShort(contentObject.getObjectType());
		contentObject.writeObjectToStream(output);
	}


	/**
	 * Null when the type was unknown or custom construction failed.
	 */
	public ContentObject getContentObject() {
		return contentObject;
	}
	
}
