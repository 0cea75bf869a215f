/*
 * Defines the mixed-case column keys of a parametric parameter file.
 */
package com.ibm.pmq.common.objects.pq;

public class ParametricParameterFileObj {
	public final static String RECORD_DETAIL = "record_detail";
	/**
	 * The text keeps this exact case, such as QEWS_Variable, and differs from the lower-case keys
	 * in AnaParametricProfileObj and ParametricTargetObj, so case-sensitive lookups do not match
	 * across them.
	 */
	public final static String QEWS_VARIABLE = "QEWS_Variable";
	public final static String QEWS_TARGET = "QEWS_Target";
	public final static String QEWS_ACCEPT_LEVEL = "QEWS_Accept_Level";
	public final static String QEWS_UNACCEPT_LEVEL = "QEWS_Unaccept_Level";
	public final static String QEWS_SIGMA = "QEWS_Sigma";
	public final static String QEWS_TYPE_OF_CONTROL = "QEWS_Type_of_Control";
	public final static String QEWS_FALSE_ALARM_RATE = "QEWS_False_Alarm_Rate";
	public final static String QEWS_NUM_OF_POINTS = "QEWS_Number_of_Points";
	public final static String QEWS_RUNTIME = "QEWS_Runtime";
}
