/*
 * Defines keys for uploaded file records: the file names, type, upload status and time, and
 * per-record details such as timestamp, variable, dimension, parameter and attribute name.
 */
package com.ibm.pmq.common.objects.pq;

public class FileConfigObj {
	public static final String FILE_INFO = "file_info";
	public static final String COLUMN_CLUSTER = "column_cluster";
	public static final String FILE_NAME_PQ = "file_name_pq";
	public static final String FILE_NAME_USER = "file_name_user";
	public static final String FILE_TYPE = "file_type";
	public static final String UPLOAD_STATUS = "upload_status";
	public static final String PROCESS_INFO = "process_info";
	public static final String RECORD = "record";
	public static final String UPLOAD_TIME = "upload_time";
	public static final String TIMESTAMP = "timestamp";
	/**
	 * VARIABLE_NAME and ATTRIBUTE_NAME hold the same text as the like-named keys in
	 * ExecutionStatusObj.
	 */
	public static final String VARIABLE_NAME = "variable_name";
	public static final String DIMENSION = "dimension";
	public static final String PARAMETER = "parameter";
	public static final String ATTRIBUTE_NAME = "attribute_name";
}
