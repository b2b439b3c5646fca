/*
 * Exposes one static method per severity, which forwards a tag and message with that severity's
 * level number to the shared ClientLogStore singleton. Levels run from 0 for fatal to 6 for debug,
 * so a lower number means higher severity. ClientLogDataSource's level filter keeps rows whose
 * level is less than or equal to the given value.
 */
package com.evbevia.reactor.clientloglib;

/**
 * Static entry points for storing client log messages at a given log level.
 */
public class ClientLog {

    /**
     * These numbers are what callers pass as the log level. For example, a level filter of 2 in
     * ClientLogDataSource returns fatal, critical and error rows.
     */
    public static final int LEVEL_FATAL = 0;
    public static final int LEVEL_CRITICAL = 1;
    public static final int LEVEL_ERROR = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_INFO = 4;
    public static final int LEVEL_DETAILS = 5;
    public static final int LEVEL_DEBUG = 6;

    /**
     * The store is fetched once, when the class initializes, so every call goes to the same store
     * instance.
     */
    static private ClientLogStore clientLogStore = ClientLogStore.getInstance();

    public static void fatal(String logTag, String logMessage) {
        clientLogStore.storeClientLogMessage(LEVEL_FATAL, logTag, logMessage);
    }

    public static void critical(String logTag, String logMessage) {
        clientLogStore.storeClientLogMessage(LEVEL_CRITICAL, logTag, logMessage);
    }

    public static void error(String logTag, String logMessage) {
        clientLogStore.storeClientLogMessage(LEVEL_ERROR, logTag, logMessage);
    }

    public static void warn(String logTag, String logMessage) {
        clientLogStore.storeClientLogMessage(LEVEL_WARNING, logTag, logMessage);
    }

    public static void info(String logTag, String logMessage) {
        clientLogStore.storeClientLogMessage(LEVEL_INFO, logTag, logMessage);
    }

    public static void details(String logTag, String logMessage) {
        clientLogStore.storeClientLogMessage(LEVEL_DETAILS, logTag, logMessage);
    }

    public static void debug(String logTag, String logMessage) {
        clientLogStore.storeClientLogMessage(LEVEL_DEBUG, logTag, logMessage);
    }

}
