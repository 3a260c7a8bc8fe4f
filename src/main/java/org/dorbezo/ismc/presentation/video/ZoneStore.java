/*
 * Wraps a CameraDatabase, opened in the constructor, to read and change the zone ids linked to a
 * camera. close() sets the database to null, so later calls fail, while a second close() does
 * nothing.
 */
package org.dorbezo.ismc.presentation.video;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ZoneStore {

    private CameraDatabase database;

    public ZoneStore(Context context){
        database = new CameraDatabase(context);
        database.open();
    }

    /**
     * Copies each zoneID of the cursor into a new list; with no rows it returns
     * Collections.emptyList(), which cannot be modified. The finally block closes the cursor on
     * both paths.
     */
    public List<Integer> getZoneIds(long cameraId) {
        Cursor cursor = null;
        try {
            cursor = database.queryZonesByCamera(cameraId);
            if (cursor.moveToFirst()) {
                List<Integer> list = new ArrayList<>();
                do {
                    list.add(cursor.getInt(cursor.getColumnIndex(CameraDatabase.ZoneColumn.zoneID.name())));
                } while (cursor.moveToNext());
                return list;
            } else {
                return Collections.emptyList();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    public void close() {
        if (database != null){
            database.close();
            database = null;
        }
    }

    /**
     * Adds one link; calling it twice with the same pair stores two rows.
     */
    public void addZone(int zoneId, long cameraId) {
        database.insertZone(zoneId, cameraId);
    }

    public void deleteZones(long cameraId) {
        database.deleteZonesByCamera(cameraId);
    }
}
