/*
 * Supplies configuration values through a static lookup that tries system properties first, then
 * the instance's app properties, then a build-time vector of PropertyPacket entries. A set of
 * helpers reads particular keys through that lookup: the entry section, hex colours, the build
 * timestamp and the exit texts. A single static instance backs the middle layer, and constructing
 * a new ReactorMidlet replaces it.
 */
package com.dorvovik;

import com.dorvovik.net.PropertyPacket;

import java.util.Vector;

public class ReactorMidlet {
    public static final String FIRST_START_FLAG_RECORD_NAME = "HasBeenStarted";
    
    public static final String APPVERSION_RECORD_NAME		= "AppVersion";
    public static final String APPID_RECORD_NAME			= "AppId";
    

    public static final String MESSAGE_LIBRARY_LOADING_FAILED = "Library loading failed\nCheck that your device supports MIDP 2.0";

	/**
	 * The constructor reassigns this field, so the most recently constructed instance is the one
	 * getReactorProperty consults.
	 */
	public static ReactorMidlet reactorMidlet = new ReactorMidlet();
	public static boolean midletInitialized = false;

	/**
	 * Every element must be a PropertyPacket, since getBuildAppProperty casts each element it
	 * scans.
	 */
	public static Vector applicationProperties = new Vector<>();

	
	public ReactorMidlet() {

		reactorMidlet = this;

	}

	
	
	// Returns the system property with the given key if set,
	// otherwise the midlet property, otherwise the build time property
	public static String getReactorProperty( String key ) {
		String propValue = null;

		// Try to retrieve a system property
		propValue = System.getProperty(key);
		if( null != propValue ) {
			return propValue;
		}

		// Try to retrieve a midlet ascii property
		propValue = reactorMidlet.getAppProperty(key, null);
		if( null != propValue ) {
			return propValue;
		}

		// Try to retrieve a BUILD time midlet ascii property
		propValue = getBuildAppProperty(key, null);

		if( null != propValue ) {
			return propValue;
		}

		// Failed to retrieve a valid property value
		return null;
	}
	/**
	 * The default is returned only when all three sources yield null.
	 */
	public static String getReactorProperty( String key, String defaultVal ) {
		String retVal = getReactorProperty( key );
		return retVal != null ? retVal : defaultVal;
	}


	/**
	 * Missing, placeholder and empty values all come back as null, so callers such as
	 * hasOfflineSection only need a null test.
	 */
	public static String getEntrySection() {
		String sectionIdStr = getReactorProperty("entry_section");
		
		if (sectionIdStr == null) {
			return null;
		}
		if (sectionIdStr.startsWith("$")) {
			// unresolved placeholder value
			return null;
		}
		if(sectionIdStr.length() <= 0){
			// no entry section
			return null;
		}
		
		
		return sectionIdStr;
	}
	
	public static boolean hasOfflineSection(){
		
		return getEntrySection() != null;
	
	}
	

    /**
     * Null arguments are replaced by the build-time exit_title and exit_msg. A missing or empty
     * exit_msg falls back to MESSAGE_LIBRARY_LOADING_FAILED.
     */
    public void exitMessage(String titleText, String message) {
        if (titleText == null) {
            titleText = getBuildAppProperty("exit_title", "Reactor exiting");
        }
        if (message == null) {
            message = getBuildAppProperty("exit_msg", null);
            if (null == message || 0 == message.length()) {
                message = MESSAGE_LIBRARY_LOADING_FAILED;
            }
        }
        showMessageBox( titleText, message, false, true );
    }

    public void exitMidlet() {
            
    }

    
    /**
     * Linear scan with a case-sensitive equals; when names repeat, the first match in the vector
     * wins.
     */
    public static String getBuildAppProperty(String aKey, String defaultVal) {
    	
			for(int i = 0; i < applicationProperties.size(); i++){
				
				PropertyPacket prop = (PropertyPacket) applicationProperties.elementAt(i);
				if(prop.propertyName.equals(aKey)){
					return prop.propertyValue;
				}
				
			}
			return defaultVal;
    }

    /**
     * Parses bare hex digits, so "FF0000" gives 16711680. Values such as "#FF0000" or "0xFF0000"
     * make parseInt throw and yield the default.
     */
    public static int getColorProperty(String propertyName, int defaultVal) {
        String colorString = null;
        int ret = 0;

        colorString = getBuildAppProperty(propertyName, null);
        
        if(colorString == null) {
            ret = defaultVal;
        } else {
            try {
                ret = Integer.parseInt(colorString, 16);
            } catch(Exception e) {
                ret = defaultVal;
            }
        }

        return ret;
    }

    /**
     * Strips surrounding whitespace and trailing CR/LF, so " blue\r\n" becomes "blue"; a value
     * left empty yields the default.
     */
    public String getAppProperty(String key, String defaultVal) {

        String tempVal = getAppProperty(key);

        if(null == tempVal){
            return defaultVal;
        }

        tempVal = tempVal.trim(); // First, strip any leading and trailing whitespace.
        if (null == tempVal) {
            return defaultVal;
        }

        while(tempVal.endsWith("\r") || tempVal.endsWith("\n")){
            tempVal = tempVal.substring(0, tempVal.length() - 1);
        }

        tempVal = tempVal.trim();

        if(0 == tempVal.length()){
            return defaultVal;
        }

        return tempVal;
    }

    public String getAppProperty(String key){
    	return null;
    }

	public void showSplashScreen() {
	}

	// Reads jarTimestamp from BUILD time midlet ascii property
	public static long getJarTimestamp() {
	    // A missing or non-numeric buildtime makes parseLong throw, which is logged, and -1 is
	    // returned.
	    long timestamp = -1;
	    String timestampString = getBuildAppProperty("buildtime", "");
	    
	    try {
	    	timestamp = Long.parseLong(timestampString);
	    } catch (Exception e) {
	        Console.println("Could not get JAR timestamp", e);
	    }

	    return timestamp;
	}
	
    public void showMessageBox(String aTitleText, String aMessage, boolean showAsInfo, boolean quitOnDismiss){
        
    }

}
