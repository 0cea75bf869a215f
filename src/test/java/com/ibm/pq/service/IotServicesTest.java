/*
 * Drives the IoT services of the running web app over HTTP through a signed-in WebAppClient,
 * posting a JSON body to each service and reading its single answer row through row(). The tests
 * cover connection attempts, the device types and ids read from the registry, and the life cycle
 * of a saved connection. In that life cycle, device events published over MQTT must turn up as a
 * variable in VariableList. Expected texts are read from the IFEUIService bundle, so the checks
 * follow its messages.
 */
package com.ibm.pq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ResourceBundle;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

/**
 * The IoT services through HTTP against the started web app, with the IoT platform stand-in (registry
 * iotf_registry.json, mosquitto on localhost:1883) and the collector the web app started; the new-file
 * detection runs every iot_new_file_detection_interval seconds (ife_config.properties).
 */
public class IotServicesTest {
	/**
	 * JSON members without braces, spliced into bodies either alone inside braces or followed by
	 * more members after a comma.
	 */
	private static final String CREDENTIALS = "\"orgId\":\"pqorg\",\"apiKey\":\"a-pqorg-pqkey01\",\"authenticationToken\":\"pqtoken01\"";
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("IFEUIService");
	/**
	 * JUnit 4 creates a new instance for each test, so each test gets a fresh client that signIn
	 * logs in before the test runs.
	 */
	private final WebAppClient client = new WebAppClient();

	@Before
	public void signIn() throws Exception {
		assertTrue(client.signIn("pquser2", "pqpass2"));
	}

	@Test
	public void wrongApiKeyFailsTryConnect() throws Exception {
		assertEquals("true", row("TryConnectIOT", "{" + CREDENTIALS + "}").get("result"));
		// Same organisation and token but a different API key: the service still answers one row,
		// with result "false" and the PQ-E-0716 message.
		JSONObject refused = row("TryConnectIOT", "{\"orgId\":\"pqorg\",\"apiKey\":\"a-pqorg-wrong\",\"authenticationToken\":\"pqtoken01\"}");
		assertEquals("false", refused.get("result"));
		assertEquals(MESSAGES.getString("PQ-E-0716"), refused.get("error_message"));
	}

	@Test
	public void deviceTypesAndDeviceIdsComeFromTheRegistry() throws Exception {
		JSONArray types = (JSONArray) row("GetAllIoTDeviceTypes", "{" + CREDENTIALS + "}").get("result");
		assertEquals(2, types.size());
		assertEquals("gateway", ((JSONObject) types.get(0)).get("deviceType"));
		assertEquals("Device", ((JSONObject) types.get(1)).get("classId"));
		// 27 sensors, 25 a page (api-page-size in iotplatformbridge.properties): the service follows the bookmark
		JSONArray ids = (JSONArray) row("GetAllDeviceIdsByDeviceType", "{" + CREDENTIALS + ",\"deviceType\":\"sensor\"}").get("result");
		// 27 ids means the second page was fetched and appended: 25 from the first page plus 2
		// from the second, with dev01 at index 0 and dev27 at index 26.
		assertEquals(27, ids.size());
		assertEquals("dev01", ((JSONObject) ids.get(0)).get("deviceId"));
		assertEquals("LINE1-PRESS", ((JSONObject) ids.get(0)).get("assetId"));
		assertEquals("dev27", ((JSONObject) ids.get(26)).get("deviceId"));
	}

	@Test
	public void savedConnectionsEventsAreDetectedAndParsedIntoAVariable() throws Exception {
		// A time-stamped name, so a variable left by an earlier run cannot satisfy the
		// VariableList check.
		String variable = "temp" + System.currentTimeMillis();
		assertEquals(MESSAGES.getString("PQ-I-0714"), row("SaveIoTIntegration", "{" + CREDENTIALS
				+ ",\"devices\":[{\"deviceType\":\"sensor\",\"deviceIds\":[\"dev02\"],\"eventTypes\":[\"status\"],\"numOfDeviceIds\":1}]}").get("result"));
		JSONObject saved = (JSONObject) row("EditIOTConnection", "{\"orgId\":\"pqorg\"}").get("result");
		// "1" marks the saved connection as connected; after DisconnectIOT the same field reads
		// "0".
		assertEquals("1", saved.get("connected_status"));
		assertTrue(row("GetAllIOTConnections", "{}").get("result").toString().contains("pqorg"));

		// The client id and topic name the organisation, type and device saved above, and the
		// event type status matches the saved eventTypes.
		MqttClient device = new MqttClient("tcp://localhost:1883", "d:pqorg:sensor:dev02", new MemoryPersistence());
		device.connect();
		for (int i = 1; i <= 3; i++) {
			// Publishes the values 21.5, 22.5 and 23.5 under the variable name, at QoS 1 and not
			// retained, more than a second apart.
			device.publish("iot-2/pqorg/type/sensor/id/dev02/evt/status/fmt/json",
					("{\"d\":{\"" + variable + "\":2" + i + ".5}}").getBytes("UTF-8"), 1, false);
			Thread.sleep(1100);
		}
		device.disconnect();
		// the new-file detection hands the collector's file to the parser; its variable is listed like an uploaded one's
		JSONObject variables = null;
		// Polls every 5 s, up to 60 times (about five minutes), and stops once the variable is
		// listed; variables starts null, so at least one poll always runs.
		for (int i = 0; i < 60 && (variables == null || !variables.containsKey(variable)); i++) {
			Thread.sleep(5000);
			variables = (JSONObject) row("VariableList", "{}").get("result");
		}
		assertTrue(variable + " not in " + variables, variables.containsKey(variable));

		// The connection is disconnected, connected again with the credentials, then deleted,
		// after which no connection is listed.
		assertEquals(MESSAGES.getString("PQ-I-0710"), row("DisconnectIOT", "{\"orgId\":\"pqorg\"}").get("result"));
		assertEquals("0", ((JSONObject) row("EditIOTConnection", "{\"orgId\":\"pqorg\"}").get("result")).get("connected_status"));
		assertEquals(MESSAGES.getString("PQ-I-0714"), row("ConnectIOT", "{" + CREDENTIALS + "}").get("result"));
		assertEquals(MESSAGES.getString("PQ-I-0712"), row("DeleteIoTConnection", "{\"orgId\":\"pqorg\"}").get("result"));
		assertEquals("[]", row("GetAllIOTConnections", "{}").get("result").toString());
	}

	/**
	 * Fails unless exactly one row came back, and the failure message carries the raw response
	 * body; on a non-200 status post returns null, so rows.size() throws instead.
	 */
	private JSONObject row(String service, String body) throws Exception {
		JSONArray rows = client.post(service, body, null, true);
		assertEquals(client.body, 1, rows.size());
		return (JSONObject) rows.get(0);
	}
}
