package com.dorvovik.ui.controller;

/**
* A callback for an {@code ImageInputViewController}.
*/
public interface ImageInputCallback
{
/**
 * This is called when the picture has been taken with the controller's camera.
 *
 * @param sender
 *   the {@code ImageInputViewController} which called the
 *   {@code onPictureTaken} method
 */

void onPictureTaken(ImageInputViewController sender);
}
