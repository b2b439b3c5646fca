package com.dorvovik.content;

import com.dorvovik.ReactorController;
import com.dorvovik.io.DataInputWrapper;

/**
 * The <code>MenuItem</code> class represents one choice item in a
 * <code>MultichoiceInput</code> object, or one link item in a
 * <code>Menu</code> object.
 * <p>
 * Available source fields for MenuItem:
 * <ul>
 * <li>label - The label of the menu item
 * <li>text - Text after the menu item
 * <li>icon - An image object id
 * <li>visited - Visited state (visited, not-visited, no-visited-distinction)
 * <li>bulletin-label-* - Optional item labels. Labels are added in the order the
 * (source)fields are found in the BulletinField collection.
 * </ul>
 * 
 * @see Menu
 * @see MultiChoiceInput
 */
public class MenuItem extends ContentObject {

  /** a custom label, from the server */
  public String itemLabel;

  /** item text */
  public String itemText;

  /** source field content */
  public String itemLabel2;

  /** a graphical image to prepend to the item */
  public String itemImage;

  /** custom properties for this item */
  public String itemStyle;

  /** true if this is the currently selected item */
  public boolean isSelected = false;

  /** image to append to item */
  public String itemRightImage; // RFU

  /** used for filtering */
  public boolean isExcluded = false;

  /** array of command id's for each port */
  public String[] commandIds;

  /** array of targets for each port */
  public String[] commandTargets;

  /** if not empty, used by click handler */
  public String defaultCommand;

  /** array of key shortcuts */
  public String[] itemShortcuts; // RFU

  /**
   * Create a new <code>MenuItem</code> from a serialized object.
   *
   * @param in		the in stream to read from
   */
  public MenuItem(DataInputWrapper in) {
    // Fields are read in a fixed order that must match the serialized layout: label, image, text,
    // style, default command, commands, then properties.
    super(in);
    itemLabel = in.readUTF();
    itemImage = in.readUTF();
    itemText = in.readUTF();
    itemStyle = in.readUTF();
    defaultCommand = in.readUTF();
    readCommands(in);

    // Properties are read with the tolerant reader, so a stream that ends before the property
    // block still yields a usable item.
    readPropertiesSafe(in);
  }

  /** Creates a new MenuItem */
  public MenuItem() {
    // Delegates with an empty id, so every string field starts as "" and both command arrays start
    // empty, never null.
    this("");
  }

  /**
   * Add commands.
   *
   * @param in		the in stream to read from
   */
  public void readCommands(DataInputWrapper in) {
    // The command count is a short read from the stream; ids and targets come in pairs, so both
    // arrays always share one length.
    commandIds = ReactorController.createStringArray(in.readShort());
    commandTargets = ReactorController.createStringArray(commandIds.length);
    for (int i = 0; i < commandIds.length; i++) {
      commandIds[i] = in.readUTF();
      commandTargets[i] = in.readUTF();
    }
  }

  /**
   * Create a new <code>MenuItem</code> from an id.
   *
   * @param id	the script id
   */
  public MenuItem(int id) {
    // The int is narrowed to short first, so ids outside the short range wrap; for example 40000
    // becomes -25536.
    this((short) id);
  }

  /**
   * Create a new <code>MenuItem</code> from an id.
   *
   * @param id	the script id
   */
  public MenuItem(short id) {
    this(String.valueOf(id));
  }

  /**
   * Create a new <code>MenuItem</code> from an id.
   *
   * @param id	the script id
   */
  public MenuItem(String id) {
    // All string fields are set to "" and the command arrays to the shared empty array, so callers
    // can read them without null checks.
    super(String.valueOf(id));
    commandIds = ReactorController.EMPTY_STRING_ARRAY;
    commandTargets = ReactorController.EMPTY_STRING_ARRAY;
    defaultCommand = "";
    itemLabel = "";
    itemImage = "";
    itemText = "";
    itemStyle = "";
  }

  /**
   * creates a <code>MenuItem</code> that is a copy of <code>item</code>.
   *
   * @see ContentObject#ContentObject(ContentObject)
   * @param item	MenuItem to make copy of.
   */
  public MenuItem(MenuItem item) {
    super(item);
    // Command arrays are copied into new arrays, so changing slots in the copy leaves the source
    // item's arrays untouched; the strings themselves are shared.
    commandIds = ReactorController.createStringArray(item.commandIds.length);
    System.arraycopy(item.commandIds, 0, commandIds, 0, commandIds.length);
    commandTargets = ReactorController.createStringArray(item.commandTargets.length);
    System.arraycopy(item.commandTargets, 0, commandTargets, 0, commandTargets.length);
    defaultCommand = item.defaultCommand;
    itemLabel = item.itemLabel;
    itemImage = item.itemImage;
    itemText = item.itemText;
    itemStyle = item.itemStyle;
  }

  /**
   * Returns a numeric ID.
   *
   * @return the numeric ID
   */
  public int getNumericId() {
    // Throws NumberFormatException when the object id is not a decimal integer, such as the empty
    // id from the no-argument constructor.
    return Integer.parseInt(getObjectId());
  }

  /**
   * Default set for setting field value. Methods sets "text" and
   * "icon" prop value if set. Subclasses should override and call this
   * method in order to get default behaviour.
   * @param fieldLabel the field.
   * @param value set value
   */
  public void setField(String fieldLabel, String value) {
    // The base class handles the field first; only "icon" and "text" are also mirrored into
    // itemImage and itemText.
    super.setField(fieldLabel, value);
    if (fieldLabel.equals("icon")) {
      itemImage = value;
    }
    if (fieldLabel.equals("text")) {
      itemText = value;
    }
  }

  public boolean isSelectable() {
    // Items are selectable unless the "is-selectable" property says otherwise.
    return getBooleanProperty("is-selectable", true);
  }

  public void setSelectable(boolean selectable) {
    setProperty("is-selectable", selectable);
  }


  public String getLabel() {
    return itemLabel;
  }


  public int getObjectType() {
    return 4;
  }
}
