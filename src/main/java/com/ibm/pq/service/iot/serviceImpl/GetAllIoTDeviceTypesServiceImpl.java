/*
 * Lists the device types of an IoT organization for the signed-in user's tenant. doCreate reads
 * orgId, apiKey and authenticationToken from the first body row and turns them into properties for
 * an APIClient. It then asks the client for all device types. From the returned JSON it keeps only
 * the "results" array and reduces each entry to its id (as deviceType) and its classId. It sorts
 * those pairs and puts them under "result" in a single response row, and a REST failure from the
 * client yields a row with an empty result list instead.
 */
package com.ibm.pq.service.iot.serviceImpl;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.ife.service.TypedMap;
import com.ibm.ife.service.impl.CreateRequest;
import com.ibm.ife.service.impl.DefaultServiceImpl;
import com.ibm.ife.service.impl.Request;
import com.ibm.ife.service.impl.Response;
import com.ibm.ife.service.security.SecurityHelper;
import com.ibm.iotf.client.IoTFCReSTException;
import com.ibm.iotf.client.api.APIClient;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pq.common.dao.TenantUserDao;
import com.ibm.pq.service.serviceImpl.JSONObjectComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.NameValuePair;

/**
 * Get all IoT Device Types
 */
@SuppressWarnings("unchecked")
public class GetAllIoTDeviceTypesServiceImpl extends DefaultServiceImpl {

	private final String ORG_ID = "orgId";
	private final String API_KEY = "apiKey";
	private final String AUTHENTICATION_TOKEN = "authenticationToken";	

	/**
	 * Needs no setup; each doCreate call builds its own client from the request.
	 */
	public void init(Request request) {  

	}

	public void doCreate(CreateRequest request, Response response) {
		// The row is built up front so that every exit except the empty-tenant return adds it,
		// including the path through the outer catch.
		TypedMap rt = new TypedMap (request.getPropertyDefinitions());  
		APIClient apiClient = null; 
		try  
		{  
			// Only the first body row is read. A missing credential key makes toString throw,
			// which drops to the outer catch and leaves a row with no result.
			TypedMap obj = (TypedMap) request.getBody().get(0);
			JSONObject objJson = obj.toJSON();  
			String orgId = objJson.get(ORG_ID).toString();
			String apiKey = objJson.get(API_KEY).toString();
			String token  = objJson.get(AUTHENTICATION_TOKEN).toString();

			Properties props = new Properties();
			props.put("org",orgId);
			props.put("API-Key", apiKey);
			props.put("Authentication-Token", token);
			props.put("Organization-ID", orgId);
			props.put("Authentication-Method", "apikey");

			JsonObject allDevicesTypesJson = null;
			String loginUserName = SecurityHelper.getInstance().getUserId(); 
			JSONObject usertenant= TenantUserDao.getTenantAndUserIDByUserName(loginUserName);
			String tenantName = usertenant.get("tenantName").toString();
			// A tenant is required; when the name is empty the method returns without adding any
			// row.
			if(tenantName==null || tenantName.isEmpty())
				return;

			apiClient = new APIClient(props);
			// No query parameters are passed, so the call is made without filters.
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			JSONArray resultArray = new JSONArray();

			try {
				allDevicesTypesJson = apiClient.getAllDeviceTypes(parameters);
			} catch (IoTFCReSTException e) {
				// A REST error is not reported as an error: the caller gets the same row shape
				// with an empty result array.
				rt.put("result", resultArray);  
				response.addRow (rt); 
				return;
			}

			Set<Map.Entry<String, JsonElement>> deviceTypesEntrySet = allDevicesTypesJson.entrySet();
			Iterator<Map.Entry<String, JsonElement>> iterator = deviceTypesEntrySet.iterator();

			// Only the top-level "results" entry is used and other keys are skipped. Example:
			// {"results":[{"id":"pump","classId":"Device"}]} becomes
			// [{"deviceType":"pump","classId":"Device"}]. An element without id or classId makes
			// getAsString fail, and the outer catch leaves the row without result.
			while (iterator.hasNext()) {
				Map.Entry<String, JsonElement> entry = iterator.next();
				if (entry.getKey().equals("results")) {
					JsonElement resultsValueElement = entry.getValue();
					JsonArray resultJsonArray = resultsValueElement.getAsJsonArray();

					for (int i = 0; i < resultJsonArray.size(); i++) {
						String deviceType = resultJsonArray.get(i).getAsJsonObject().get("id").getAsString();
						String classId = resultJsonArray.get(i).getAsJsonObject().get("classId").getAsString();
						JSONObject deviceTypeJsonObject = new JSONObject();
						deviceTypeJsonObject.put("deviceType", deviceType);
						deviceTypeJsonObject.put("classId", classId);
						resultArray.add(deviceTypeJsonObject);
					}
				}
			}
			//Sort the results by device type.
			Comparator objectComparator = new JSONObjectComparator("deviceType", false);
			// The raw cast lets the JSON array be sorted in place as a List, compared on its
			// deviceType values.
			Collections.sort((List)resultArray, objectComparator);
			rt.put("result", resultArray);   
			System.out.println(allDevicesTypesJson);  
		}  catch (Exception e) {  
			e.printStackTrace();  
		}
		response.addRow (rt);   
	}  



}
