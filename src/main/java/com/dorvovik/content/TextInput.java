/*
 * Reads a text input in one of two stream layouts, object type 5 (normal) or 7 (simple), and
 * remembers which one through inputType. A single int of constraints packs the input type in its
 * low 16 bits and option flags above them. The query methods decode those bits, while numeric
 * limits and decimal places come from the object's properties.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.net.AnswerPacket;

public class TextInput extends DisplayableObject{
	/**
	 * Low 16 bits of inputConstraints hold the input type; the bits above hold flags such as
	 * PASSWORD.
	 */
	public static final int CONSTRAINT_MASK = 0x0000FFFF;

	/**
	 * Input-type values, compared against inputConstraints after masking, never against the raw
	 * int.
	 */
	public static final int MIDP_TEXTFIELD_ANY 						= 0x00000000;
	public static final int MIDP_TEXTFIELD_EMAILADDR				= 0x00000001;
	public static final int MIDP_TEXTFIELD_NUMERIC					= 0x00000002;
	public static final int MIDP_TEXTFIELD_PHONENUMBER				= 0x00000003;
	public static final int MIDP_TEXTFIELD_URL						= 0x00000004;
	public static final int MIDP_TEXTFIELD_DECIMAL					= 0x00000005;

	/** mask for input-type field. */
	public static final int MIDP_TEXTFIELD_CONSTRAINT_MASK 			= 0x0000FFFF;


	/** flags */
	public static final int MIDP_TEXTFIELD_PASSWORD         		= 0x00010000;
	public static final int MIDP_TEXTFIELD_UNEDITABLE       		= 0x00020000;
	public static final int MIDP_TEXTFIELD_SENSITIVE        		= 0x00040000;
	public static final int MIDP_TEXTFIELD_NON_PREDICTIVE    		= 0x00080000;
	public static final int MIDP_TEXTFIELD_INITIAL_CAPS_WORD 		= 0x00100000;
	public static final int MIDP_TEXTFIELD_INITIAL_CAPS_SENTENCE 	= 0x00200000;

	public static final String TARGET_MACRO_ANSWER = "__answer";
	public static final String TARGET_MACRO_REVERT = "__revert";

	
	/**
	 * In normal mode this starts as a length read as a short, but numeric and decimal fields
	 * overwrite it with the "max" property; in simple mode it is the maximum value.
	 */
	public int inputMaxSize;

	private int inputConstraints;
	private int inputType;
	public int inputMin;

	private String initialInputMode;



	public String initialText;

	public TextInput(String identifier){
		super(identifier);
	}

	/**
	 * Copies the input-specific fields after the superclass copy, so the copy keeps the same mode
	 * and constraints.
	 */
	public TextInput(TextInput forCopy){
		super(forCopy);
		this.inputType = forCopy.inputType;
		this.objectTitle = forCopy.objectTitle;
		this.initialText = forCopy.initialText;
		this.inputMaxSize = forCopy.inputMaxSize;
		this.inputConstraints = forCopy.inputConstraints;
		this.initialInputMode = forCopy.initialInputMode;
		this.inputMin = forCopy.inputMin;
	}

	//reads a text field in normal (5) or simple (7) mode
	public TextInput( DataInputWrapper in, int objectType) {
		super(in);
		// Kept so that getObjectType reports 5 or 7, matching the layout that was read.
		this.inputType = objectType;

		if( objectType == 5) {
			//normal text field
			this.objectTitle = in.readUTF();
			this.initialText = in.readUTF();
			this.inputMaxSize = in.readShort();
			super.readCommands(in);
			this.inputConstraints = in.readInt();
			this.initialInputMode = in.readUTF();

			super.setStyle(in.readUTF());
			defaultCommand = in.readUTF();
			super.readPropertiesSafe(in);
			
			// Compares only the input-type bits, so a numeric field with a flag set, such as
			// PASSWORD, also reads min/max.
			if( getInputType() == TextInput.MIDP_TEXTFIELD_DECIMAL || getInputType() == TextInput.MIDP_TEXTFIELD_NUMERIC){
				// Integer.MIN_VALUE and MAX_VALUE are passed as fallbacks, so a missing limit
				// leaves that side unbounded.
				inputMin = this.getPropertyInt("min", Integer.MIN_VALUE);
				inputMaxSize = this.getPropertyInt("max", Integer.MAX_VALUE);
			}

		}else if( objectType == 7) {
			//simple text input
			super.readCommands(in);
			objectTitle = in.readUTF();
			this.inputMin = in.readInt();
			this.inputMaxSize = in.readInt();
			// The initial value arrives as an int and is stored as its decimal text, e.g. 42
			// becomes "42".
			initialText =String.valueOf( in.readInt());

			// Simple mode has no input-mode field in the stream, so it is set to the empty string.
			this.initialInputMode = "";

			super.setStyle( in.readUTF());
			defaultCommand = in.readUTF();
			super.readPropertiesSafe(in);

			//an empty initial_value property clears the initial text
			String val = getProperty("initial_value");
			if( val != null && val.length() == 0)
				initialText = val;
		}
	}

	public AnswerPacket getTextAnswer(String commandId, String answerText) {
		return new AnswerPacket( commandId, getObjectId(), answerText);
	}
	public AnswerPacket getAnswer(String commandId, int answer) {
		return new AnswerPacket( 11, commandId, getObjectId(), answer);
	}

	/**
	 * The key is "initialvalue" with no underscore; a null value becomes the empty string rather
	 * than null.
	 */
	public void setField(String key, String val){
		super.setField(key, val);
		if( key.equals("initialvalue")){
			if(val == null)
				initialText = "";
			else
				initialText = val;
		}
	}

	@Override
	public int getObjectType() {
		return this.inputType;
	}

	public int getInputType(){
		// Example: constraints 0x00010002 (PASSWORD plus NUMERIC) masked with 0xFFFF give 2, so
		// the field counts as numeric.
		return this.inputConstraints & CONSTRAINT_MASK;
	}
	
	public boolean acceptNumbersOnly(){
		// Simple mode never reads constraints, so it is checked through the object type instead.
		return (this.getObjectType()==7 || this.getInputType()==MIDP_TEXTFIELD_NUMERIC);
	}
	public boolean isPhoneNumber(){
		return getInputType()==MIDP_TEXTFIELD_PHONENUMBER;
	}
	
	public boolean isDecimalField(){
		return getInputType() == TextInput.MIDP_TEXTFIELD_DECIMAL;
	}
	public boolean isNumericField(){
		return getInputType() == TextInput.MIDP_TEXTFIELD_NUMERIC;
	}
	public boolean isEmailField(){
		return getInputType() == TextInput.MIDP_TEXTFIELD_EMAILADDR;
	}
	
	/**
	 * Gives -1 when the property is absent (the "-1" fallback) or not an integer; e.g. "2" gives
	 * 2, "two" gives -1.
	 */
	public int getDecimalPlacesAllowed(){
		String value = this.getPropertyString("decimal-places-allowed", "-1");
		int val;
		try{
			val = Integer.parseInt(value); 
		}catch(NumberFormatException e){
			val = -1;
		}
		return val;
	}

	public boolean isPasswordField(){
		// Tests a single flag bit, so the result does not depend on the input type in the low
		// bits.
		return (inputConstraints & MIDP_TEXTFIELD_PASSWORD) != 0;
	}
}
