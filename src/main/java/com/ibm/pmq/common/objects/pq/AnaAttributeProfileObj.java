/*
 * Defines the string keys for attribute profile records, next to AnaAttributeKpiObj; it holds
 * constants only.
 */
package com.ibm.pmq.common.objects.pq;

public class AnaAttributeProfileObj {
	public static final String PROFILE_PQ = "profile_pq";
	/**
	 * Holds the same text as AnaAttributeKpiObj.QEWS_ATTRIBUTE_NAME, so both classes address the
	 * attribute name with one identical key.
	 */
	public static final String QEWS_ATTRIBUTE_NAME = "qews_attribute_name ";
	/**
	 * These five QEWS keys are lower-case forms of the AttributeParameterFileObj keys; Java string
	 * comparison is case-sensitive, so the two sets never match each other.
	 */
	public static final String QEWS_LAM0 = "qews_lam0";
	public static final String QEWS_LAM1 = "qews_lam1";
	public static final String QEWS_PROB = "qews_prob";
	public static final String QEWS_NUMBER_OF_VINTAGES = "qews_number_of_vintages";
	public static final String QEWS_RUNDATE = "qews_rundate";
	public static final String THRESHOLD = "threshold";
	public static final String FORGIVENESS = "forgiveness";
	public static final String K = "k";
	public static final String RCUN = "rcun";
	public static final String SEVERITY = "severity";
	public static final String ATTRIBUTE_COLOR = "attribute_color";
	public static final String LAST_BAD_POINT = "last_bad_point";
	public static final String SUP_ALARM1_FLAG = "sup_alarm1_flag";
	public static final String SUP_ALARM2_FLAG = "sup_alarm2_flag";
	public static final String SEVERITY_SUP_ALARM1 = "severity_sup_alarm1";
	public static final String SEVERITY_SUP_ALARM2 = "severity_sup_alarm2";
}
