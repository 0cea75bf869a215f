/*
 * Defines keys for IoT received-data configuration: organization, device type and column name,
 * plus producer server, cycle start and produce times, and two parsing markers.
 */
package com.ibm.pmq.common.objects.pq;

public class IotReceiveDataObj {
	
	public static final String CONFIG_INFO = "config_info";
	
	public static final String ORG_ID = "org_id";
	public static final String DEVICE_TYPE = "device_type";
	public static final String COLUMN_NAME = "column_name";
	
	public static final String PRODUCE_SERVER = "produce_server";
	public static final String CYCLE_START_TIME = "cycle_start_time";
	public static final String PRODUCE_TIME = "produce_time";
	public static final String PART_PARSED = "part_parsed";
	public static final String IS_PARSED = "is_parsed";
}
