/*
 * Stand-in for the IoT platform client (not available): receives the device events (and commands)
 * an application client subscribed to.
 */
package com.ibm.iotf.client.app;

public interface EventCallback {

	void processEvent(Event e);

	void processCommand(Command cmd);
}
