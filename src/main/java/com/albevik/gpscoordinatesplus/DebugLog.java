package com.albevik.gpscoordinatesplus;

/**
 * Every call does nothing, so a message costs only its own string building.
 */
public class DebugLog {

    /**
     * Logging hook; messages passed here are discarded.
     *
     * @param tag A String containing the tag of the calling class.
     * @param msg A String containing the message to be logged.
     */
    public static void log(String tag, String msg) {
    }
}
