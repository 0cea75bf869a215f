/*
 * Deletes the logged-in user's IoT connection for an org and tells a collector socket server to
 * drop it. doCreate resolves tenant and user and asks the DAO to delete by tenant, user and org.
 * Only when that returns true does it start a heartbeat task on a new thread pool and send a
 * "del_connection" request. If the reply is anything other than "failed", it calls
 * IotFileParsing.handleIotFile for the org. The response row carries only a localized "result".
 */
package com.ibm.pq.service.iot.serviceImpl;

import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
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

public class DeleteIoTConnectionServiceImpl extends DefaultServiceImpl {
	
	private final String ORG_ID = "orgId";
	@Override
	public void doCreate(CreateRequest request, Response response) {
	    TypedMap inputPara = (TypedMap)request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());		
		String loginUserName = SecurityHelper.getInstance().getUserId();
		// Read before the try, so a missing orgId throws out of doCreate without adding any row.
		String orgId = inputJsonObject.get(ORG_ID).toString();		
	    try
	    {
			JSONObject usertenant = TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			String userName = usertenant.get("userID").toString();
			System.out.println("in DeleteIoTConnectionServiceImpl userName is "+userName);
			System.out.println("in DeleteIoTConnectionServiceImpl orgId is "+orgId);
						
			IotConnectionDao iotConnectionDao = new IotConnectionDao();
			// A false result skips the socket request and falls through to the PQ-E-0713 result.
			boolean deleteResult = iotConnectionDao.deleteConnection(tenantName, userName, orgId);				
			if(deleteResult == true){

			    JSONObject connectionObj = new JSONObject();				
				ExecutorService executor = Executors.newCachedThreadPool();
				// The task runs on a pool thread concurrently with the socket request below;
				// doCreate does not wait for it.
				executor.execute(new SocketSvrHBScheduleTask());
		        // The config value is a '+'-separated host list; the regex needs the escape
		        // because + is a metacharacter, and the default splits into "collector01.example"
		        // and "collector02.example".
		        String[] socketServers = ConfigProperties.getPropertyValue("pq",
	    				"collector_socket_server", "collector01.example" +
	                      "+" +
	                      "collector02.example").split("\\+");
		    	connectionObj.put("process_type", "del_connection");
			    connectionObj.put(IotConnectionObj.ORG_ID, orgId);
		    	connectionObj.put("user_id", userName);
		    	connectionObj.put("tenant_name", tenantName);
    	        System.out.println("connect IOT service parameter: "+connectionObj.toString());

				String returnMsg = SocketClient.socketRequest(connectionObj.toString(), socketServers);
				if ("failed".equalsIgnoreCase(returnMsg)){
					rt.put("result",I18NUtil.getMessageByReqLocale("PQ-E-0713", request.getLocale()));							
				}else{
					rt.put("result",I18NUtil.getMessageByReqLocale("PQ-I-0712", request.getLocale()));
					// File handling for the org runs only after the collector accepted the delete.
					IotFileParsing.handleIotFile(tenantName,false,true,orgId);	
				}
				response.addRow(rt);	
				// Returning here keeps the addRow at the end from adding a second row.
				return;
			}
			rt.put("result",I18NUtil.getMessageByReqLocale("PQ-E-0713", request.getLocale()));
	    	
	    }
	    catch(Exception e)
	    {
	      // Exceptions are printed and reported as PQ-E-0713; the row is still added.
	      e.printStackTrace();
	      rt.put("result",I18NUtil.getMessageByReqLocale("PQ-E-0713", request.getLocale()));
	      
	    }
	    response.addRow(rt);
	}

	
}
