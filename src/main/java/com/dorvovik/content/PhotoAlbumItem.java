package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents one picture in a photo album
 *
 */
public class PhotoAlbumItem {

  /** the picture ObjectId */
  public String resId;

  /** the thumbnail id */
  public String thumbId;

  /** a user definable picture label */
  public String imgLabel;

  /** array of command id's for each port */
  private String[] commandIds;

  /** array of targets for each port */
  private String[] commandTargets;
  
  /**
   * Create a new PhotoAlbumItem from a serialized object.
   *
   * @param in		the in stream to read from
   */
  public PhotoAlbumItem(DataInputWrapper in) {
    resId = in.readUTF();
    thumbId = in.readUTF();
    imgLabel = in.readUTF();
  }

  /**
   * Add commands.
   *
   * @param in		the in stream to read from
   */
  public void readCommands(DataInputWrapper in) {
    // The command count here is a single byte, unlike the short count used by MenuItem.
    commandIds = new String[in.readByte()];
    commandTargets = new String[commandIds.length];
    for (int i = 0; i < commandIds.length; i++) {
      commandIds[i] = in.readUTF();
      commandTargets[i] = in.readUTF();
    }
    
  }

  /**
   * Returns number of commands
   * @return the number of commands
   */
  public int getCommandCount() {
    // Throws NullPointerException if readCommands has not been called, since the arrays are set
    // only there.
    return commandIds.length;
  }

  /**
   * Return the id for the given command
   * @param i the index of the command to return the id for.
   * @return the command id at index i
   */
  public String getCommandId(int i) {
    // Index must be within 0 to getCommandCount() - 1.
    return commandIds[i];
  }

  /**
   * Return the target for the given command
   * @param i the index of the command to return the target for.
   * @return the target id for command at index i
   */
  public String getCommandTarget(int i) {
    return commandTargets[i];
  }

}
