/*
 * Checks and stores a user's IoT organization connection, then hands it to the collector socket
 * servers. doCreate validates the organization id, proves the credentials by connecting and
 * disconnecting an ApplicationClient, and normalizes the requested device list, falling back to
 * one all-wildcard entry. It then looks up the caller's tenant, saves the connection under the key
 * userID_orgId and starts a socket server heartbeat task. Next it creates an IOT/userID/orgId
 * raw-file directory in HDFS and sends the same connection object, with process fields added, to
 * the configured socket servers. The single response row carries a localized success message, or
 * "false" with a localized error.
 */
package com.ibm.pq.service.iot.serviceImpl;

import com.ibm.ife.configuration.SysPropConfiguration;
import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.iotf.client.app.ApplicationClient;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.socket.SocketClient;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HdfsConnection;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.IotApplicationClient;
import com.ibm.pq.common.dao.IotConnectionDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.jobs.SocketSvrHBScheduleTask;
import com.ibm.pq.common.utils.HDFSOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Save IoT Integration
 */
@SuppressWarnings("unchecked")
public class SaveIoTIntegrationServiceImpl extends DefaultServiceImpl {

	private final String ORG_ID = "orgId";
	private final String API_KEY = "apiKey";
	private final String AUTHENTICATION_TOKEN = "authenticationToken";
	private final String DEVICES = "devices";
	/**
	 * Status value written with every connection this service saves.
	 */
	private final String CONNECTED = "1";

	public void init(Request request) {

	}

	public void doCreate(CreateRequest request, Response response) {

		// A new pool for each call; it only runs the heartbeat task submitted after the save.
		ExecutorService executor = Executors.newCachedThreadPool();
		TypedMap rt = new TypedMap (request.getPropertyDefinitions());
		try  
		{  
			TypedMap obj = (TypedMap) request.getBody().get(0);

			JSONObject objJson = obj.toJSON();
			String loginUserName = SecurityHelper.getInstance().getUserId();
			String orgId = objJson.get(ORG_ID).toString();
			// The orgId becomes one directory level in HDFS and part of the row key, so names
			// holding a slash or backslash, or equal to . or .., are refused. The exception lands
			// in the catch and yields the generic error row.
			if(!isSinglePathSegment(orgId)) {
				throw new IllegalArgumentException("Invalid organization ID: " + orgId);
			}
			String apiKey = objJson.get(API_KEY).toString();
			String token  = objJson.get(AUTHENTICATION_TOKEN).toString();
			JSONArray devicesJsonArray  = (JSONArray)objJson.get(DEVICES);

			JSONObject props = new JSONObject(); //JSONObject is a Map, so it serves as the client properties.
			// A random id for each request, so two test connections for the same org do not share
			// an id.
			String uniqueClientId = UUID.randomUUID().toString();
			props.put("id", uniqueClientId);
			props.put("org",orgId);
			props.put("auth-key", apiKey);
			props.put("auth-token", token);
			props.put("Organization-ID", orgId);
			props.put("auth-method", "apikey");
			props.put("Quality-Of-Service", 1);
			props.put("shared-subscription", "true");
			props.put("enable-shared-subscription", "true");
			props.put("Clean-Session", false);
			props.put("Trust-All-Certificates", false);
			ApplicationClient iotClient = IotApplicationClient.getIotAppClient("pq", props);
			// The connect and immediate disconnect only test the credentials. Any failure throws
			// to the catch, so nothing below is saved or sent.
			iotClient.connect(false);
			iotClient.disconnect();

			JSONArray tmpDevicesJsonArray = new JSONArray();

			// Example: a null device list becomes [{deviceType:"+", deviceId:["+"],
			// eventType:["+"]}] under the IotConnectionObj key names. An empty array is not null
			// and so gives an empty stored list, not this entry.
			if(devicesJsonArray == null) { //No devices given: use wildcards for device type, device ids and event types.
				tmpDevicesJsonArray = new JSONArray();
				JSONObject defaultDeviceJson = new JSONObject();
				defaultDeviceJson.put(IotConnectionObj.DEVICE_TYPE, "+");
				JSONArray defaultDeviceIdsArray = new JSONArray();
				defaultDeviceIdsArray.add("+");
				defaultDeviceJson.put(IotConnectionObj.DEVICE_ID, defaultDeviceIdsArray);
				JSONArray defaultEventTypesArray = new JSONArray();
				defaultEventTypesArray.add("+");
				defaultDeviceJson.put(IotConnectionObj.EVENT_TYPE, defaultEventTypesArray);
				tmpDevicesJsonArray.add(defaultDeviceJson);
			}else{
				//Remove the key "numOfDeviceIds" from each device in "devicesJsonArray".
				for (Object deviceObj : devicesJsonArray) {
					// Each entry is re-parsed from its string form, so numOfDeviceIds is removed
					// from a new object and the request's own device objects stay unchanged.
					if(JSONObject.parse(deviceObj.toString()).containsKey("numOfDeviceIds")) {
						JSONObject tmpDevObj = JSONObject.parse(deviceObj.toString());
						tmpDevObj.remove("numOfDeviceIds");
						tmpDevicesJsonArray.add(tmpDevObj);
					}else{
						tmpDevicesJsonArray.add(JSONObject.parse(deviceObj.toString()));
					}
				}

			}

			System.out.println("devicesJsonArray is " + tmpDevicesJsonArray);

			// Tenant and user id are looked up by login name. The user id, not the login name,
			// keys the row and names the HDFS directory.
			JSONObject usertenant= TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();
			// This check comes after the connection test. An empty tenant name returns with
			// nothing saved and an error row.
			if(tenantName==null || tenantName.isEmpty()){
				rt.put("result", "false");
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0044", request.getLocale()));
				response.addRow(rt);
				return;
			}			

			//Save the connection info.
			IotConnectionDao iotConnectionDao = new IotConnectionDao();
			// Example: user id u1 and orgId abc123 give row key u1_abc123, so saving the same org
			// again for that user writes under the same key.
			String rowKey = userName +"_"+ orgId;
			JSONObject connectionObj = new JSONObject();
			// A second random UUID, separate from the id used for the test connection above.
			connectionObj.put(IotConnectionObj.CLIENT_ID, UUID.randomUUID().toString());
			connectionObj.put(IotConnectionObj.ORG_ID, orgId);
			connectionObj.put(IotConnectionObj.API_KEY, apiKey);
			connectionObj.put(IotConnectionObj.AUTHENTICATION_TOKEN, token);
			connectionObj.put(IotConnectionObj.DEVICE_INFO, tmpDevicesJsonArray);
			// The parse interval comes from system configuration and defaults to 86400 when unset.
			connectionObj.put(IotConnectionObj.PARSER_INTERVAL, SysPropConfiguration.getInstance().getValue("pq", "iot_full_file_parse_interval", "86400"));
			connectionObj.put(IotConnectionObj.CONNECTED_STATUS, CONNECTED);

			iotConnectionDao.saveIotConnection(tenantName, rowKey, connectionObj);

			//Start the socket server heartbeat task.
			executor.execute(new SocketSvrHBScheduleTask());

			//Create the IOT raw file directory for this user and organization in HDFS.
			String dst = HdfsConnection.hdfsRawFilePath("pq",tenantName,"");
			HDFSOperation operationObj = new HDFSOperation();
			List<String> dirList = new ArrayList<String>();
			dirList.add("IOT");
			dirList.add(userName);
			dirList.add(orgId);
			// Directory levels are created under the tenant's raw path in this order: IOT, then
			// the user id, then the orgId.
			operationObj.makeHDFSDir(tenantName, dst, dirList);

			//Send the connection to the socket servers.
			String[] socketServers = ConfigProperties.getPropertyValue("pq", "collector_socket_server", "appnode01.example+appnode02.example").split("\\+");
			// The saved object is reused as the socket message; these fields are added only after
			// saveIotConnection has been called.
			connectionObj.put("process_type", "save_connection");
			connectionObj.put("user_id", userName);
			connectionObj.put("tenant_name", tenantName);
			System.out.println("connect IOT service parameter: orgId=" + orgId + ", user_id=" + userName + ", tenant_name=" + tenantName + ", devices=" + tmpDevicesJsonArray);
			String returnMsg = SocketClient.socketRequest(connectionObj.toString(), socketServers);

			// Only a reply equal to "failed", in any letter case, counts as failure. Any other
			// reply, including null, gives the success message.
			if("failed".equalsIgnoreCase(returnMsg)) {
				rt.put("result", "false");
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0715", request.getLocale()));
			}else {
				rt.put("result", I18NUtil.getMessageByReqLocale("PQ-I-0714", request.getLocale())); 
				rt.put("error_message", ""); 
			}
		}	catch (Exception e) {  
			// Any exception, whether from validation, the test connection, the save, HDFS or the
			// socket call, gives the same generic error. Steps already done before it are not
			// undone.
			rt.put("result", "false"); 
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0715", request.getLocale())); 
		}
		response.addRow (rt);   
	}  

	/**
	 * True when the name can stand as one path segment. Example: "acme" passes; "a/b", "a\b", "."
	 * and ".." fail.
	 */
	private static boolean isSinglePathSegment(String name) {
		return !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

}
