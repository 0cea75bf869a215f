/*
 * Stand-in for the IoT platform client (not available): the platform's side of it. Its settings are
 * iotplatformbridge.properties on the class path (mqtt-broker, registry, api-page-size); the
 * registry file (JSON, on the class path) lists each organization with its accepted API keys and
 * tokens and its device types and devices. Events travel over the MQTT broker on the topic
 * iot-2/<org>/type/<device type>/id/<device id>/evt/<event>/fmt/<format>.
 */
package com.ibm.iotf.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class Platform {

	public static final String SETTINGS = "iotplatformbridge.properties";

	/** The value of the first of the keys that is set, else the file's, else the default. */
	public static String setting(Properties props, String defaultValue, String... keys) {
		for (String key : keys) {
			Object value = props == null ? null : props.get(key);
			if (value != null && !value.toString().isEmpty()) {
				return value.toString();
			}
		}
		Properties file = new Properties();
		try (InputStream in = resource(SETTINGS)) {
			if (in != null) {
				file.load(in);
			}
		} catch (IOException e) {
			// no settings file: defaults apply
		}
		for (String key : keys) {
			if (file.getProperty(key) != null && !file.getProperty(key).isEmpty()) {
				return file.getProperty(key);
			}
		}
		return defaultValue;
	}

	/** The organization's entry of the registry when the API key and token are accepted, else null. */
	public static JsonObject authorize(Properties props, String org, String key, String token) throws IOException {
		String registry = setting(props, "iotf_registry.json", "registry");
		JsonObject root;
		try (InputStream in = resource(registry)) {
			if (in == null) {
				throw new IOException("IoT platform registry not found on the class path: " + registry);
			}
			root = JsonParser.parseReader(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
		}
		for (JsonElement orgElement : root.getAsJsonArray("organizations")) {
			JsonObject orgObject = orgElement.getAsJsonObject();
			if (!orgObject.get("id").getAsString().equals(org)) {
				continue;
			}
			for (JsonElement keyElement : orgObject.getAsJsonArray("apiKeys")) {
				JsonObject keyObject = keyElement.getAsJsonObject();
				if (keyObject.get("key").getAsString().equals(key) && keyObject.get("token").getAsString().equals(token)) {
					return orgObject;
				}
			}
		}
		return null;
	}

	public static String topic(String org, String deviceType, String deviceId, String event, String format) {
		return "iot-2/" + org + "/type/" + deviceType + "/id/" + deviceId + "/evt/" + event + "/fmt/" + format;
	}

	private static InputStream resource(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = Platform.class.getClassLoader();
		}
		return loader.getResourceAsStream(name);
	}
}
