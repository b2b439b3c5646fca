package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents a Poll Graph input element
 *
 */
public class PollGraph extends DisplayableObject {

  public String[] barLegends;
  public int[] barValues;
  public String[] barValueLabels;
  public String additionalInfo;
  public int valueScale;
  public int barOrientation;

  /**
   * Create a new PollGraph from a serialized object.
   *
   * @param in		the in stream to read from
   */
  public PollGraph(DataInputWrapper in) {
    super(in);

    // The title is written directly to objectTitle rather than through setTitle.
    objectTitle = in.readUTF();
    setStyle(in.readUTF());
    super.readCommands(in);

    // One short count sizes all three parallel arrays; each bar is read as legend, value, value
    // label.
    barLegends = new String[in.readShort()];
    barValues = new int[barLegends.length];
    barValueLabels = new String[barLegends.length];

    for (int i = 0; i < barLegends.length; i++) {
      barLegends[i] = in.readUTF();
      barValues[i] = in.readInt();
      barValueLabels[i] = in.readUTF();
    }

    additionalInfo = in.readUTF();
    valueScale = in.readInt();
    // The orientation is stored in a single byte.
    barOrientation = in.readByte();

    defaultCommand = in.readUTF();

    super.readProperties(in);
  }

  public int getObjectType() {
    return 28;
  }
}
