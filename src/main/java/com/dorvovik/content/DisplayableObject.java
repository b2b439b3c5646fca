/*
 * Base for elements that have a title, a style string and a list of commands. The commands are
 * held as two parallel arrays, where commandIds[i] pairs with commandTargets[i]. Every method that
 * changes the list replaces both arrays together, keeping their lengths equal. Lookups by id scan
 * linearly and use the first match, since addCommand allows duplicates. The stream constructor
 * starts with empty arrays, which subclasses fill by calling readCommands.
 */
package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;

public abstract class DisplayableObject extends ContentObject {
    public static final String TARGET_MACRO_CUSTOMLOAD = "customload";
    public static final String TARGET_MACRO_LOAD = "load";
    public static final String TARGET_MACRO_UNLOAD = "unload";
    public static final String TARGET_MACRO_ABORT = "abort";
    public static final String TARGET_MACRO_DISABLE = "__disable";
    public static final String TARGET_MACRO_ENABLE = "__enable";
    public static final String TARGET_MACRO_RMS_SAVE = "__rmssave";
    public static final String TARGET_MACRO_RMS_LOAD = "__rmsload";
    public static final String TARGET_MACRO_ITEM_TARGET = "__itemtarget";
    public static final String TARGET_MACRO_SET_INITIAL = "__setinitial";
    public static final String TARGET_MACRO_CLOSE_CURRENT_ALERT_DIALOG = "closecurrentalertdialog";
    
    public String objectTitle = "";
    public String titlePrefix = "";
    /**
     * Holds "#" plus the object id, followed by any extra style words; it is rebuilt only through
     * setStyle.
     */
    private String objectStyle = null;
    public String defaultCommand = "";

    /**
     * Parallel to commandTargets; the index is the only link between an id and its target.
     */
    public String[] commandIds;
    public String[] commandTargets;

    public DisplayableObject(String id) {
        super(id);
        commandIds = ReactorController.EMPTY_STRING_ARRAY;
        commandTargets = ReactorController.EMPTY_STRING_ARRAY;
    }

    public DisplayableObject(DataInputWrapper dis) {
        super(dis);
        commandIds = ReactorController.EMPTY_STRING_ARRAY;
        commandTargets = ReactorController.EMPTY_STRING_ARRAY;
    }

    /**
     * Gives the copy its own command arrays of the same length, filled with the source's entries.
     */
    public DisplayableObject(DisplayableObject o) {
        super(o);
        objectStyle = o.objectStyle;
        defaultCommand = o.defaultCommand;
        objectTitle = o.objectTitle;
        titlePrefix = o.titlePrefix;

        int l = o.commandIds.length;

        commandIds = ReactorController.createStringArray(l);
        commandTargets = ReactorController.createStringArray(l);
        System.arraycopy(o.commandIds, 0, commandIds, 0, l);
        System.arraycopy(o.commandTargets, 0, commandTargets, 0, l);
    }

    /**
     * Reads a short count followed by that many interleaved id and target strings, replacing any
     * commands held before.
     */
    public void readCommands(DataInputWrapper dis) {
        int lng;

        commandIds = ReactorController.createStringArray(lng = dis.readShort());
        commandTargets = ReactorController.createStringArray(lng);

        for (int i = 0; i < commandIds.length; i++) {
            commandIds[i] = dis.readUTF();
            commandTargets[i] = dis.readUTF();
        }
    }

    public int getCommandCount() {
        return commandIds.length;
    }

    public String getCommandId(int index) {
        return commandIds[index];
    }

    public String getCommandTarget(int index) {
        return commandTargets[index];
    }

    /**
     * Returns null when no command has this id, so getDefaultTarget also returns null for an
     * unregistered default command.
     */
    public String getCommandTarget(String id) {
        for (int i = 0; i < commandIds.length; i++) {
            if (commandIds[i].equals(id)) {
                return commandTargets[i];
            }
        }

        return null;
    }

    /**
     * @param id The command's identifier
     *
     * @return The command's index or -1 if it could not be found
     */
    public int getCommandIndex(String id) {
        for (int i = 0; i < commandIds.length; i++) {
            if (commandIds[i].equals(id)) {
                return i;
            }
        }

        // we didn't find any match
        return -1;
    }

    @Override
    public void setField(String key, String value) {
        super.setField(key, value);

        // Besides the base handling, a "style" key rebuilds objectStyle with the object id prefix.
        if (key.equals("style")) {
            setStyle(value);
        }
    }

    public String getDefaultTarget() {
        return getCommandTarget(defaultCommand);
    }

    /**
     * An id "x1" with style "big" gives "#x1 big"; a null or empty style gives just "#x1".
     */
    public void setStyle(String style) {
        String base = "#" + getObjectId();

        if ((style == null) || (style.length() == 0)) {
            objectStyle = base;
        } else {
            objectStyle = base + " " + style;
        }
    }

    /**
     * Appends into new arrays one longer, so arrays obtained earlier are left as they were.
     */
    public void addCommand(String cmd, String target) {
        String[] _commandIds = new String[commandIds.length + 1];
        String[] _commandTargets = new String[commandTargets.length + 1];

        System.arraycopy(commandIds, 0, _commandIds, 0, commandIds.length);
        System.arraycopy(commandTargets, 0, _commandTargets, 0, commandTargets.length);
        _commandIds[commandIds.length] = cmd;
        _commandTargets[commandTargets.length] = target;

        commandIds = _commandIds;
        commandTargets = _commandTargets;
    }

    /** Adds a command at the specified index.
     *
     * @param cmd The command's identifier
     * @param target The command's target
     * @param index The index of the command; -1 leaves the commands unchanged
     */
    public void addCommand(String cmd, String target, int index) {
        String[] _commandIds = new String[commandIds.length + 1];
        String[] _commandTargets = new String[commandTargets.length + 1];

        // The new arrays are already allocated but are discarded, and the command lists stay
        // unchanged.
        if (index == -1) {
            return;
        }

        System.arraycopy(commandIds, 0, _commandIds, 0, index);
        System.arraycopy(commandTargets, 0, _commandTargets, 0, index);
        _commandIds[index] = cmd;
        _commandTargets[index] = target;
        // Shifts the entries from index onward one place right: ids [a, b] with index 1 and cmd c
        // become [a, c, b]. Index must be within 0..length.
        System.arraycopy(commandIds, index, _commandIds, index + 1, commandIds.length - index);
        System.arraycopy(commandTargets, index, _commandTargets, index + 1, commandTargets.length - index);
        commandIds = _commandIds;
        commandTargets = _commandTargets;
    }

    /**
     * Removes only the first command with this id, at the same index in both arrays; an unknown id
     * changes nothing.
     */
    public void removeCommand(String id) {
        int index = -1;

        for (int i = 0; i < commandIds.length; i++) {
            if (commandIds[i].equals(id)) {
                index = i;

                break;
            }
        }

        if (index == -1) {
            return;
        }

        String[] _commandIds = new String[commandIds.length - 1];

        System.arraycopy(commandIds, 0, _commandIds, 0, index);
        System.arraycopy(commandIds, index + 1, _commandIds, index, commandIds.length - index - 1);
        commandIds = _commandIds;

        String[] _commandTargets = new String[commandTargets.length - 1];

        System.arraycopy(commandTargets, 0, _commandTargets, 0, index);
        System.arraycopy(commandTargets, index + 1, _commandTargets, index, commandTargets.length - index - 1);
        commandTargets = _commandTargets;
    }

    public String getStyle() {
        return objectStyle;
    }
    
	public String getTitle() {
		return objectTitle;
	}    
	
	public void setTitle(String title) {
		objectTitle = title;
	}
}
