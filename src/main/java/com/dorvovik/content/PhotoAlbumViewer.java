package com.dorvovik.content;

import com.dorvovik.io.DataInputWrapper;

/**
 * This class represents a photo album viewer present in the Re4ctor
 * dialog model
 *
 *
 */
public class PhotoAlbumViewer extends DisplayableObject {

  public static final String VIEWMODE_THUMBNAIL = "thumbnail";
  public static final String VIEWMODE_FULLSCREEN = "fullscreen";
   
  public static final String TARGET_MACRO_SELECT = "__select";  
  public static final String TARGET_MACRO_DELETE_CURRENT_ITEM = "__delcurrentitem";

  /**
   * Negative priorities; thumbnails use a higher value than fullscreen images.
   */
  public static final int THUMBNAIL_IMAGE_CACHE_PRIORITY = -100;
  public static final int FULLSCREEN_IMAGE_CACHE_PRIORITY = -200;

  public String albumTitle;
  public String albumId;
  public String viewerMode;
  public String imageOpenViewer;
  
  /**
   * Create a new photo album viewer from a serialized object.
   *
   * @param in		the in stream to read from
   */
  public PhotoAlbumViewer(DataInputWrapper in) {
    // Stream order: base object, commands, title, album id, view mode, open viewer, style, default
    // command, then optional properties.
    super(in);
    super.readCommands(in);
    albumTitle = in.readUTF();
    albumId = in.readUTF();
    viewerMode = in.readUTF();
    imageOpenViewer = in.readUTF();

    setStyle(in.readUTF());
    defaultCommand = in.readUTF();
    readPropertiesSafe(in);
  }

  /** returns true if the viewer is allowed to cache images internally */
  public boolean mayCacheThumbnails() {
    // Thumbnails are cached by default; fullscreen images are not cached unless the property
    // enables it.
    return getBooleanProperty("cache_thumbnails", true);
  }

  /** returns true if the viewer is allowed to cache images internally */
  public boolean mayCacheFullscreenImages() {
    return getBooleanProperty("cache_fullscreens", false);
  }

  public int getThumbnailCachePriority() {
    return THUMBNAIL_IMAGE_CACHE_PRIORITY;
  }

  public int getFullscreenCachePriority() {
    return FULLSCREEN_IMAGE_CACHE_PRIORITY;
  }

  public int getObjectType() {
    return 34;
  }
}
