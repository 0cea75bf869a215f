/*
 * Stand-in for the IoT platform client (not available): a command sent to a device. The project's
 * callback only logs it.
 */
package com.ibm.iotf.client.app;

public class Command {
	private final String deviceType;
	private final String deviceId;
	private final String command;
	private final String payload;

	public Command(String deviceType, String deviceId, String command, String payload) {
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.command = command;
		this.payload = payload;
	}

	public String toString() {
		return "Command " + deviceType + ":" + deviceId + " - " + command + ": " + payload;
	}
}
