/*
 * Defines the string keys for attribute KPI records. KPI_PQ holds the same text as
 * AnaAttributeKpiObj's sibling AnaParametricKpiObj.KPI_PQ, and the other keys name per-vintage
 * fields such as counts, rates, cumulative percentages and the violation. The class holds
 * constants only and has no behavior.
 */
package com.ibm.pmq.common.objects.pq;

public class AnaAttributeKpiObj {
	public static final String KPI_PQ = "kpi_pq";
	public static final String QEWS_ATTRIBUTE_NAME = "qews_attribute_name ";
	public static final String VINTAGE_NO = "vintage_no";
	public static final String VINTAGE_DATE = "vintage_date";
	public static final String PRODUCED_QTY = "produced_qty";
	public static final String TESTED_QTY = "tested_qty";
	public static final String FAILED_QTY = "failed_qty";
	public static final String FAILURE_RATE = "failure_rate";
	public static final String CUSUM = "cusum";
	public static final String FAILURE_RATE_VS_PRODUCED = "failure_rate_vs_produced";
	public static final String PCT_FAILED = "pct_failed";
	public static final String PCT_FAILED_CUMULATE = "pct_failed_cumulate";
	public static final String PCT_TESTED_CUMULATE = "pct_tested_cumulate";
	public static final String VIOLATION = "violation";
}
