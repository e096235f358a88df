/*
 * Reads one crane service's addresses, ports, names and info from a JSON object in the constructor
 * and logs the input. It also offers accessors for the prize id, the play video port and the
 * server address.
 */
package com.solnovik.toreba.data;

import java.io.Serializable;

import com.solnovik.toreba.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TBServiceData implements Serializable
{
	private static final long serialVersionUID = 10680L;

	public String serverAddress;
	public int orbPort;
	public int playVideoPort;
	public String viewerAddress;
	public int viewerVideoPort;
	private String viewerVideoCH;
	public int serviceID;
	public String serviceName;
	public String serviceInfo;
	private String getLimit;
	public String hardwareID;
	public String hardwareName;
	public String hardwareInfo;
	public String prizeID;

	/**
	 * A missing or mistyped key throws JSONException, which is only logged, so that field and
	 * every field read after it keep their defaults; without "viewer_address", for example, the
	 * ids, server address and two ports are set while the rest stay null or 0.
	 */
	public TBServiceData(JSONObject json) {
		try {
			// toString(4) pretty-prints with a four-space indent; if that fails, the plain string
			// form is logged instead.
			Logger.logDebug( "service data : " + json.toString(4) );
		}
		catch (JSONException e) {
			Logger.logDebug("service data : " + json);
		}

		try {
			this.serviceID = json.getInt("service_id");
			this.hardwareID = json.getString("hardware_id");
			this.serverAddress = json.getString("server_address");
			this.playVideoPort = json.getInt("play_video_port");
			this.orbPort = json.getInt("orb_port");
			this.viewerAddress = json.getString("viewer_address");
			this.viewerVideoPort = json.getInt("viewer_video_port");
			this.viewerVideoCH = json.getString("viewer_video_ch");
			this.serviceName = json.getString("service_name");
			this.serviceInfo = json.getString("service_info");
			this.hardwareName = json.getString("hardware_name");
			this.hardwareInfo = json.getString("hardware_info");
			this.getLimit = json.getString("get_limit");
			this.prizeID = "";

			// strip a trailing ":port" from the server address
			if( this.serverAddress.indexOf(":") > 0 ){
				// For example "host:8000" becomes "host"; a colon at index 0 fails the > 0 test
				// and is kept.
				this.serverAddress = this.serverAddress.substring(0, this.serverAddress.indexOf(":"));
			}
			Logger.logDebug( "server address : " + this.serverAddress );

		} catch (JSONException e) {
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	/** The prize chosen with the service, as a number; 0 when none was chosen. */
	public int getPrizeID() {
		// prizeID is still null only when the constructor stopped before setting it, so the null
		// check covers a partly parsed object.
		return prizeID == null || prizeID.length() == 0 ? 0 : Integer.parseInt(prizeID);
	}

	/** The crane server's own port (its play video); the crane's ORB listens 100 above it. */
	public int getServerPort() {
		return playVideoPort;
	}

	public String getServerAddress() {
		return serverAddress;
	}
}
