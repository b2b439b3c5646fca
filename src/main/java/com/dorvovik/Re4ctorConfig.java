/*
 * Holds the settings for a client connection: the application domain, the entrance and gateway
 * URLs, and the ping, socket and packet limits, each starting from a class default. It also holds
 * display flags and a string property map. Both URLs pass through SocketThread.checkForLocalhost
 * whether they are set in a constructor or a setter. The build date can be parsed from a
 * day.month.year hour:minute:second string by calculateBuildDate and then stored with
 * setBuildDate; until that happens getBuildDate reports 0.
 */
package com.dorvovik;

import com.dorvovik.net.SocketThread;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Re4ctorConfig {

  /**
   * Starting values for the fields below, kept in the same unit as the getters that expose them;
   * no setter checks its argument against these.
   */
  private static final int DEFAULT_PING_DELAY = 30000;
  private static final int DEFAULT_PING_FREQUENCY = 10000;
  private static final int DEFAULT_PING_TIMEOUT = 120000;

  private static final int DEFAULT_SOCKET_CONNECT_TIMEOUT = 20000;
  private static final int DEFAULT_SOCKET_READ_TIMEOUT = 120000;

  private static final int DEFAULT_PACKET_READ_TIMEOUT = 300000;
  /**
   * Default ceiling exposed by getMaxPacketSize; a setter can replace it with any int, including
   * zero or a negative value.
   */
  private static final int DEFAULT_MAX_PACKET_SIZE = 100000000;

  private String appDomain;

  private String entranceURL;
  private String gatewayURL;

  private int pingDelay = DEFAULT_PING_DELAY;
  private int pingFrequency = DEFAULT_PING_FREQUENCY;
  private int pingTimeout = DEFAULT_PING_TIMEOUT;

  private int socketConnectTimeout = DEFAULT_SOCKET_CONNECT_TIMEOUT;
  private int socketReadTimeout = DEFAULT_SOCKET_READ_TIMEOUT;

  private int packetReadTimeout = DEFAULT_PACKET_READ_TIMEOUT;
  private int maxPacketSize = DEFAULT_MAX_PACKET_SIZE;

  private boolean dynamicServer = false;
  /**
   * The public flags are read and written directly by callers; only some of them also have
   * accessor methods.
   */
  public boolean customTitleEnabled = true;
  public boolean statusBarEnabled = true;
  /**
   * Stays null until setBuildDate is called; getBuildDate maps null to 0.
   */
  private Long build_date;
  public boolean useCompactCheckboxes = false;
  public String entrySection = null;
  public boolean entrySectionDownloaded = false;
  public String firstConnectFailMessage = "Could not connect. This application requires network access.";
  public boolean disconnectIfConnectionLost = false;
  public boolean wifiOnlyEnabled = false;
  public boolean cleanResourceCacheOnAppUpdate = false;
  public boolean disableDateInputTimeZoneBugfix = false;
  private boolean compassControlMenuEnabled = false;
  
  /**
   * Free-form string settings; a later addProperty with the same key replaces the earlier value.
   */
  private HashMap<String, String> applicationProperties;

  public Re4ctorConfig(String appDomain, String remoteServer) {
    this(
      appDomain,
      "http://" + remoteServer + "/reactor3-entrance/",
      "socket://" + remoteServer + ":29063");
  }

  public Re4ctorConfig(String appDomain, String entranceURL, String gatewayURL) {
    this.appDomain = appDomain;

    // Every stored URL goes through SocketThread.checkForLocalhost, here and in both setters, so
    // the getters return the checked form rather than the raw argument.
    this.entranceURL = SocketThread.checkForLocalhost(entranceURL);
    this.gatewayURL = SocketThread.checkForLocalhost(gatewayURL);
    
    applicationProperties = new HashMap<String,String>();
  }

  
  public void addProperty(String key, String value) {
    applicationProperties.put(key, value);
  }

  public String getProperty(String key) {
    return applicationProperties.get(key);
  }
  
  /**
   * Falls back to defaultValue both when the key is absent and when it was stored with a null
   * value, since HashMap.get returns null in either case.
   */
  public String getProperty(String key, String defaultValue) {
    String value = applicationProperties.get(key);
    if (value != null) {
      return value;
    }
    return defaultValue;    
  }


  
  public void setEntranceURL(String url) {
    this.entranceURL = SocketThread.checkForLocalhost(url);
  }

  public void setGatewayURL(String url) {
    this.gatewayURL = SocketThread.checkForLocalhost(url);
  }

  /**
   * Callers get 0 rather than null when no build date has been stored.
   */
  public Long getBuildDate() {
    if (build_date == null) {
      return new Long(0L);
    } else {
      return build_date;
    }
  }
  
  /**
   * Parses with the default time zone of SimpleDateFormat and returns epoch milliseconds; a
   * ParseException is logged and yields 0. The result is not stored, so the caller must pass it to
   * setBuildDate.
   */
  public long calculateBuildDate(String datebuilt) {
    // date is eg. 11.11.2012 11:11:11
    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    Date d = null;
    try {
      d = sdf.parse(datebuilt);
      if (d != null) {
        return d.getTime();
      }
    } catch (ParseException e) {
      Console.println("Could not calculate build date, " + datebuilt);
      return 0L;
    }
    return 0L;
  }

  /**
   * No method in this class sets the flag back to false, so once enabled it stays on for the life
   * of the object.
   */
  public void enableCompassControlMenu() {
    compassControlMenuEnabled = true;
  }
    
  public String getDomain() {
    return appDomain;
  }

  public String getEntranceURL() {
    return entranceURL;
  }

  public String getGatewayURL() {
    return gatewayURL;
  }

  public int getMaxPacketSize() {
    return maxPacketSize;
  }

  public int getPacketReadTimeout() {
    return packetReadTimeout;
  }

  public int getPingDelay() {
    return pingDelay;
  }

  public int getPingFrequency() {
    return pingFrequency;
  }

  public int getPingTimeout() {
    return pingTimeout;
  }

  public int getSocketConnectTimeout() {
    return socketConnectTimeout;
  }

  public int getSocketReadTimeout() {
    return socketReadTimeout;
  }

  public boolean isCompassControlMenuEnabled() {
    return compassControlMenuEnabled;
  }

  public boolean isCustomTitleEnabled() {
    return customTitleEnabled;
  }

  public boolean isDynamicServer() {
    return dynamicServer;
  }

  public boolean isStatusBarEnabled() {
    return statusBarEnabled;
  }

  public void setBuildDate(Long build_date) {
    this.build_date = build_date;
  }

  public void setCustomTitleEnabled(boolean customTitleEnabled) {
    this.customTitleEnabled = customTitleEnabled;
  }

  public void setDomain(String appDomain) {
    this.appDomain = appDomain;
  }

  public void setDynamicServer(boolean dynamicServer) {
    this.dynamicServer = dynamicServer;
  }

  public void setMaxPacketSize(int maxPacketSize) {
    this.maxPacketSize = maxPacketSize;
  }

  public void setPacketReadTimeout(int packetReadTimeout) {
    this.packetReadTimeout = packetReadTimeout;
  }

  public void setPingDelay(int pingDelay) {
    this.pingDelay = pingDelay;
  }

  public void setPingFrequency(int pingFrequency) {
    this.pingFrequency = pingFrequency;
  }

  public void setPingTimeout(int pingTimeout) {
    this.pingTimeout = pingTimeout;
  }

  public void setSocketConnectTimeout(int socketConnectTimeout) {
    this.socketConnectTimeout = socketConnectTimeout;
  }

  public void setSocketReadTimeout(int socketReadTimeout) {
    this.socketReadTimeout = socketReadTimeout;
  }

  public void setStatusBarEnabled(boolean statusBarEnabled) {
    this.statusBarEnabled = statusBarEnabled;
  }

}
