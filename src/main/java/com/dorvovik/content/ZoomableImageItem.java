/*
 * Builds an image-viewer object (type 1) from the XML text of an XmlObject. The caller creates it
 * with an id and then calls parseMapXML, which takes the root title and hands each direct "image"
 * child to parseImageXML. That method fills in the image id and zoom limits. Until parsing runs,
 * the getters return the field defaults: null id, zoom mode 0, minimum 1.0 and maximum 5.0.
 */
package com.dorvovik.content;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ZoomableImageItem extends DisplayableObject{
	private String image_id = null;
	private String title = null;
	private int min_zoom_mode = 0;
	private float min_zoom_level = 1.0F;
	private float max_zoom_level = 5.0F;
	
	public int getObjectType(){
		return 1;
	}

	public ZoomableImageItem(String objectId) {
		super( objectId);
	}
	
	/**
	 * Errors from the parser propagate to the caller, and fields set before the error keep their
	 * values.
	 */
	public void parseMapXML(XmlObject xmlObj) throws XmlPullParserException, IOException{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(false);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput( new StringReader( xmlObj.getXmlString()));
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if(eventType == XmlPullParser.START_TAG) {
				if( xpp.getDepth() == 1 ){
					title = xpp.getAttributeValue(null, "title");
				} else if(xpp.getDepth() == 2){
					// Each "image" child overwrites the previous values, so with several images
					// the last one wins.
					if( xpp.getName().equals("image")){
						parseImageXML(xpp);
					}
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Each zoom attribute is handled on its own: a missing attribute keeps the current value,
	 * while an unparseable one resets to the default. For example, minzoomlevel="abc" gives 1.0,
	 * and a missing maxzoomlevel keeps whatever value the field already had.
	 */
	private void parseImageXML(XmlPullParser xpp) {
		// The id is assigned even when absent, so an image without an id attribute sets image_id
		// to null.
		image_id = xpp.getAttributeValue(null, "id");
		try{
			String zoom_mode = xpp.getAttributeValue(null, "minzoommode");
			if( zoom_mode != null){
				min_zoom_mode = Integer.parseInt(zoom_mode);
			}
		}catch(NumberFormatException e){
			min_zoom_mode = 0;		
		}
		try{
			String min_zoom = xpp.getAttributeValue(null, "minzoomlevel");
			if( min_zoom != null){
				min_zoom_level = Float.parseFloat(min_zoom);
			}
		}catch(NumberFormatException e){
			min_zoom_level = 1.0f;		
		}
		try{
			String max_zoom = xpp.getAttributeValue(null, "maxzoomlevel");
			if( max_zoom != null){
				max_zoom_level = Float.parseFloat(max_zoom);
			}
		}catch(NumberFormatException e){
			max_zoom_level = 5.0f;		
		}
	}

	public String getImageId(){
		return image_id;
	}
	public float getMaxZoomLevel(){
		return max_zoom_level;
	}
	public float getMinZoomLevel() {
		return min_zoom_level;
	}
	public int getMinZoomMode() {
		return min_zoom_mode;
	}
}
