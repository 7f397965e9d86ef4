package com.albevik.gpscoordinatesplus.database;

/**
 * One location: a GPS fix or a saved point. An entry that is not valid is the blank stand-in for
 * the current location until the first fix arrives.
 */
public class GpsEntry implements java.io.Serializable {
    private long id;
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    private final float bearing;
    private final float speed;
    private final double altitude;
    private final long time;
    private String title;
    private final boolean hasAccuracy;
    private final boolean hasAltitude;
    private final boolean hasBearing;
    private final boolean valid;

    public GpsEntry(double latitude, double longitude, float accuracy, float bearing, float speed,
                    double altitude, long time, String title, boolean hasAccuracy,
                    boolean hasAltitude, boolean hasBearing, boolean valid) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.bearing = bearing;
        this.speed = speed;
        this.altitude = altitude;
        this.time = time;
        this.title = title;
        this.hasAccuracy = hasAccuracy;
        this.hasAltitude = hasAltitude;
        this.hasBearing = hasBearing;
        this.valid = valid;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getBearing() {
        return bearing;
    }

    public float getSpeed() {
        return speed;
    }

    public double getAltitude() {
        return altitude;
    }

    /** Time of the fix in milliseconds since the epoch. */
    public long getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasAccuracy() {
        return hasAccuracy;
    }

    public boolean hasAltitude() {
        return hasAltitude;
    }

    public boolean hasBearing() {
        return hasBearing;
    }

    /** False for the blank current-location entry that waits for a fix. */
    public boolean isValid() {
        return valid;
    }
}
