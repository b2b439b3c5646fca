package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * The <code>SpinButtonItem</code> class represents one range
 * item in a <code>SpinButton</code> object
 *
 * @see SpinButton
 */
public class SpinButtonItem extends ContentObject {

  /** item text */
  String itemText;

  /** input to store the value in */
  String inputObject;

  /** the lowest value of the range */
  int rangeMin;

  /** the largest value of the range */
  int rangeMax;

  /** the value to increase by */
  int rangeIncrement;

  /** the style descriptor for the object */
  public String itemStyle;

  /**
   * Create a new <code>SpinButtonItem</code> from an id.
   *
   * @param id		the script id
   */
  public SpinButtonItem(String id) {
    super(id);
  }

  /**
   * Create a new <code>SpinButtonItem</code> from a serialized object.
   *
   * @param in		the in stream to read from
   */
  public SpinButtonItem(DataInputWrapper in) {
    super(in);

    itemText = in.readUTF();
    inputObject = in.readUTF();
    // Range bounds and step are read as given; nothing here checks that min is at most max or that
    // the step is positive.
    rangeMin = in.readInt();
    rangeMax = in.readInt();
    rangeIncrement = in.readInt();
    itemStyle = in.readUTF();
  }

  public int getObjectType() {
    return 36;
  }
}
