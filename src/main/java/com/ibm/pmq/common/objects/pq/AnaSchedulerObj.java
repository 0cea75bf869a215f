/*
 * Defines the string keys for scheduler configuration records.
 */
package com.ibm.pmq.common.objects.pq;

public class AnaSchedulerObj {
	public static final String CONFIG_INFO = "config_info";
	public static final String OBJECT_TYPE = "object_type";
	public static final String EXE_INTERVAL = "exe_interval";
	public static final String LAST_ANA_FILE = "last_ana_file";
	public static final String LAST_ANA_PARAMETER = "last_ana_parameter";
	public static final String LAST_ANA_STATUS = "last_ana_status";
	/**
	 * Unlike the key constants, START and COMPLETE hold status codes as strings, so they compare
	 * by text, not by number.
	 */
	public static final String ANA_STATUS_START = "0";
	public static final String ANA_STATUS_COMPLETE = "4";
	public static final String LAST_ANA_TIME = "last_ana_time";
	public static final String TIME_ZONE = "timezone";
}
