/*
 * Keeps GPS fixes in one SQLite table, gps_table, inside Gps.db, and turns rows back into GpsEntry
 * objects. Each write method opens the writable database, runs one statement and closes it again.
 * getAllPoints returns the rows newest first. Any change of schema version drops the table, so
 * every saved point is lost.
 */
package com.albevik.gpscoordinatesplus.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.albevik.gpscoordinatesplus.DebugLog;

import java.util.ArrayList;

public class GpsDatabaseHelper extends SQLiteOpenHelper {
    public GpsDatabaseHelper(Context context) {
        // Schema version 1; opening with a different version runs onUpgrade or onDowngrade, and
        // both wipe the table.
        super(context, "Gps.db", null, 1);
    }

    public int deleteById(long id) {
        SQLiteDatabase wdb = getWritableDatabase();
        // Returns the number of rows removed, 0 when no row has that id.
        int deletedRows = wdb.delete("gps_table", "_id=?", new String[]{String.valueOf(id)});
        wdb.close();
        return deletedRows;
    }

    public int updateTitle(long id, String title) {
        SQLiteDatabase wdb = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        int updatedRows = wdb.update("gps_table", cv, "_id=?", new String[]{String.valueOf(id)});
        wdb.close();
        return updatedRows;
    }

    public long insertPoint(GpsEntry data) {
        ContentValues cv = new ContentValues();
        cv.put("title", data.getTitle());
        // The numeric values go into TEXT columns, so SQLite stores them as text, and getAllPoints
        // parses them back from strings.
        cv.put("timestamp", data.getTime());
        cv.put("acc", data.getAccuracy());
        cv.put("lat", data.getLatitude());
        cv.put("lon", data.getLongitude());
        cv.put("alt", data.getAltitude());
        cv.put("bearing", data.getBearing());
        cv.put("saved", true);
        cv.put("has_alt", data.hasAltitude());
        cv.put("has_bearing", data.hasBearing());
        cv.put("has_acc", data.hasAccuracy());
        SQLiteDatabase wdb = getWritableDatabase();
        // Returns the new row's _id, or -1 if the insert fails.
        long result = wdb.insert("gps_table", "title", cv);
        wdb.close();
        return result;
    }

    // Returns null when the table has no rows.
    public ArrayList<GpsEntry> getAllPoints() {
        SQLiteDatabase rdb = getReadableDatabase();
        Cursor cursor = rdb.query("gps_table", null, null, null, null, null, "timestamp DESC", null);
        ArrayList<GpsEntry> list = null;
        if (cursor.getCount() > 0) {
            list = new ArrayList<>();
        }
        while (cursor.moveToNext()) {
            // Column indexes follow the CREATE TABLE order: 0 _id, 1 title, 2 timestamp, 3 acc, 4
            // lat, 5 lon, 6 alt, 7 bearing, 8 saved, 9 has_alt, 10 has_bearing, 11 has_acc.
            // Reordering the schema breaks these reads.
            long id = cursor.getLong(0);
            double lat = Double.parseDouble(cursor.getString(4));
            double lon = Double.parseDouble(cursor.getString(5));
            String temp = cursor.getString(6);
            // Booleans come back as 1 or 0. The altitude text is parsed only when has_alt is 1;
            // otherwise alt stays 0.0.
            boolean hasAlt = cursor.getInt(9) == 1;
            double alt = 0.0d;
            if (hasAlt) {
                alt = Double.parseDouble(temp);
            }
            temp = cursor.getString(3);
            boolean hasAcc = cursor.getInt(11) == 1;
            float acc = 0.0f;
            if (hasAcc) {
                acc = Float.parseFloat(temp);
            }
            temp = cursor.getString(7);
            boolean hasBearing = cursor.getInt(10) == 1;
            float bearing = 0.0f;
            if (hasBearing) {
                bearing = Float.parseFloat(temp);
            }
            long timestamp = cursor.getLong(2);
            String title = cursor.getString(1);
            if (list != null) {
                GpsEntry entry = new GpsEntry(lat, lon, acc, bearing, 0.0f, alt, timestamp, title, hasAcc, hasAlt, hasBearing, true);
                DebugLog.log(getClass().getSimpleName(), "gpsData.id = " + id);
                entry.setId(id);
                list.add(entry);
            }
        }
        cursor.close();
        rdb.close();
        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase sqlDatabase) {
        sqlDatabase.execSQL("CREATE TABLE gps_table (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT,timestamp BIGINT,acc TEXT,lat TEXT,lon TEXT,alt TEXT,bearing TEXT,saved BOOLEAN,has_alt BOOLEAN,has_bearing BOOLEAN,has_acc BOOLEAN)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlDatabase, int oldVersion, int newVersion) {
        // Drops all stored points before rebuilding the empty table.
        sqlDatabase.execSQL("DROP TABLE IF EXISTS gps_table");
        onCreate(sqlDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override, SQLiteOpenHelper throws on a version decrease; here a downgrade
        // also drops and recreates the table.
        onUpgrade(db, oldVersion, newVersion);
    }
}
