/*
 * Stand-in for the IoT platform client (not available): the error of a refused platform API call,
 * with its HTTP status code.
 */
package com.ibm.iotf.client;

public class IoTFCReSTException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int httpCode;

	public IoTFCReSTException(int httpCode, String message) {
		super(message);
		this.httpCode = httpCode;
	}

	public int getHttpCode() {
		return httpCode;
	}
}
