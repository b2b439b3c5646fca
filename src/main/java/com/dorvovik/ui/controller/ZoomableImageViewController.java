package com.dorvovik.ui.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvovik.Console;
import com.dorvovik.content.XmlObject;
import com.dorvovik.content.ZoomableImageItem;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Shows an image that can be dragged and pinch-zoomed between a layout-based minimum scale and a
 * fixed maximum.
 */
public class ZoomableImageViewController extends Re4ctorViewController implements View.OnTouchListener {
    final ImageView iv = new ImageView(getContext()) {
        
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // Layout runs again after every size change, so the minimum scale and position are
            // recomputed here.
            initializeImageLayout();
        }
    };
    private MotionCoordinates motion_coords = null;
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    int mode = NONE;
    boolean isImageInitialized = false;
    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;
    
    float max_zoom_scale; // Maximum multiplier for zooming: imageWidth * max_zoom_scale gives the maximum image width
    float min_zoom_scale; // Minimum multiplier for zooming, used when min_zoom_mode is neither fill nor fit
    int min_zoom_mode; // Minimum zooming setting: 1 = fill layout, 2 = fit layout, otherwise absolute
    float current_min_scale = -1;
    
    /** Touch Modes **/
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    

    
    
    @Override
    public View createContentView() {
        //Create Member Variables
        motion_coords = new MotionCoordinates();
        

        //Create Layout
        Context c = getContext();
        imageLayout = new LinearLayout(c);
        imageLayout.setOrientation(LinearLayout.VERTICAL);
        
        ZoomableImageItem zii = new ZoomableImageItem(contentObject.objectId);
        try {
            zii.parseMapXML((XmlObject)contentObject);
            min_zoom_mode = zii.getMinZoomMode();
            min_zoom_scale = zii.getMinZoomLevel();
            max_zoom_scale = zii.getMaxZoomLevel();
        } catch (XmlPullParserException e1) {
            Console.println("Failed to parse ZoomableImageItem");
            // On parse failure the bare image view is returned with no bitmap and no touch
            // listener.
            return iv;
        } catch (IOException e1) {
            Console.println("IOException while trying to parse ZoomableImageItem");
            return iv;
        }
        
        //Bitmap image
        String imageId = zii.getImageId();
        Bitmap bitmap = getSection().getBitmapImage(imageId);
        iv.setImageBitmap(bitmap);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageMatrix(matrix);
        iv.setOnTouchListener(this);
        
        //Return
        return iv;
    }
    
    /**
     * Call this when you know the sizes of the involved views has changed. 
     * 
     * - updates information about the ImageView, 
     * - calculates the minimum scale and 
     * - positions the image to stay within the frame if necessary
     */
    private void initializeImageLayout() {
        //Detect and retrieve frame and image dimensions
        if (iv.getDrawable() == null) {
            return;
        }
        imageWidth = iv.getDrawable().getIntrinsicWidth();
        imageHeight = iv.getDrawable().getIntrinsicHeight();
        frameWidth = iv.getWidth();
        frameHeight = iv.getHeight();
        
        //Calculate the minimum scale
        float scaleX = frameWidth / imageWidth;
        float scaleY = frameHeight / imageHeight;
        float initial_scale = min_zoom_scale;
        if (min_zoom_mode == 1) {
            // fill the layout
            initial_scale = Math.max(scaleX, scaleY);
        } else if (min_zoom_mode == 2) {
            // fit the layout
            initial_scale = Math.min(scaleX, scaleY);
        }
        
        //Set the initial scale to the image
        if (isImageInitialized == false || getCurrentScale() == current_min_scale) {
            //Adjust the initial scale for the image
            matrix.setScale(initial_scale, initial_scale, 0, 0);
            isImageInitialized = true;
        }
        
        //Always Update the Minimum Scale
        current_min_scale = initial_scale;
        
        //Translate for absolute positions
        relocateImage();
        
        //Transfer matrix to the iv
        iv.setImageMatrix(matrix);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //Edit this ImageView
        ImageView view = (ImageView) v;
        view.setScaleType(ImageView.ScaleType.MATRIX);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:   //First finger at the screen
            // Moves are applied to a copy saved at touch-down, so each event uses total offset
            // from the start rather than adding deltas.
            savedMatrix.set(matrix);
            start.set(event.getX(), event.getY());
            mode = DRAG;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:   //Second finger at the screen
            oldDist = spacing(event);
            // Fingers 5px or less apart are ignored so a near-zero distance does not produce a
            // huge scale ratio.
            if (oldDist > 5f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
            }
            break;
        case MotionEvent.ACTION_UP:             //First finger off the screen
        case MotionEvent.ACTION_POINTER_UP:     //Second finger off the screen
            relocateImage();
            mode = NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {                 //Move the image at the screen
                matrix.set(savedMatrix);
                
                if (view.getLeft() >= -392) {
                    matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
                }
            } else if (mode == ZOOM) {          //Zoom the image by scaling it
                float newDist = spacing(event);
                if (newDist > 5f) {
                    matrix.set(savedMatrix);
                    float scale = (newDist / oldDist);
                    // The scale is clamped to the range: at 2.0 with a minimum of 1.0, a ratio of
                    // 0.3 becomes 0.5.
                    if (getCurrentScale() * scale < current_min_scale) {
                        //The next scale is too small: reset the image to its guaranteed minimum
                        scale = current_min_scale / getCurrentScale();
                    } else if (getCurrentScale() * scale > max_zoom_scale) {
                        scale = max_zoom_scale / getCurrentScale();
                    }
                    matrix.postScale(scale, scale, mid.x, mid.y);
                }
            }
            break;
        }
        
        //Transfer matrix to the iv
        view.setImageMatrix(matrix);
        return true;
    }  
    
    /**
     * Returns the current scale of this image view. 
     */
    private float getCurrentScale() {
        float[] values = new float[9];
        matrix.getValues(values);
        // The matrix is scaled uniformly, so the X scale stands for both axes.
        return values[Matrix.MSCALE_X];
    }
    
    /**
     * Determine the spacing between the first two fingers
     */
    private float spacing(MotionEvent event) {
        if (motion_coords != null) {
            return motion_coords.getSpacing(event);
        }
        else {
            return 1f;
        }
    }
    
    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        if (motion_coords != null) {
            point.set(motion_coords.getMidPoint(event));
        } else {
            point.set(iv.getWidth()/2, iv.getHeight()/2);
        }
    }

    /**
     * Checks whether current image matrix is placed within its limits. 
     * If not, the image matrix is automatically repositioned to stay within its limits. 
     */
    private void relocateImage() {
        //Gather Matrix Values
        float[] f = new float[9];
        matrix.getValues(f);
        
        //Current left and top of the image
        float left = f[Matrix.MTRANS_X];
        float top = f[Matrix.MTRANS_Y];

        //Adjust Image to Actual Scale 
        float realImageWidth = imageWidth * getCurrentScale();
        float realImageHeight = imageHeight * getCurrentScale();
        
        //Keep the left and top edges from moving into the frame
        float srcx;
        float srcy;
        // A positive offset would show a gap at the left or top, so the edge is pinned to 0.
        if (left > 0) {
            srcx = 0;
        } else {
            srcx = left;
        }
        
        if (top > 0) {
            srcy = 0;
        } else {
            srcy = top;
        }
        
        //Align a larger image to the right or bottom edge, center a smaller one
        if (srcx + realImageWidth < frameWidth) {
            srcx = (realImageWidth > frameWidth) ? frameWidth - realImageWidth : frameWidth / 2 - realImageWidth / 2;
        }
        
        if (srcy + realImageHeight < frameHeight) {
            srcy = (realImageHeight > frameHeight) ? frameHeight - realImageHeight : frameHeight / 2 - realImageHeight / 2;
        }
        
        //Translate the Matrix
        matrix.postTranslate(srcx - left, srcy - top);
    }
    
    
    private class MotionCoordinates {
        public float getSpacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float)Math.sqrt(x * x + y * y);
        }
       
        public PointF getMidPoint(MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            PointF result = new PointF(x/2, y/2);
            return result;
        }
    }
    
    private LinearLayout imageLayout;
    
    // dimensions set when laying out the image
    float imageWidth;
    float imageHeight;
    float frameWidth;
    float frameHeight;
}
