/*
 * Stand-in for the IoT platform client (not available): one device event as it arrived, with the
 * device type, device id, event and format taken from its topic and the time it arrived.
 */
package com.ibm.iotf.client.app;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;

public class Event {
	private final String deviceType;
	private final String deviceId;
	private final String event;
	private final String format;
	private final String payload;
	private final DateTime timestamp = new DateTime();

	public Event(String deviceType, String deviceId, String event, String format, byte[] payload) {
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.event = event;
		this.format = format;
		this.payload = new String(payload, StandardCharsets.UTF_8);
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getEvent() {
		return event;
	}

	public String getFormat() {
		return format;
	}

	public String getPayload() {
		return payload;
	}

	public DateTime getTimestamp() {
		return timestamp;
	}

	public String toString() {
		return "Event [" + timestamp + "] " + deviceType + ":" + deviceId + " - " + event + ": " + payload;
	}
}
