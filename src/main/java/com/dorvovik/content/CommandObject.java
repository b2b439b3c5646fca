/*
 * Holds a command's label, type, priority and icon, built directly or read from a stream in that
 * field order, followed by optional properties.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;
import com.dorvovik.ui.CommandHelper;

public class CommandObject extends ContentObject {
	
	public String commandLabel;
	public int commandType;
	public int commandPriority;
	public String commandIcon;
	
	public CommandObject(String lbl, int cmdType, int cmdPriority, String cmdIcon) {
		this(null, lbl, cmdType, cmdPriority, cmdIcon);
	}
	public CommandObject(String id, String lbl, int cmdType,
			int cmdPriority, String cmdIcon) {
		super(id);
		commandLabel = lbl;
		commandType = cmdType;
		commandPriority = cmdPriority;
		commandIcon = cmdIcon;		
	}
	public CommandObject(DataInputWrapper in) {
		super(in);
		commandLabel = in.readUTF();
		// Type and priority are single signed bytes, so only values from -128 to 127 survive the
		// stream.
		commandType = in.readByte();
		commandPriority = in.readByte();
		commandIcon = in.readUTF();
		// Missing properties only log a warning.
		readPropertiesSafe(in);
	}
	
	public boolean isPositive() {
		return CommandHelper.isCommandTypePositive(commandType);
	}
	public String getLabel() {
		return commandLabel;
	}
	public int getObjectType() {
		return TYPE_COMMAND;
	}

}
