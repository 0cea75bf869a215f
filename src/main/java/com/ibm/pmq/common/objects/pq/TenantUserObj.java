/*
 * Defines keys for tenant users, their job commands and their job status.
 */
package com.ibm.pmq.common.objects.pq;

public class TenantUserObj {
	public static final String TENANT_PASSWORD = "tenant_password";
	public static final String USER_INFO = "user_info";
	public static final String USER_NAME = "user_name";
	public static final String TENANT_ID = "tenant_id";
	public static final String USER_ID = "user_id";
	public static final String JOB_TYPE = "job_type";
	public static final String PERIOD_ANA = "period_ana";
	public static final String COMMAND_INFO = "command_info";
	public static final String JOB_STATUS = "job_status";
	public static final String HOST_NAME = "host_name";
	/**
	 * PARAMETRIC, ATTRIBUTE and FILE_PARSE hold job kind words; PARAMETRIC and ATTRIBUTE are the
	 * kinds named in the comment on RUNNING.
	 */
	public static final String PARAMETRIC = "parametric";
	public static final String ATTRIBUTE = "attribute";
	public static final String FILE_PARSE = "file_parse";
	public static final String RUNNING = "running"; // for parametric or attribute
	/**
	 * Holds a status word, like RUNNING.
	 */
	public static final String WAITING = "waiting";
	public static final String USING_FILES = "using_files";
}
