/*
 * Holds the command type and display method constants, along with helpers that classify command
 * types and find a view's back command. The back lookup resolves each command id of the view's
 * displayable object through its section and keeps the first command of the BACK type.
 */
package com.dorvovik.ui;

import com.dorvovik.content.CommandObject;
import com.dorvovik.content.ContentObject;
import com.dorvovik.ui.controller.Re4ctorViewController;

/** Helpers for command objects.
 */
public class CommandHelper {
	public final static int DISPLAY_METHOD_HIDDEN = 0;
	public final static int DISPLAY_METHOD_BUTTON = 1;
	public final static int DISPLAY_METHOD_MENU = 2;
	
	/**
	 * Command type codes compared against CommandObject.commandType.
	 */
	public final static int SCREEN=1;
	public final static int BACK=2;
	public final static int CANCEL=3;
	public final static int OK=4;
	public final static int HELP=5;
	public final static int STOP=6;
	public final static int EXIT=7;
	public final static int ITEM=8;
	
	/**
	 * SCREEN, ITEM, OK and HELP count as positive; BACK, CANCEL, STOP, EXIT and any unlisted value
	 * give false.
	 */
	public static boolean isCommandTypePositive(int commandType) {
		return commandType == SCREEN || commandType == ITEM || commandType == OK || commandType == HELP;
	}
	
	/**
	 * Returns the first BACK command found in the view's command id order, or null when none
	 * matches. Ids that resolve to something other than a CommandObject are skipped.
	 */
	public static CommandObject getBackCommandId(Re4ctorViewController viewController) {
		String[] commandIds = viewController.getDisplayableObject().commandIds;
		CommandObject backCommand = null;
		for (int i = 0; i < commandIds.length; i++) {
			ContentObject object = viewController.getSection().getObject(commandIds[i]);
			if (object instanceof CommandObject) {
				CommandObject command = (CommandObject) object;
				if (command.commandType == CommandHelper.BACK && backCommand == null) {
					// Just assume the first back-command is the right one.
					backCommand = command;
				}
			}
		}
		if (backCommand != null) {
			return backCommand;
		}

		return null;
	}
	
}
