/*
 * Holds one form field's id, layout bits, label, appearance flags and its parallel command id and
 * target arrays, which are filled either from a stream by readCommands or by copying another item.
 * Commands are looked up by index into both arrays, and getDefaultCommandTarget maps
 * defaultCommand to its target by matching ids.
 */
package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;

public class FormItem {
  
  public static final int PLAIN = 0;
  public static final int HYPERLINK = 1;
  public static final int BUTTON = 2;

  /**
   * The vertical values share bits: VCENTER 0x30 is TOP 0x10 plus BOTTOM 0x20, so a VCENTER item
   * also answers true to hasLayout(LAYOUT_TOP) and hasLayout(LAYOUT_BOTTOM).
   */
  public static final int LAYOUT_TOP = 0x10;
  public static final int LAYOUT_VCENTER = 0x30;
  public static final int LAYOUT_BOTTOM = 0x20;
  
  public static final int LAYOUT_EXPAND = 0x800;
  public static final int LAYOUT_SHRINK = 0x400;
  public static final int LAYOUT_VEXPAND = 0x2000;
  public static final int LAYOUT_VSHRINK = 0x1000;
  
  public static final int LAYOUT_NEWLINE_BEFORE = 0x100;
  public static final int LAYOUT_NEWLINE_AFTER = 0x200;
  
  public static final int LAYOUT_DEFAULT = 0x0;
  public static final int LAYOUT_LEFT = 0x1;
  public static final int LAYOUT_RIGHT = 0x2;
  public static final int LAYOUT_CENTER = 0x3;

  public static final int LAYOUT_2 = 0x4000;
  
  /**
   * Defines the objectId of the formItem
   */
  public String objectId;
  
  /**
   * Defines the layout of the formItem
   */
  public int itemLayout = LAYOUT_DEFAULT;
  
  /**
   * Defines the label of the formItem
   */
  public String itemLabel = "";
  
  public String defaultCommand = "";
  
  public int appearanceMode = PLAIN;
  
  public String[] commandIds = ReactorController.EMPTY_STRING_ARRAY;
  public String[] commandTargets = ReactorController.EMPTY_STRING_ARRAY;
  
  /**
   * A boolean telling if this formItem should currently be excluded
   * from rendering the form.
   */
  public boolean isExcluded = false;
  
  public FormItem() {
    
  }

  /**
   * Both new arrays are sized from the source's commandIds length and filled by arraycopy, so this
   * item gets its own arrays; isExcluded is reset to false rather than copied.
   */
  public FormItem(FormItem obj) {
    objectId = obj.objectId;
    itemLayout = obj.itemLayout;
    itemLabel = obj.itemLabel;
    appearanceMode = obj.appearanceMode;
    defaultCommand = obj.defaultCommand;
    int cmds = obj.commandIds.length;
    commandIds = ReactorController.createStringArray(cmds);
    commandTargets = ReactorController.createStringArray(cmds);
    System.arraycopy(obj.commandIds, 0, commandIds, 0, cmds);
    System.arraycopy(obj.commandTargets, 0, commandTargets, 0, cmds);
    isExcluded = false;
  }

  /**
   * The stream holds a short count followed by that many id and target string pairs, read
   * alternately, so index i of both arrays belongs to one command.
   */
  public void readCommands(DataInputWrapper input) {
    commandIds = ReactorController.createStringArray(input.readShort());
    commandTargets = ReactorController.createStringArray(commandIds.length);
    for (int i = 0; i < commandIds.length; i ++) {
      commandIds[i] = input.readUTF();
      commandTargets[i] = input.readUTF();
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
   * Returns the target of the first command whose id equals defaultCommand, or null when none
   * matches, including when there are no commands.
   */
  public String getDefaultCommandTarget() {
    for (int i = 0; i < commandIds.length; i ++) {
      if (commandIds[i].equals(defaultCommand)) {
        return commandTargets[i];
      }
    }
    return null;
  }
  
  /**
   * Get the objectId associated with the formitem
   * 
   * @return
   */
  public String getItemObjectId() {
    return objectId;
  }
  
  /**
   * True if any bit of the mask is set, so LAYOUT_DEFAULT (0) never matches and LAYOUT_CENTER (3)
   * also matches an item with only LAYOUT_LEFT.
   */
  public boolean hasLayout(int layout) {
    return (itemLayout & layout) != 0;    
  }
  
  /**
   * The appearance mode is a bit set: mode 3 makes both isButton and isHyperLink true, mode 0
   * (PLAIN) neither.
   */
  public boolean isButton() {
    return (appearanceMode & BUTTON) != 0;
  }
  
  public boolean isHyperLink() {
    return (appearanceMode & HYPERLINK) != 0;
  }
}
