/*
 * Defines the upper-case column keys of an attribute parameter file; they differ only by case from
 * the AnaAttributeProfileObj keys, and Java string matching treats them as different.
 */
package com.ibm.pmq.common.objects.pq;

public class AttributeParameterFileObj {
	public static final String RECORD_DETAIL = "record_detail";
	public static final String QEWS_ATTRIBUTE_NAME = "QEWS_ATTRIBUTE_NAME";
	public static final String QEWS_LAM0 = "QEWS_LAM0";
	public static final String QEWS_LAM1 = "QEWS_LAM1";
	public static final String QEWS_PROB = "QEWS_PROB";
	public static final String QEWS_NUMBER_OF_VINTAGES = "QEWS_NUMBER_OF_VINTAGES";
	public static final String QEWS_RUNDATE = "QEWS_RUNDATE";
}
