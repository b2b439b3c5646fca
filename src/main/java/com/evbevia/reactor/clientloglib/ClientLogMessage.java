/*
 * Plain holder for one stored log row: a string id, severity level, tag, message and millisecond
 * timestamp, with getters and setters and no validation.
 */
package com.evbevia.reactor.clientloglib;

/**
 * Represents a client log message stored in the device.
 *
 */
public class ClientLogMessage {

    // unique id
    private String id;
    private int logLevel;
    private String logTag;
    private String logMessage;
    private long logTimestamp;

    /**
     * The arguments are in the same order as the columns ClientLogDataSource reads, and the id is
     * stored as the table's text primary key.
     */
    public ClientLogMessage(String id, int logLevel, String logTag, String logMessage, long logTimestamp ) {
        super();
        this.id = id;
        this.logLevel = logLevel;
        this.logTag = logTag;
        this.logMessage = logMessage;
        this.logTimestamp = logTimestamp;
    }

    public String getId() {
        return id;
    }

    public int getLogLevel() { return logLevel; }

    public String getLogMessage() {
        return logMessage;
    }

    public String getLogTag() { return logTag; }

    /**
     * The timestamp is in milliseconds since the epoch. deleteExpiredLogs compares it with the
     * current time minus whole days.
     */
    public long getLogTimestamp() {
        return logTimestamp;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public void setLogTimestamp(long logTimestamp) {
        this.logTimestamp = logTimestamp;
    }
}
