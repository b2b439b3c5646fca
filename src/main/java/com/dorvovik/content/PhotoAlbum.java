package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents a picture album object in the Re4ctor
 * dialog model. Picture albums are used to hold several images of
 * arbitrary size, that can be downloaded from the Re4ctor server.
 *
 */
public class PhotoAlbum extends ContentObject {

  /** The title of the album. */
  public String albumTitle;

  /** The dimensions of the thumbnail images */
  public int thumbnailWidth, thumbnailHeight;

  /** The list of pictures this album contains */
  public PhotoAlbumItem [] albumItems;
  
  public PhotoAlbum(DataInputWrapper in) {
    super(in);
    // Any read failure is ignored, so fields not yet reached keep their defaults and albumItems
    // may stay null.
    try {
      albumTitle = in.readUTF();
      thumbnailWidth = in.readShort();
      thumbnailHeight = in.readShort();
      short count = in.readShort();
      // All items' basic fields come first in the stream, then all items' commands in a second
      // pass.
      albumItems = new PhotoAlbumItem[count];
      for (int i = 0; i < count; i++) {
        albumItems[i] = new PhotoAlbumItem(in);
      }
      for (int i = 0; i < count; i++) {
        albumItems[i].readCommands(in);
      }
      readPropertiesSafe(in); 
    } catch (Exception e) {
      // read errors are ignored
    }
    
  }

  /**
   * Get the number of pictures in this photo album
   * @return the number of images in this album
   */
  public int getImageCount() {
    return albumItems.length;
  }

  /**
   * Delete an item from this album
   * @param i the index of the item
   */
  public void deleteAlbumItem(int i) {
    if (i < 0 || i >= albumItems.length) {
      return;
    }
    // Builds a shorter array without index i; an out-of-range index leaves the album unchanged.
    PhotoAlbumItem [] tmp = new PhotoAlbumItem[albumItems.length - 1];
    for (int k=0, u=0; k < albumItems.length; k++) {
      if (k == i) {
	continue;
      }
      tmp[u++] = albumItems[k];
    }
    albumItems = tmp;
  }

  public int getObjectType() {
    return 33;
  }
  

}
