/*
 * Checks the logged-in user's stored IoT platform connection for an org, then asks a collector
 * socket server to start it. doCreate resolves tenant and user from the login and loads the record
 * keyed "user_orgId". It test-connects and disconnects an application client with the supplied
 * credentials, creates an IOT/user/org directory list under the tenant's HDFS raw path, and sends
 * the record with process type "save_connection". Only when the socket reply is not "failed" is
 * the stored connected status updated; each handled outcome adds one row with "result" and
 * "error_message".
 */
package com.ibm.pq.service.iot.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.iotf.client.app.ApplicationClient;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.socket.SocketClient;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.HdfsConnection;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.IotApplicationClient;
import com.ibm.pq.common.dao.IotConnectionDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.utils.HDFSOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConnectIOTServiceImpl extends DefaultServiceImpl {
	
	/**
	 * The ORG_ID, API_KEY and AUTHENTICATION_TOKEN constants are keys read from the request body
	 * JSON.
	 */
	private final String ORG_ID = "orgId";
	private final String API_KEY = "apiKey";
	private final String AUTHENTICATION_TOKEN = "authenticationToken";
	/**
	 * Status value written to CONNECTED_STATUS; the disconnect service writes "0".
	 */
	private final String CONNECTED = "1";
	@Override
	public void init(Request request) {

	}

	@Override
	public void doCreate(CreateRequest request, Response response) {
	    TypedMap inputPara = (TypedMap)request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
	    try
	    {			
	    	
			String loginUserName = SecurityHelper.getInstance().getUserId();
			// A missing key makes get return null, and toString then throws into the catch, which
			// reports PQ-E-0716.
			String orgId = inputJsonObject.get(ORG_ID).toString();
			String apiKey = inputJsonObject.get(API_KEY).toString();
			String authenticationToken = inputJsonObject.get(AUTHENTICATION_TOKEN).toString();
			
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();
			if(tenantName==null||tenantName.isEmpty()){
				rt.put("result", "false");
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0044", request.getLocale()));
				response.addRow(rt);
				return;
			}

			IotConnectionDao iotConnectionDao = new IotConnectionDao();
			// Row key joins user id and org id; e.g. user "u1" and org "abc" give "u1_abc", the
			// same format the disconnect and edit services build.
			String rowKey = userName + "_" +orgId;
			JSONObject connectionObj = iotConnectionDao.getIoTConnectionByRowKey(tenantName, rowKey, false);
			if (connectionObj == null || connectionObj.isEmpty()){			
				rt.put("result", "false");
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
				response.addRow(rt);
				return;		
			}	
				//call IOT to connect and disconnect
				JSONObject props = new JSONObject();
				// A client id already stored in the record is reused; only a record without one
				// gets a random UUID, which this method does not store.
				String uniqueClientId = connectionObj.get(IotConnectionObj.CLIENT_ID) ==  null ? UUID.randomUUID().toString() : connectionObj.get(IotConnectionObj.CLIENT_ID).toString();
				props.put("id", uniqueClientId);
				props.put("org", orgId);
				props.put("auth-key", apiKey);
				props.put("auth-token", authenticationToken);
				props.put("Organization-ID", orgId);
				props.put("auth-method", "apikey");
				// Quality of Service, specified as 0, 1 or 2 
				props.put("Quality-Of-Service", 1);
				//shared subscription to receive message from IOT
				props.put("shared-subscription", "true");
				props.put("enable-shared-subscription", "true");
				props.put("Clean-Session", false);
				props.put("Trust-All-Certificates", false);
				ApplicationClient iotClient = IotApplicationClient.getIotAppClient("pq", props);
				// Connecting and at once disconnecting only exercises the credentials; if connect
				// throws, the catch reports PQ-E-0716 before any HDFS directory is created or
				// socket request is sent.
				iotClient.connect(false);
				iotClient.disconnect();

			//create IOT folder on HDFS
				String dst = HdfsConnection.hdfsRawFilePath("pq", tenantName,"");
				HDFSOperation operationObj = new HDFSOperation();
				List<String> dirList = new ArrayList<String>();
				dirList.add("IOT");
				dirList.add(userName);
				dirList.add(orgId);
				// The directory names are passed in nesting order: IOT, then user id, then org id,
				// below dst.
				operationObj.makeHDFSDir(tenantName, dst, dirList);

			//start connecting
			    String[] socketServers = ConfigProperties.getPropertyValue("pq",
	    				"collector_socket_server", "collector01.example" +
	                      "+" +
	                      "collector02.example").split("\\+");

			    	// The loaded record, extended with the connected flag and routing fields, is
			    	// the payload sent to the collector; the flag is set here, before the
			    	// collector answers.
			    	connectionObj.put(IotConnectionObj.CONNECTED_STATUS, CONNECTED);
			    	connectionObj.put("process_type", "save_connection");
			    	connectionObj.put("user_id", userName);
			    	connectionObj.put("tenant_name", tenantName);
	    	        System.out.println("connect IOT service parameter: "+rowKey);
					String returnMsg = SocketClient.socketRequest(connectionObj.toString(), socketServers);
					// Only the reply "failed", in any letter case, counts as failure; any other
					// reply, including null, takes the success path.
					if ("failed".equalsIgnoreCase(returnMsg)){
						rt.put("result", "false");
						rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0715", request.getLocale()));
					}else{
						JSONObject updateObj = new JSONObject();
						updateObj.put(IotConnectionObj.CONNECTED_STATUS, CONNECTED);
						// The saved update object carries only the connected status field.
						iotConnectionDao.saveIotConnection(tenantName, rowKey, updateObj);
						// On success "result" holds a localized message, whereas the failure paths
						// put the string "false".
						rt.put("result", I18NUtil.getMessageByReqLocale("PQ-I-0714", request.getLocale()));
						rt.put("error_message", "");
					}

	    	
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      rt.put("result", "false");
	      rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0716", request.getLocale()));
	      
	    }

	    // The success path and the exception path both reach this single addRow; the early exits
	    // add their own row and return.
	    response.addRow(rt);
	}
	
	
}
