/*
 * Tests IoT credentials without saving anything. doCreate reads orgId, apiKey and
 * authenticationToken from the first body row and requires the signed-in user to have a tenant. It
 * then builds an ApplicationClient from the same property set the save service uses, and connects
 * and disconnects it. The single response row holds "true" on success, or "false" with a localized
 * message. An empty tenant gives a different message than a failed connection.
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
import com.ibm.pmq.common.utils.I18NUtil;
import com.ibm.pmq.common.utils.IotApplicationClient;
import com.ibm.pq.common.dao.TenantUserDao;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This service checks whether connecting to the iot service is successful. 
 *
 */
@SuppressWarnings("unchecked")
public class TryConnectIOTServiceImpl extends DefaultServiceImpl {

	private final String ORG_ID = "orgId";
	private final String API_KEY = "apiKey";
	private final String AUTHENTICATION_TOKEN = "authenticationToken";	

	ExecutorService iotFixedThreadPool = null;

	public void init(Request request) {  
		iotFixedThreadPool = Executors.newFixedThreadPool(5);
	}

	public void doCreate(CreateRequest request, Response response) {
		TypedMap rt = new TypedMap (request.getPropertyDefinitions());  
		try  
		{  
			//get parameters from the request and initiate an ApplicationClient instance with them.
			TypedMap obj = (TypedMap) request.getBody().get(0);
			JSONObject objJson = obj.toJSON();  
			String loginUserName = SecurityHelper.getInstance().getUserId();
			// A missing credential key makes toString throw. That lands in the catch and is
			// reported as a connection failure.
			String orgId = objJson.get(ORG_ID).toString();
			String apiKey = objJson.get(API_KEY).toString();
			String token  = objJson.get(AUTHENTICATION_TOKEN).toString();

			JSONObject usertenant= TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			// The tenant is checked before any connection attempt. An empty name returns with an
			// error row.
			if(tenantName==null || tenantName.isEmpty()){
				rt.put("result", "false");
				rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-W-0044", request.getLocale()));
				response.addRow(rt);
				return;
			}

			JSONObject props = new JSONObject(); //JSONObject is a Map, so it serves as the client properties.
			String uniqueClientId = UUID.randomUUID().toString();
			// A random client id for each attempt, so repeated tests do not reuse an id.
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
			// Success means only that connect returned without throwing; the client is
			// disconnected right away and nothing is kept.
			iotClient.connect(false);
			iotClient.disconnect();
			rt.put("result", "true");
			rt.put("error_message", "");
		}	catch (Exception e) {  
			e.printStackTrace();  
			rt.put("result", "false"); 
			rt.put("error_message", I18NUtil.getMessageByReqLocale("PQ-E-0716", request.getLocale()));
		}
		response.addRow (rt);   
	}  


}
