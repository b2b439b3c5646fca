/*
 * Subclass of NinePatchDrawable that passes its arguments straight to the platform constructor and
 * adds no behaviour.
 */
package com.dorvovik;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

public class ReactorNinePatchDrawable extends NinePatchDrawable{
	
	
	public ReactorNinePatchDrawable(Resources resources, Bitmap bitmap, byte[] chunk, Rect padding,String srcName){
		super(resources, bitmap,chunk,padding, srcName);
	}
}
