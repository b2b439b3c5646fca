package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * The <code>StringItem</code> class represents one string choice
 * item. For example in a <code>MultichoiceInput</code> object, or one link item in a
 * <code>Menu</code> object.
 *
 * @see Menu
 * @see MultiChoiceInput
 */

public class StringItem extends ContentObject {

  /** item text */
  public String itemText;

  /** item text2 */
  public String itemText2;

  /** item text3 */
  public String itemText3;

  /** custom properties for this item */
  public String itemStyle;

  /**
   * Create a new <code>StringItem</code> from an id.
   *
   * @param id		the script id
   */
  public StringItem(String id) {
    // Text and style fields stay null with this constructor.
    super(id);
  }

  /**
   * Create a new <code>StringItem</code> from a serialized object.
   *
   * @param in		the in stream to read from
   */
  public StringItem(DataInputWrapper in) {
    super(in);

    // Only itemText and itemStyle come from the stream; itemText2 and itemText3 stay null.
    itemText = in.readUTF();
    itemStyle = in.readUTF();

    super.readPropertiesSafe(in);
  }

  public int getObjectType() {
    return 25;
  }
}
