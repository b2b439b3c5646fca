/*
 * Reads a text box from the stream and lets callers read or replace its body text later.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class TextBox extends DisplayableObject{
	public String textBoxText;
	
	@Override
	public int getObjectType() {
		return 2;
	}
	
	/**
	 * Fields are read in a fixed order: base fields, title, body, commands, style, default
	 * command, then properties.
	 */
	public TextBox( DataInputWrapper in){
		super(in);
		
		objectTitle = in.readUTF();
		textBoxText = in.readUTF();
		
		super.readCommands(in);
		super.setStyle(in.readUTF());
		defaultCommand = in.readUTF();
		super.readPropertiesSafe(in);
	}
	
	public String getText(){
		return textBoxText;
	}
	
	public void setText(String newText){
		textBoxText = newText;
	}

}
