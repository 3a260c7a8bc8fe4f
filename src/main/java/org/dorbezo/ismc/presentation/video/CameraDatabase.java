/*
 * Stores cameras and their zone links in a local SQLite database, run through an inner
 * SQLiteOpenHelper. A caller builds the object, calls open() to create or upgrade the schema and
 * get a writable handle, then uses the insert, update, query and delete methods, and finally calls
 * close(). Cameras live in cameralist, where typeOfCamera records the kind: 0 for the device-id
 * camera written by insertCamera and updateVstarCamera, 1 for RTSP and 2 for Hikvision. The zones
 * table links camera ids to zone ids, many to many, and the zone queries join it back to
 * cameralist.
 */
package org.dorbezo.ismc.presentation.video;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CameraDatabase{
	
    /**
     * Column names of the zones table; the constant names are used directly as SQL identifiers, so
     * renaming one changes the schema and every query built from it.
     */
    public static enum ZoneColumn { cameraID,zoneID};
    /**
     * Each zones row pairs one camera id with one zone id; nothing makes a pair unique, so
     * inserting the same pair twice stores two rows.
     */
    private static final String createZonesSql = "create table zones (id integer primary key autoincrement, "
            + ZoneColumn.cameraID + " integer not null, "
            + ZoneColumn.zoneID + " integer not null);";

    private final Context context;
 
    /**
     * Both are set by open(); every data method uses db, so open() must be called first or they
     * fail with a NullPointerException.
     */
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
 
    public CameraDatabase(Context ctx)
    {
        this.context = ctx;
    }
 
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
    	
       DatabaseHelper(Context context) 
       {       
          // Uses schema version 2; SQLiteOpenHelper calls onCreate when the file does not exist
          // and onUpgrade when the stored version is lower.
          super(context, "p2p_camera_database", null, 2);
       }
 
       @Override
       public void onCreate(SQLiteDatabase db) 
       {
           Log.i("DatabaseUtil", "Creating student_table: create table cameralist (id integer primary key autoincrement, panelID integer, quality integer not null, name text not null, did text not null, user text not null,pwd text, typeOfCamera integer, ipOfCamera text, portOfCamera integer, channel integer);");
           Log.i("DatabaseUtil", "Creating Video_Picture_Table: create table cameravidpic(id integer primary key autoincrement, did text not null, filepath text not null, createtime text not null, type text not null);");
           Log.i("DatabaseUtil", "Creating alarmlog_table: create table alarmlog(id integer primary key autoincrement, did text not null, content text not null, createtime text not null);");
           Log.i("DatabaseUtil", "Creating Firstpic_table create table firstpic(id integer primary key autoincrement,did text not null, filepath text not null)");

           // A fresh database gets cameralist with typeOfCamera, ipOfCamera, portOfCamera and
           // channel already in place, which onUpgrade otherwise adds to older files.
           db.execSQL("create table cameralist (id integer primary key autoincrement, panelID integer, quality integer not null, name text not null, did text not null, user text not null,pwd text, typeOfCamera integer, ipOfCamera text, portOfCamera integer, channel integer);");
           db.execSQL("create table cameravidpic(id integer primary key autoincrement, did text not null, filepath text not null, createtime text not null, type text not null);");
           db.execSQL("create table alarmlog(id integer primary key autoincrement, did text not null, content text not null, createtime text not null);");
           db.execSQL("create table firstpic(id integer primary key autoincrement,did text not null, filepath text not null)");
           db.execSQL("create table present(id integer primary key autoincrement,did text not null, position text not null, filepath text not null)");
           
           db.execSQL(createZonesSql);

System.out.println(">>>>>>>>>>>>>>>>>>>>>>!!!!!!!!!!!!!!!!");        
       }
       
       @Override
       public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	   
    	   // Detects the older cameralist layout by asking a SELECT * cursor for the typeOfCamera
    	   // column; getColumnIndex returns -1 when that column is missing.
    	   Cursor cursor = db.rawQuery("SELECT * FROM cameralist;", null);
    	   
    	   int typeOfCameraColIndex = cursor.getColumnIndex("typeOfCamera");
    	   if (typeOfCameraColIndex == -1) {
    		   // Existing rows get typeOfCamera 0, so cameras stored before the upgrade read back
    		   // as the type-0 kind.
    		   db.execSQL("ALTER TABLE cameralist ADD COLUMN typeOfCamera INTEGER DEFAULT 0");
    		   db.execSQL("ALTER TABLE cameralist ADD COLUMN ipOfCamera TEXT");
    		   db.execSQL("ALTER TABLE cameralist ADD COLUMN portOfCamera INTEGER DEFAULT 0");
    		   db.execSQL("ALTER TABLE cameralist ADD COLUMN channel INTEGER DEFAULT 0");
    	   }
    	   cursor.close();
       }
     
    }
    
    /**
     * Links a camera to a zone and returns the new row id, or -1 if SQLite reports an error.
     */
    public long insertZone(int zoneId, long cameraId) {

        // Create a new row of values to insert.
        ContentValues contentValues = new ContentValues();
        // Assign values for each row.
        contentValues.put(ZoneColumn.zoneID.name(), zoneId);
        contentValues.put(ZoneColumn.cameraID.name(), cameraId);
        // Insert the row.

        return db.insert("zones", null, contentValues);
    }
    
    /**
     * Adds a type-0 camera identified by its device id and returns the new row id or -1; ip, port
     * and channel are not written.
     */
    public long insertCamera(int panelID, String name, String did,String user,String pwd, int quality)
    {
 
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("panelID", panelID);
        cv.put("did", did);
        cv.put("user", user);
        cv.put("pwd", pwd);
        cv.put("typeOfCamera", 0);
        cv.put("quality", quality);
        
        return db.insert("cameralist", null, cv);
    }
    
    /**
     * Adds a Hikvision entry (type 2); the not-null did column gets the fixed text "DEVICEID",
     * since CameraLauncher reaches this kind by ip, port and channel and never sends did.
     */
    public long insertHikvisionCamera(int panelID, String name, String user, String pwd, String ip, int port, int quality, int channel)
    {
 
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("panelID", panelID);
        cv.put("did", "DEVICEID");
        cv.put("ipOfCamera", ip);
        cv.put("portOfCamera", port);
        cv.put("channel",channel);
        cv.put("typeOfCamera", 2);
        cv.put("user", user);
        cv.put("pwd", pwd);
        cv.put("quality", quality);
        
        return db.insert("cameralist", null, cv);
    }
    
    /**
     * Adds an RTSP camera (type 1); did holds the stream link that CameraLauncher passes on, and
     * channel is not written.
     */
    public long insertRtspCamera(int panelID, String did, String name, String user, String pwd, String ip, int port, int quality)
    {
 
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("panelID", panelID);
        cv.put("did", did);
        cv.put("ipOfCamera", ip);
        cv.put("portOfCamera", port);
        cv.put("user", user);     
        cv.put("typeOfCamera", 1);
        cv.put("pwd", pwd);
        cv.put("quality", quality);
        
        return db.insert("cameralist", null, cv);
    }
    
    /**
     * Returns an unpositioned cursor over all cameras of one panel with all eleven columns; the
     * caller must close it.
     */
    public Cursor queryCamerasByPanel(int panelID)
    {
        return db.query("cameralist", new String[] {"id", "panelID",
        		"quality","name", "did", 
                "user", "pwd", "typeOfCamera",
                "ipOfCamera", "portOfCamera","channel"}, 
				"panelID = ?", new String[] { String.valueOf(panelID) }, null, null, null);
                
    }
    public void close() 
    {
        dbHelper.close();
    }
    /**
     * Deletes the camera's zone links before its row so no zones entry keeps pointing at a removed
     * id; the result reflects only the cameralist delete, so an unknown id returns false.
     */
    public boolean deleteCamera(long cameraId)
    {
    	db.delete("zones", ZoneColumn.cameraID + "= ?", new String[]{String.valueOf(cameraId)});
        return db.delete("cameralist", "id=" + cameraId, null) > 0;
    }
    /**
     * Returns true when at least one row matched cameraId.
     */
    public boolean updateHikvisionCamera(long cameraId, int panelID, String name, String user, String pwd, String ip, int port, int quality, int channel) 
    {
        ContentValues updateValues = new ContentValues();
        updateValues.put("name", name);
        updateValues.put("did", "DEVICEID");
        updateValues.put("panelID", panelID);        
        updateValues.put("user", user);
        updateValues.put("pwd", pwd);
        updateValues.put("quality", quality);
        updateValues.put("ipOfCamera", ip);
        updateValues.put("portOfCamera", port);
        updateValues.put("channel",channel);
        updateValues.put("typeOfCamera", 2);
        
        return db.update("cameralist", updateValues, "id = ?", 
							new String[]{String.valueOf(cameraId)}) > 0;
    }  
    /**
     * Rewrites the RTSP fields and forces typeOfCamera to 1, so a camera of another kind can
     * become an RTSP camera in place; channel keeps its old value.
     */
    public boolean updateRtspCamera(long cameraId, int panelID, String did, String name, String user, String pwd, String ip, int port, int quality) 
    {
        ContentValues updateValues = new ContentValues();
        updateValues.put("name", name);
        updateValues.put("did", did);
        updateValues.put("panelID", panelID);        
        updateValues.put("user", user);
        updateValues.put("pwd", pwd);
        updateValues.put("quality", quality);
        updateValues.put("ipOfCamera", ip);
        updateValues.put("portOfCamera", port);
        updateValues.put("typeOfCamera", 1);
        
        return db.update("cameralist", updateValues, "id = ?", 
							new String[]{String.valueOf(cameraId)}) > 0;
    }  
    /**
     * Updates the type-0 fields; ip, port and channel keep what the row held before. Note that
     * name comes before did here, unlike in updateRtspCamera.
     */
    public boolean updateVstarCamera(long cameraId, String name, String did, int panelID, String user, String pwd,int quality) 
    {
        ContentValues updateValues = new ContentValues();
        updateValues.put("name", name);
        updateValues.put("did", did);
        updateValues.put("panelID", panelID);
        updateValues.put("user", user);
        updateValues.put("pwd", pwd);
        updateValues.put("quality", quality);
        updateValues.put("typeOfCamera", 0);
        
        return db.update("cameralist", updateValues, "id = ?", 
							new String[]{String.valueOf(cameraId)}) > 0;
    }
    
    /**
     * Joins cameralist and zones on the camera id and keeps rows for the given zone; the distinct
     * flag folds repeated links. Example: the pair (camera 5, zone 3) stored twice gives one row
     * for camera 5 when zoneId is 3.
     */
    public Cursor queryCamerasByZone(int zoneId)
    {

        String query = "cameralist.id=zones."+ZoneColumn.cameraID+" and "
        +ZoneColumn.zoneID + " = ?";
        return db.query(true, "cameralist, zones", new String[] {"cameralist.id", 
                "cameralist.panelID", "cameralist.quality","cameralist.name", "cameralist.did",
                "cameralist.user", "cameralist.pwd","cameralist.ipOfCamera",
                "cameralist.portOfCamera","cameralist.channel","cameralist.typeOfCamera"},
                query, new String[] {String.valueOf(zoneId)}, null, null, null, null);
    }
 
    public Cursor queryCameraById(long camId)
    {
        Cursor cursor =  db.query(true, "cameralist", new String[] {"id", 
        		"panelID","quality","name", "did", 
                "user", "pwd","typeOfCamera",
                "ipOfCamera","portOfCamera","channel"},"id = ? ", new String[] { String.valueOf(camId) }, null, null, null, null);
        // moveToFirst puts the cursor on the matching row so callers can read columns at once;
        // with no match it returns false and the cursor count is 0.
        if (cursor != null) {
        	cursor.moveToFirst();
        }
        return cursor;
    } 
    
    /**
     * getWritableDatabase runs onCreate or onUpgrade on first use; returning this allows new
     * CameraDatabase(ctx).open() in one expression.
     */
    public CameraDatabase open() 
    {
        dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;     
    }
    
    /**
     * Returns the distinct zone ids linked to the camera, with no ORDER BY, so their order is not
     * fixed; the caller closes the cursor.
     */
    public Cursor queryZonesByCamera(long cameraId)
    {
        return db.query(true, 
        		"zones", new String[] {ZoneColumn.zoneID.name()}, ZoneColumn.cameraID + " = ?",
                        new String[] {String.valueOf(cameraId)}, null, null, null, null);
    }
    /**
     * Drops all zone links of the camera but, unlike deleteCamera, leaves its cameralist row.
     */
    public void deleteZonesByCamera( long cameraId) {
    	
        db.delete("zones", ZoneColumn.cameraID + " = ?", new String[] {String.valueOf(cameraId)});
    }
 
}
