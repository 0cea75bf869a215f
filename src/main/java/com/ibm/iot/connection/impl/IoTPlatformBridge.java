/*
 * Wraps one application client connection to the IoT platform for a tenant's user and
 * organization. The constructor stores the connection properties and takes the org id from them.
 * setDevices must be called before connectToIot, which creates and connects the client, attaches
 * the event callback registered for userName + "_" + orgId, and subscribes to device events.
 * isConnectedWithIOT asks the live client, while getConnectedWithIOT returns the flag this class
 * keeps.
 */
package com.ibm.iot.connection.impl;

import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.iotf.client.app.ApplicationClient;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.utils.IotApplicationClient;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IoTPlatformBridge {

	private ApplicationClient iotClient;

	private static final Logger LOG = LogManager
			.getLogger(IoTPlatformBridge.class);
	private String orgId;

	private JSONObject propertiesJSON;

	private String tenantName;

	private String userName;

	/**
	 * Only stored and returned here.
	 */
	private String newFileInterval;

	private JSONArray devices;

	private boolean connectedWithIOT = false;

	public IoTPlatformBridge(JSONObject props, String tenantName,
			String userName, String newFileInterval) {
		this.tenantName = tenantName;
		this.userName = userName;
		this.propertiesJSON = props;
		// The properties must hold "org"; without it, toString throws NullPointerException.
		orgId = props.get("org").toString();
		this.newFileInterval = newFileInterval;

	}

	/**
	 * Calls disconnect on the client directly, so it needs a prior connectToIot or setIotClient.
	 */
	public void disconnectIOT() {

		connectedWithIOT = false;
		iotClient.disconnect();
	}

	public boolean isConnectedWithIOT() {

		if (iotClient != null) {
			return iotClient.isConnected();
		}
		return false;

	}

	public boolean connectToIot() throws Exception {

		iotClient = IotApplicationClient
				.getIotAppClient(IotConnectionUtil.getServerName(),
						propertiesJSON);


		LOG.info("application client property: orgId:" +
				iotClient.getOrgId() + ", appId:" + iotClient.getAppId() + ", AuthKey:" +
				iotClient.getAuthKey() + ", AuthToken:" + "****" + ", deviceId:" +
				iotClient.getDeviceId() + ", AuthMethod:" + iotClient.getAuthMethod() );
		
		LOG.info("in IOTPlatformBridge after creating ApplicationClient ");
		iotClient.connect(false);
		LOG.info("in IOTPlatformBridge after connect client, connect status: " + iotClient.isConnected() );
		// Set before the callback and subscriptions, so it stays true if either of them throws.
		this.connectedWithIOT = true;

		iotClient.setEventCallback(IotConnectionUtil.getRetrieveiotdatathreadmap().get(userName + "_" + orgId));
		    
	    // devices must be non-null here; an empty array connects without subscribing.
	    if ( !this.devices.isEmpty())
	    {
	    
	        for  (Object deviceInfo : devices)
	    	{
	    	   JSONObject deviceInfoJson = (JSONObject) deviceInfo;
	    	   String deviceType = deviceInfoJson.get(IotConnectionObj.DEVICE_TYPE).toString();
	    	   JSONArray deviceIds =(JSONArray) deviceInfoJson.get(IotConnectionObj.DEVICE_ID);
	    	   JSONArray eventTypes = (JSONArray)deviceInfoJson.get(IotConnectionObj.EVENT_TYPE);
	    	   
	    	   // One subscription per device id and event type pair, in JSON format with QoS 0:
	    	   // type "pump" with ids [a, b] and events [temp, status] makes four subscriptions.
	    	   for ( Object deviceId : deviceIds )
	    	   {
	    	      for ( Object eventType : eventTypes )
	    	      {
	    		     iotClient.subscribeToDeviceEvents(deviceType, deviceId.toString(), eventType.toString(),"json", 0);
	    		     LOG.info("subscribed: " + deviceType + "," + deviceId.toString() + "," + eventType.toString() );
	    	       }
	    	    }
	        }
	    }
	    
		
		return true;
	}

	/**
	 * Unlike disconnectIOT, checks for null and clears the client, but leaves connectedWithIOT
	 * unchanged, so getConnectedWithIOT may still report true.
	 */
	public void onDelete() {
		if (iotClient != null) {
			iotClient.disconnect();
			iotClient = null;
		}
	}

	public ApplicationClient getIotClient() {
		return iotClient;
	}

	public void setIotClient(ApplicationClient iotClient) {
		this.iotClient = iotClient;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public JSONObject getPropertiesJSON() {
		return propertiesJSON;
	}

	public void setPropertiesJSON(JSONObject propertiesJSON) {
		this.propertiesJSON = propertiesJSON;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getNewFileInterval() {
		return newFileInterval;
	}

	public void setNewFileInterval(String newFileInterval) {
		this.newFileInterval = newFileInterval;
	}

	/**
	 * @param connectedWithIOT
	 *            the connectedWithIOT to set
	 */
	public void setConnectedWithIOT(boolean connectedWithIOT) {
		this.connectedWithIOT = connectedWithIOT;
	}

	/**
	 * @return the connectedWithIOT
	 */
	public boolean getConnectedWithIOT() {
		return connectedWithIOT;
	}

	public void setDevices(JSONArray devices) {
		this.devices = devices;
	}

	public JSONArray getDevices() {
		return this.devices;
	}

}
