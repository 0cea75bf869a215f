/*
 * Holds IoT connection key names in mutable static fields that start as literals and can be
 * replaced from server configuration by setAllColumnNames. Every caller shares these fields, so
 * values read before that call are the initial literals, and values read after it reflect the last
 * server name passed.
 */
package com.ibm.pmq.common.objects.pq;

import com.ibm.pmq.common.utils.ConfigProperties;

public class IotConnectionObj {
	/**
	 * Not final, unlike the keys in the sibling classes, because setAllColumnNames reassigns each
	 * one.
	 */
	public static String CONNECTION_INFO = "connection_info";
	public static String CLIENT_ID = "client_id";
	public static String ORG_ID = "org_id";
	public static String API_KEY = "api_key";
	public static String AUTHENTICATION_TOKEN = "auth_token";
	public static String DEVICE_INFO = "devices";
	public static String DEVICE_TYPE = "deviceType";
	public static String DEVICE_ID = "deviceIds";
	public static String EVENT_TYPE = "eventTypes";
	public static String PARSER_INTERVAL = "parser_interval";
	public static String CONNECTED_STATUS = "connected_status";
	public static String DISCONNECT_DATE = "disconnect_date";
	
	/**
	 * Reassigns every field through ConfigProperties.getPropertyValue, passing serverName, a
	 * property key and a second string; a later call with another server name overwrites all of
	 * them for every caller.
	 */
	public static void setAllColumnNames(String serverName) {
		CONNECTION_INFO = ConfigProperties.getPropertyValue(serverName, "connection_info", "connection_info");
		
		ORG_ID = ConfigProperties.getPropertyValue(serverName, "org_id", "org_id");
		API_KEY = ConfigProperties.getPropertyValue(serverName, "api_key", "api_key");
		AUTHENTICATION_TOKEN = ConfigProperties.getPropertyValue(serverName, "auth_token", "auth_token");
		// Both strings passed here are device_info, while the initializer is devices, so this call
		// can replace the initial value with different text.
		DEVICE_INFO = ConfigProperties.getPropertyValue(serverName, "device_info", "device_info");
		DEVICE_TYPE = ConfigProperties.getPropertyValue(serverName, "deviceType", "deviceType");
		DEVICE_ID = ConfigProperties.getPropertyValue(serverName, "deviceIds", "deviceIds");
		EVENT_TYPE = ConfigProperties.getPropertyValue(serverName, "eventTypes", "eventTypes");
		
		// Looks up file_interval, not the parser_interval text used as this field's initializer
		// and as the call's last argument.
		PARSER_INTERVAL = ConfigProperties.getPropertyValue(serverName, "file_interval", "parser_interval");
		CONNECTED_STATUS = ConfigProperties.getPropertyValue(serverName, "connected_status", "connected_status");
		DISCONNECT_DATE = ConfigProperties.getPropertyValue(serverName, "disconnect_date", "disconnect_date");
		
		CLIENT_ID = ConfigProperties.getPropertyValue(serverName, "client_id", "client_id");
	}
}
