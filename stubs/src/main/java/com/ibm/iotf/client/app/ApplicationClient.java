/*
 * Stand-in for the IoT platform client (not available): an application's connection to the
 * platform. connect refuses an organization, API key or token that the registry does not accept
 * (com.ibm.iotf.client.Platform), then connects to the MQTT broker through Eclipse Paho;
 * subscribeToDeviceEvents subscribes to the device's event topic and hands each message to the event
 * callback as an Event.
 */
package com.ibm.iotf.client.app;

import com.ibm.iotf.client.Platform;

import java.io.IOException;
import java.util.Properties;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ApplicationClient {
	private final Properties props;
	private final String orgId;
	private final String appId;
	private final String authKey;
	private final String authToken;
	private final String authMethod;
	private MqttClient mqttClient;
	private volatile EventCallback eventCallback;

	public ApplicationClient(Properties props) {
		this.props = props;
		orgId = Platform.setting(props, null, "org", "Organization-ID");
		appId = Platform.setting(props, null, "id", "App-ID");
		authKey = Platform.setting(props, null, "auth-key", "API-Key");
		authToken = Platform.setting(props, null, "auth-token", "Authentication-Token");
		authMethod = Platform.setting(props, "apikey", "auth-method", "Authentication-Method");
	}

	/**
	 * This stub ignores autoRetry: a refused registry check or a failed broker connect throws at
	 * once, unlike the platform client, which keeps retrying when autoRetry is true.
	 */
	public void connect(boolean autoRetry) throws MqttException {
		try {
			if (Platform.authorize(props, orgId, authKey, authToken) == null) {
				throw new MqttSecurityException(MqttException.REASON_CODE_NOT_AUTHORIZED);
			}
		} catch (IOException e) {
			throw new MqttException(e);
		}
		String broker = Platform.setting(props, "tcp://localhost:1883", "mqtt-broker");
		mqttClient = new MqttClient(broker, "a:" + orgId + ":" + appId, new MemoryPersistence());
		mqttClient.setCallback(new MqttCallback() {
			public void connectionLost(Throwable cause) {
			}

			public void messageArrived(String topic, MqttMessage message) {
				// iot-2/<org>/type/<type>/id/<id>/evt/<event>/fmt/<format>
				String[] parts = topic.split("/");
				EventCallback callback = eventCallback;
				if (callback != null && parts.length == 10) {
					callback.processEvent(new Event(parts[3], parts[5], parts[7], parts[9], message.getPayload()));
				}
			}

			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(Boolean.parseBoolean(Platform.setting(props, "true", "Clean-Session")));
		mqttClient.connect(options);
	}

	public boolean isConnected() {
		return mqttClient != null && mqttClient.isConnected();
	}

	public void disconnect() {
		if (mqttClient == null) {
			return;
		}
		try {
			if (mqttClient.isConnected()) {
				mqttClient.disconnect();
			}
			mqttClient.close();
		} catch (MqttException e) {
			e.printStackTrace();
		}
		mqttClient = null;
	}

	public void setEventCallback(EventCallback callback) {
		this.eventCallback = callback;
	}

	public void subscribeToDeviceEvents(String deviceType, String deviceId, String event, String format, int qos)
			throws MqttException {
		mqttClient.subscribe(Platform.topic(orgId, deviceType, deviceId, event, format), qos);
	}

	public String getOrgId() {
		return orgId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAuthKey() {
		return authKey;
	}

	public String getDeviceId() {
		return appId;
	}

	public String getAuthMethod() {
		return authMethod;
	}
}
