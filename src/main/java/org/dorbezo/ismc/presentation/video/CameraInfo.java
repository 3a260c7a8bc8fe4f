/*
 * Holds one camera's settings in memory, in fields that mirror the cameralist columns. Each of the
 * three constructors matches one camera kind and sets type to it, so the initial values of id and
 * type are always overwritten.
 */
package org.dorbezo.ismc.presentation.video;

public class CameraInfo
{
	public long id = -1;
	public final int panelId;
    // device id, or the stream link for an RTSP camera
    public final String did;
    public final String name;
    public final String user;
    public final String password;
    public final int quality;
    /**
     * CameraLauncher switches on this to pick which fields to send; fields a kind does not use
     * stay null or 0.
     */
    public CameraType type = CameraType.VSTARCAM;
    // ip address of a Hikvision DVR or RTSP camera
    public String ipAddress; 
    public int port;
    public int channel = 0;

    public CameraInfo(long id, int panelId, String did, String name, String user, String password, int quality) {
    	this.id = id;
        this.panelId = panelId;
        this.did = did;
        this.name = name;
        this.user = user;
        this.password = password;
        this.quality = quality;
        this.type = CameraType.VSTARCAM;
    }
    
    /**
     * Hikvision form: did gets the same fixed "DEVICEID" text that CameraDatabase stores for this
     * kind.
     */
    public CameraInfo(long id, int panelId, String name, String user, String password, String ipaddress, int port, int quality, int channel){
    	this.id = id;
    	this.did = "DEVICEID";
    	this.panelId = panelId;
    	this.name = name;
    	this.user = user;
    	this.password = password;
    	this.quality = quality;
    	this.channel = channel;
    	this.ipAddress = ipaddress;
    	this.port = port;
    	this.type = CameraType.HIKVISION_DVR;    	
    }
    /**
     * RTSP form: channel stays 0; it differs from the first constructor's signature by ip and port
     * placed between password and quality.
     */
    public CameraInfo(long id, int panelId, String did, String name, String user, String password, String ip, int port, int quality) {

    	this.id = id;
        this.did = did;
        this.panelId = panelId;
        this.ipAddress = ip;
        this.port = port;
        this.name = name;
        this.user = user;
        this.password = password;
        this.quality = quality;
        this.type = CameraType.RTSP_CAMERA;
    }
}
