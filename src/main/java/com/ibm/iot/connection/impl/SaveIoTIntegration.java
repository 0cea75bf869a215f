/*
 * Turns a JSON request into a live IoT platform connection keyed by user id and org id.
 * saveIOTConnection builds a properties object from the request fields. It then reuses, or creates
 * and registers, three things in the shared maps of IotConnectionUtil: a bridge, an HDFS file
 * system per tenant, and an event callback. Only when the device list is non-empty does it connect
 * the bridge and submit the callback to the shared executor. Any failure is logged and rethrown as
 * a RuntimeException.
 */
package com.ibm.iot.connection.impl;

import com.ibm.iot.common.utils.IotConnectionUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.utils.HdfsConnection;

import java.util.UUID;

import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Save Watson IoT Connection 
 *
 */
public class SaveIoTIntegration {
    
    private static final Logger LOG = LogManager.getLogger(SaveIoTIntegration.class);
    
    /**
     * Save IBM Watson IoT Platform connection information and start the event callback
     * @param paramJson connection parameters
     */
    public static void saveIOTConnection(JSONObject paramJson) {
        try {
            // tenant_name is optional and becomes an empty string, but user_id and the fields
            // below are required; a missing one throws NullPointerException from toString, which
            // the catch wraps.
            String tenantName = paramJson.get("tenant_name") == null ? "" :paramJson.get("tenant_name").toString();
            String user_id = paramJson.get("user_id").toString();
            String newFileInterval = paramJson.get(IotConnectionObj.PARSER_INTERVAL).toString();

            String org_id = paramJson.get(IotConnectionObj.ORG_ID).toString();

            String apikey = paramJson.get(IotConnectionObj.API_KEY).toString();
            String authentication_token = paramJson.get(IotConnectionObj.AUTHENTICATION_TOKEN).toString();

            // The device value is turned into a string and parsed again, so it may arrive either
            // as a JSON array or as that array's text form.
            JSONArray deviceinfo = JSONArray.parse(paramJson.get(IotConnectionObj.DEVICE_INFO).toString());

            // Example: user "u1" and org "abc" give the key "u1_abc", the same key
            // HandleRequestThread builds for disconnects.
            String connectionKey = user_id + "_" + org_id;
            JSONObject props_obj = new JSONObject();
            // Without a client id a random UUID is used; it only takes effect if a new bridge is
            // built below.
            String clientid = paramJson.get(IotConnectionObj.CLIENT_ID) == null ? UUID.randomUUID().toString()
                    : paramJson.get(IotConnectionObj.CLIENT_ID).toString();
            props_obj.put("id", clientid);
            props_obj.put("org", org_id);
            props_obj.put("API-Key", apikey);
            props_obj.put("Authentication-Token", authentication_token);
            props_obj.put("devices", deviceinfo.toString());

            /**
             * connection parameters
             */
            props_obj.put("Organization-ID", org_id);
            props_obj.put("Authentication-Method", "apikey");
            props_obj.put("Quality-Of-Service", 1);
            props_obj.put("shared-subscription", "true");
            props_obj.put("enable-shared-subscription", "true"); 
            props_obj.put("Clean-Session", false);
            props_obj.put("Trust-All-Certificates", false);

            IoTPlatformBridge iot_bridge = IotConnectionUtil.getConnectionmap()
                    .get(connectionKey);
            IOTEventCallback iotcallback = IotConnectionUtil.getRetrieveiotdatathreadmap().get(connectionKey);
            // An existing bridge is kept as is, so credentials, client id or interval sent in a
            // later request for the same key are not applied; only the device list is refreshed
            // through setDevices.
            if (iot_bridge == null) {
                iot_bridge = new IoTPlatformBridge(props_obj, tenantName, user_id, newFileInterval);
                IotConnectionUtil.getConnectionmap().put(connectionKey, iot_bridge);
            }
            
            // The check and putIfAbsent are separate steps, so two concurrent requests may both
            // open a file system, but only the first is stored.
            if(IotConnectionUtil.getFsmap().get(tenantName) == null){
                FileSystem fs = HdfsConnection.getHDFSFileSystem(tenantName, IotConnectionUtil.serverName );
                IotConnectionUtil.getFsmap().putIfAbsent(tenantName,  fs);
            }

            if (iotcallback == null) {
                iotcallback = new IOTEventCallback();
                iotcallback.setConnectionKey(connectionKey);
                LOG.info("new IOTEventCallback thread for: " + connectionKey);
                IotConnectionUtil.getRetrieveiotdatathreadmap().put(connectionKey,  iotcallback);
            }

            iot_bridge.setDevices(deviceinfo);
            LOG.info("in ConnectIOTServiceImpl after setDevices");
            // With an empty device list the bridge and callback remain registered, but nothing
            // connects and the callback is not run.
            if (!deviceinfo.isEmpty()) {
                iot_bridge.connectToIot();
                IotConnectionUtil.eventCallbackExecutor.execute(iotcallback);
            }
        } catch (Exception e) {

            e.printStackTrace();
            LOG.error(e);
            for (StackTraceElement ste : e.getStackTrace()) {
                LOG.error(ste);
            }
            // HandleRequestThread catches this exception to send "failed" to the client.
            throw new RuntimeException("Failed to save IoT connection", e);
        }
    }

}
