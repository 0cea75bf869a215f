/*
 * Marks the logged-in user's IoT connection for an org as disconnected and tells a collector
 * socket server to stop it. Tenant and user are resolved before the try, and then the DAO checks
 * that the connection exists. For an existing connection, the stored status becomes "0" with a
 * disconnect timestamp before the "disconnect" socket request is sent. A reply other than "failed"
 * triggers IotFileParsing.handleIotFile for the org. The row's "result" is PQ-I-0710 on success,
 * PQ-W-0031 on a failed reply or exception, and PQ-W-0711 when no connection exists.
 */
package com.ibm.pq.service.iot.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.json.java.JSONObject;
import com.ibm.pmq.common.objects.pq.IotConnectionObj;
import com.ibm.pmq.common.socket.SocketClient;
import com.ibm.pmq.common.utils.ConfigProperties;
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pq.common.dao.IotConnectionDao;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.common.jobs.SocketSvrHBScheduleTask;
import com.ibm.pq.common.utils.IotFileParsing;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DisconnectIOTServiceImpl extends DefaultServiceImpl {
	
	private final String ORG_ID = "orgId";
	/**
	 * Status value written on disconnect; the connect service writes "1".
	 */
	private final String NON_CONNECTED = "0";
	@Override
	public void init(Request request) {

	}

	@Override
	public void doCreate(CreateRequest request, Response response) {
	    TypedMap inputPara = (TypedMap)request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		String loginUserName = SecurityHelper.getInstance().getUserId();
		String orgId = inputJsonObject.get(ORG_ID).toString();
		// The lookup runs outside the try, so a failure here propagates out of doCreate with no
		// response row.
		JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
		String tenantName = usertenant.get("tenantName").toString();
		String userName = usertenant.get("userID").toString();
		System.out.println("in disconnectiot userName is "+userName);
		System.out.println("in disconnectiot orgId is "+orgId);
		
		// With no tenant the method returns with the no-tenant message.
		if(tenantName==null||tenantName.isEmpty()){
			rt.put("result", I18NUtil.getMessageByReqLocale("PQ-W-0044", request.getLocale()));
			response.addRow(rt);
			return;
		}
									
		IotConnectionDao iotConnectionDao = new IotConnectionDao();
		// The existence check also runs outside the try.
		boolean connectionExisted = iotConnectionDao.checkIfConnectionExisted(tenantName, userName, orgId);				
	    try
	    {
	    	if(connectionExisted){
			    JSONObject connectionObj = new JSONObject();
			    String rowKey = userName + "_" +orgId;
			    // The disconnect date is stored as wall-clock milliseconds converted to a string.
			    Long millisecond = System.currentTimeMillis();
				ExecutorService executor = Executors.newCachedThreadPool();
				executor.execute(new SocketSvrHBScheduleTask());
		        String[] socketServers = ConfigProperties.getPropertyValue("pq",
	    				"collector_socket_server", "collector01.example" +
	                      "+" +
	                      "collector02.example").split("\\+");
						  
		    	connectionObj.put(IotConnectionObj.CONNECTED_STATUS, NON_CONNECTED);
		    	connectionObj.put(IotConnectionObj.DISCONNECT_DATE, millisecond.toString());
		    	// Saved before the collector answers, so the stored record reads disconnected even
		    	// when the socket request then fails.
		    	iotConnectionDao.saveIotConnection(tenantName, rowKey, connectionObj);		    	
			    // The same object, already passed to the save with status and date, is extended
			    // with the process type and routing fields for the socket request.
			    connectionObj.put("process_type", "disconnect");			    
			    connectionObj.put(IotConnectionObj.ORG_ID,orgId);
		    	connectionObj.put("user_id", userName);
		    	connectionObj.put("tenant_name", tenantName);
    	        System.out.println("connect IOT service parameter: "+connectionObj.toString());

				String returnMsg = SocketClient.socketRequest(connectionObj.toString(), socketServers);
				if ("failed".equalsIgnoreCase(returnMsg)){
					rt.put("result", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));				
					response.addRow(rt);	
					// Returning here keeps the final addRow from adding a second row.
					return;
				}else{
					rt.put("result", I18NUtil.getMessageByReqLocale("PQ-I-0710", request.getLocale()));
					IotFileParsing.handleIotFile(tenantName,false,true,orgId);	
				}
	    	}else{
	    		// When no connection exists, nothing is saved or sent.
	    		rt.put("result", I18NUtil.getMessageByReqLocale("PQ-W-0711", request.getLocale()));
	    	}
	    	
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      rt.put("result", I18NUtil.getMessageByReqLocale("PQ-W-0031", request.getLocale()));
	    }
	    response.addRow(rt);
	}
	

	
}
