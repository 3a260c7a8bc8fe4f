/*
 * Stores camera records through CameraDatabase, opened in the constructor and released by close.
 * Reads map each row to a CameraInfo whose constructor depends on the row's typeOfCamera column,
 * while writes pick the insert or update query by camera.type. save tries an update first and
 * inserts when nothing was updated.
 */
package org.dorbezo.ismc.presentation.video;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraRepository implements Marker<CameraInfo> {
	
	/**
	 * Opened in the constructor; close releases it and nulls the field.
	 */
	private CameraDatabase database;
	
	public CameraRepository(Context context) {
		database = new CameraDatabase(context);
		database.open();
	}
	
	/**
	 * Reads the cursor's current row. typeOfCamera 2 builds a camera with a channel and no did, 1
	 * one with did, address and port, and any other value one with only did and credentials. Any
	 * exception gives null.
	 */
	private CameraInfo readCamera(Cursor cursor) {
		try {
			String did = cursor.getString(cursor.getColumnIndex("did"));
			long id = cursor.getLong(cursor.getColumnIndex("id"));
			int panelId = cursor.getInt(cursor.getColumnIndex("panelID"));
			String alias = cursor.getString(cursor.getColumnIndex("name"));
			int quality = cursor.getInt(cursor.getColumnIndex("quality"));
			String user = cursor.getString(cursor.getColumnIndex("user"));
			String pwd = cursor.getString(cursor.getColumnIndex("pwd"));
			String ipOfCamera = cursor.getString(cursor.getColumnIndex("ipOfCamera"));
			int portOfCamera = cursor.getInt(cursor.getColumnIndex("portOfCamera"));
			int channelNumber = cursor.getInt(cursor.getColumnIndex("channel"));
			switch (cursor.getInt(cursor.getColumnIndex("typeOfCamera"))) {
				case 2:
					return new CameraInfo(id, panelId, alias, user, pwd, ipOfCamera, portOfCamera, quality, channelNumber);
				case 1:
					return new CameraInfo(id, panelId, did, alias, user, pwd, ipOfCamera, portOfCamera, quality);
				default:
					return new CameraInfo(id, panelId, did, alias, user, pwd, quality);
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Reads the first row queried for this zone id. Returns null when there are no rows or on any
	 * error, and the cursor is always closed.
	 */
	public CameraInfo getFirstCameraOfZone(int zoneId) {
		Cursor cursor = null;
		try {
			cursor = database.queryCamerasByZone(zoneId);
			if (cursor == null || !cursor.moveToFirst())
				return null;
			
			return readCamera(cursor);
		} catch (Exception e) {}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Any exception gives null, and the cursor is closed on every path.
	 */
	public CameraInfo getCamera(long id) {
		Cursor cursor = null;
		try {
			cursor = database.queryCameraById(id);
			return readCamera(cursor);
		} catch (Exception e) {}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public void close() {
		if ( database != null ) {
			database.close();
			database = null;
		}
	}

	/**
	 * Picks the insert query by camera.type and writes the returned row id into camera.id, which
	 * callers then use as the camera's id.
	 */
	@Override
	public void insert(CameraInfo camera) {
		long id;
		switch (camera.type) {
			case RTSP_CAMERA:
				id = database.insertRtspCamera(camera.panelId, camera.did, camera.name, camera.user, camera.password,
						camera.ipAddress, camera.port, camera.quality);
				break;
			case HIKVISION_DVR:
				id = database.insertHikvisionCamera(camera.panelId, camera.name, camera.user, camera.password,
						camera.ipAddress, camera.port, camera.quality, camera.channel);
				break;
			default:
				id = database.insertCamera(camera.panelId, camera.name, camera.did, camera.user, camera.password, camera.quality);
				break;
		}
		camera.id = id;
	}
	
	/**
	 * Returns an empty list when the panel has no rows, otherwise one entry per row in cursor
	 * order; the cursor is closed in finally.
	 */
	@Override
	public List<CameraInfo> getCamerasOfPanel(int panelId) {
		Cursor cursor = null;
		try {
			cursor = database.queryCamerasByPanel(panelId);
			if (!cursor.moveToFirst())
				return Collections.emptyList();
			
			List<CameraInfo> cameras = new ArrayList<CameraInfo>();
			do {
				cameras.add(readCamera(cursor));
			} while (cursor.moveToNext());
			return cameras;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}


	/**
	 * Removes the camera row with the given id.
	 */
	@Override
	public void delete(long id) {
		database.deleteCamera(id);
	}

	/**
	 * Updates by camera.type and inserts when the update reports nothing done, so a new camera
	 * gets its id from insert.
	 */
	@Override
	public void save(CameraInfo camera) {
		boolean completed;
		switch (camera.type) {
			case RTSP_CAMERA:
				completed = database.updateRtspCamera(camera.id, camera.panelId, camera.did, camera.name, camera.user, camera.password,
						camera.ipAddress, camera.port, camera.quality);
				break;
			case HIKVISION_DVR:
				completed = database.updateHikvisionCamera(camera.id, camera.panelId, camera.name, camera.user, camera.password,
						camera.ipAddress, camera.port, camera.quality, camera.channel);
				break;
			default:
				completed = database.updateVstarCamera(camera.id, camera.name, camera.did, camera.panelId, camera.user, camera.password, camera.quality);
				break;
		}
		// Nothing was updated, so the camera is new
		if (!completed)
			insert(camera);	
	}

	
}
