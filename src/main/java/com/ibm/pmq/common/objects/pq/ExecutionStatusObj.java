/*
 * Defines keys for execution status records: a variable or attribute, a runtime, a dimension
 * column and its value, plus status, detail, type, update time and error text.
 */
package com.ibm.pmq.common.objects.pq;

public class ExecutionStatusObj {
	public static final String VARIABLE_NAME = "variable_name";
	public static final String ATTRIBUTE_NAME = "attribute_name";
	public static final String RUNTIME = "runtime";
	/**
	 * The constant name and its text order the words differently: COLUMN_NAME_DIM holds
	 * dim_column_name.
	 */
	public static final String COLUMN_NAME_DIM = "dim_column_name";
	public static final String DIM_COLUMN_VALUE = "dim_column_value";
	public static final String EXECUTION_STATUS = "execution_status";
	public static final String EXECUTION_DETAIL = "execution_detail";
	public static final String EXECUTION_TYPE = "execution_type";
	public static final String UPDATE_TIME = "update_time";
	public static final String ERROR_MSG = "error_msg";
}
