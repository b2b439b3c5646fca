/*
 * Reads a file input object from the stream after the base fields, in this order: commands, select
 * command, style, maximum file size as a long, buffer and packet queue maximum sizes as ints, then
 * the default command. Each read consumes the next value, so this order is the stream layout, and
 * its object type is 32.
 */
package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

public class FileInput extends DisplayableObject {
  public static final String TARGET_MACRO_REFRESH = "__refresh";
  public static final String TARGET_MACRO_SELECT = "__select";
  public static final String TARGET_MACRO_UP = "__up";

  /**
   * The target that is triggered when a file node is selected
   */
  public String selectCommand;
  public long maxFileSize;
  public int bufferMaxSize;
  public int packetQueueMaxSize;
  
  public FileInput(final DataInputWrapper input) {
    super(input);
    
    super.readCommands(input);
    selectCommand = input.readUTF();
    setStyle(input.readUTF());
    maxFileSize = input.readLong();
    bufferMaxSize = input.readInt();
    packetQueueMaxSize = input.readInt();
    defaultCommand = input.readUTF();
  }

  public int getObjectType() {
    return 32;
  }
}
