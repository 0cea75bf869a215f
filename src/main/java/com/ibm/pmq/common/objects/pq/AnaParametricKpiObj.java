/*
 * Defines the string keys for parametric KPI records: a per-variable value and timestamp, two
 * scheme values and a violation type, with KPI_PQ matching AnaAttributeKpiObj.KPI_PQ.
 */
package com.ibm.pmq.common.objects.pq;

public class AnaParametricKpiObj {
	public static final String KPI_PQ = "kpi_pq";
	public static final String VARIABLE_NAME = "variable_name";
	public static final String VARIABLE_VAL = "variable_val";
	public static final String VARIABLE_TIMESTAMP = "variable_timestamp";
	public static final String SCHEME1_VAL = "scheme1_val";
	public static final String SCHEME2_VAL = "scheme2_val";
	public static final String VIOLATION_TYPE = "violation_type";
}
