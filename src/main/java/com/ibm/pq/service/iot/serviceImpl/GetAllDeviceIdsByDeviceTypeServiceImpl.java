/*
 * Lists every device of one device type from the IoT platform API, following pagination bookmarks,
 * and returns them sorted on deviceId. Org and credentials come from the request body. Each page's
 * "results" entries become objects with deviceId, assetId (metadata ASSET_ID, else "") and
 * dateAdded (registration date, else ""). The first page is fetched without parameters; later
 * pages pass "_bookmark" while the previous page supplied a non-empty bookmark.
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
import com.ibm.iotf.client.api.APIClient;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.pq.service.serviceImpl.JSONObjectComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetAllDeviceIdsByDeviceTypeServiceImpl extends DefaultServiceImpl {
	
	private final String ORG_ID = "orgId";
	private final String API_KEY = "apiKey";
	private final String AUTHENTICATION_TOKEN = "authenticationToken";
	private final String DEVICE_TYPE = "deviceType";
	
	@Override
	public void init(Request request) {

	}

	@Override
	public void doCreate(CreateRequest request, Response response) {
	    TypedMap inputPara = (TypedMap)request.getBody().get(0);
		JSONObject inputJsonObject = inputPara.toJSON();
		TypedMap rt = new TypedMap(request.getPropertyDefinitions());
		// Missing request keys throw here, outside the try, so no row is added.
		String orgId = inputJsonObject.get(ORG_ID).toString();
		String apiKey = inputJsonObject.get(API_KEY).toString();
		String authenticationToken = inputJsonObject.get(AUTHENTICATION_TOKEN).toString();		
		String deviceType = inputJsonObject.get(DEVICE_TYPE).toString();		
		Properties props = new Properties();

		props.put("org", orgId);
		props.put("API-Key", apiKey);
		props.put("Authentication-Token", authenticationToken);			
		JsonObject deviceIdsJson = null;
		try {
			APIClient apiClient = new APIClient(props);			
			JSONArray resultArray = new JSONArray();		
			String bookMark = "";
			// Index 0 always runs; later passes run only while the previous page set a non-empty
			// bookmark. E.g. the first page returns bookmark "b1" and the second returns none, so
			// two requests are made.
			for(int index=0; index==0 || (bookMark!=null && !bookMark.isEmpty()); index++){
				if(index==0){
					deviceIdsJson = apiClient.retrieveDevices(deviceType);
				}else{
					System.out.println("hehe:"+bookMark);
					//bookmark
					ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("_bookmark", bookMark));			
					deviceIdsJson = apiClient.retrieveDevices(deviceType, parameters);			
				}	
					
				// Resetting before the scan makes a page without a "bookmark" entry end the loop
				// instead of repeating the old bookmark.
				bookMark = "";
				Set<Map.Entry<String, JsonElement>> deviceIdEntrySet = deviceIdsJson.entrySet();
				Iterator iterator = deviceIdEntrySet.iterator();
			
				while (iterator.hasNext()) {
					Map.Entry<String, JsonElement> entry = (Map.Entry<String, JsonElement>)iterator.next();
					System.out.println("entry is "+entry);
					if(entry.getKey().equals("results")){
						JsonElement resultsValueElement = entry.getValue();
						JsonArray resultJsonArray = resultsValueElement.getAsJsonArray();
						for (int i = 0; i < resultJsonArray.size(); i++) { 
							String deviceId = resultJsonArray.get(i).getAsJsonObject().get("deviceId").getAsString();
							JsonElement metadataElement = resultJsonArray.get(i).getAsJsonObject().get("metadata");
							JsonElement registrationElement = resultJsonArray.get(i).getAsJsonObject().get("registration");
							JsonElement assetIdValueElement = null;
							// ASSET_ID is optional; a device with no metadata or no ASSET_ID key
							// gets assetId "".
							if(metadataElement !=  null && metadataElement.getAsJsonObject().get("ASSET_ID") !=null)
								assetIdValueElement = metadataElement.getAsJsonObject().get("ASSET_ID");
							String asset_id = "";
							if(assetIdValueElement !=null){
								asset_id =  assetIdValueElement.getAsString();
							}								
							String dateAdded = "";
							if(registrationElement != null){
								dateAdded =  registrationElement.getAsJsonObject().get("date").getAsString();
							}	
							JSONObject deviceIdJsonObject = new JSONObject();
							deviceIdJsonObject.put("deviceId", deviceId);
							deviceIdJsonObject.put("assetId", asset_id);
							deviceIdJsonObject.put("dateAdded", dateAdded);
							resultArray.add(deviceIdJsonObject);
						}
					}					
					if(entry.getKey().equals("bookmark")){
						bookMark = entry.getValue().getAsString();
					}					
				}				
			}			
			// Sorting runs once over the devices from all pages combined, using the comparator on
			// "deviceId" with flag false.
			Comparator objectComparator = new JSONObjectComparator("deviceId", false);
			Collections.sort(resultArray, objectComparator);
			rt.put("result", resultArray);
		} catch (Exception e) {
			// On any exception in the try, the row is added without "result", and devices gathered
			// so far are discarded.
			e.printStackTrace();
		}
		response.addRow(rt);
	}

	
}
