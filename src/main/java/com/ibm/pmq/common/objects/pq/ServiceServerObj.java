/*
 * Defines the two keys for service server records: server info and server name.
 */
package com.ibm.pmq.common.objects.pq;

public class ServiceServerObj {
	public final static String SERVER_INFO = "server_info";
	public final static String SERVER_NAME = "server_name";
}
