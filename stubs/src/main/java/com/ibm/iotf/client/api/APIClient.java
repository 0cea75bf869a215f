/*
 * Stand-in for the IoT platform client (not available): the platform's REST API for the device
 * registry, answered from the registry file (com.ibm.iotf.client.Platform). A call with an
 * organization, API key or token the registry does not accept fails with HTTP 401; an unknown
 * device type with 404. Lists come a page at a time (_limit, default api-page-size or 25), with a
 * "bookmark" to pass as _bookmark for the next page while more remain.
 */
package com.ibm.iotf.client.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ibm.iotf.client.IoTFCReSTException;
import com.ibm.iotf.client.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;

public class APIClient {
	private final Properties props;

	public APIClient(Properties props) {
		this.props = props;
	}

	public JsonObject getAllDeviceTypes(List<NameValuePair> parameters) throws IoTFCReSTException {
		JsonArray types = new JsonArray();
		for (JsonElement type : organization().getAsJsonArray("deviceTypes")) {
			JsonObject entry = new JsonObject();
			entry.addProperty("id", type.getAsJsonObject().get("id").getAsString());
			entry.addProperty("classId", type.getAsJsonObject().get("classId").getAsString());
			types.add(entry);
		}
		return page(types, parameters);
	}

	public JsonObject retrieveDevices(String deviceType) throws IoTFCReSTException {
		return retrieveDevices(deviceType, new ArrayList<NameValuePair>());
	}

	public JsonObject retrieveDevices(String deviceType, List<NameValuePair> parameters) throws IoTFCReSTException {
		for (JsonElement type : organization().getAsJsonArray("deviceTypes")) {
			if (type.getAsJsonObject().get("id").getAsString().equals(deviceType)) {
				JsonArray devices = new JsonArray();
				for (JsonElement device : type.getAsJsonObject().getAsJsonArray("devices")) {
					JsonObject entry = device.getAsJsonObject().deepCopy();
					entry.addProperty("typeId", deviceType);
					devices.add(entry);
				}
				return page(devices, parameters);
			}
		}
		throw new IoTFCReSTException(404, "Device type not found: " + deviceType);
	}

	private JsonObject organization() throws IoTFCReSTException {
		String org = Platform.setting(props, null, "org", "Organization-ID");
		String key = Platform.setting(props, null, "API-Key", "auth-key");
		String token = Platform.setting(props, null, "Authentication-Token", "auth-token");
		JsonObject organization;
		try {
			organization = Platform.authorize(props, org, key, token);
		} catch (IOException e) {
			throw new IoTFCReSTException(500, e.getMessage());
		}
		if (organization == null) {
			throw new IoTFCReSTException(401, "Unauthorized: organization, API key or token not accepted");
		}
		return organization;
	}

	private JsonObject page(JsonArray all, List<NameValuePair> parameters) {
		int limit = Integer.parseInt(Platform.setting(props, "25", "api-page-size"));
		int start = 0;
		if (parameters != null) {
			for (NameValuePair parameter : parameters) {
				if ("_limit".equals(parameter.getName())) {
					limit = Integer.parseInt(parameter.getValue());
				} else if ("_bookmark".equals(parameter.getName())) {
					start = Integer.parseInt(parameter.getValue());
				}
			}
		}
		JsonArray results = new JsonArray();
		for (int i = start; i < all.size() && i < start + limit; i++) {
			results.add(all.get(i));
		}
		JsonObject answer = new JsonObject();
		answer.add("results", results);
		JsonObject meta = new JsonObject();
		meta.addProperty("total_rows", all.size());
		answer.add("meta", meta);
		if (start + limit < all.size()) {
			answer.addProperty("bookmark", String.valueOf(start + limit));
		}
		return answer;
	}
}
