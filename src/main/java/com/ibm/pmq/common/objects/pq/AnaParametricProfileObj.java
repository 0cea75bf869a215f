/*
 * Defines the string keys for parametric profile records; PROFILE_PQ, FORGIVENESS, RCUN and
 * SEVERITY hold the same text as the like-named keys in AnaAttributeProfileObj.
 */
package com.ibm.pmq.common.objects.pq;

public class AnaParametricProfileObj {
	public static final String PROFILE_PQ = "profile_pq";
	public static final String VARIABLE_NAME = "variable_name";
	public static final String THRESHOLD_UPPER = "threshold_upper";
	public static final String THRESHOLD_LOWER = "threshold_lower";
	public static final String FORGIVENESS = "forgiveness";
	public static final String RC = "rc";
	public static final String RCUN = "rcun";
	public static final String SEVERITY = "severity";
	public static final String LASTBADPTVALUE = "lastbadptvalue";
	/**
	 * TARGET, SIGMA, ACCEPT_LEVEL, UNACCEPT_LEVEL and TYPE_OF_CONTROL hold the same text as the
	 * matching QEWS_ keys in ParametricTargetObj.
	 */
	public static final String TARGET = "target";
	public static final String SIGMA = "sigma";
	public static final String ACCEPT_LEVEL = "accept_level";
	public static final String UNACCEPT_LEVEL = "unaccept_level";
	public static final String TYPE_OF_CONTROL = "type_of_control";
	public static final String FALSE_ALARM_RATE = "false_alarm_rate";
	public static final String UNACCEPT_FACTOR_SIGMA = "unaccept_factor_sigma";
	/**
	 * Differs from ParametricTargetObj.QEWS_NUM_OF_POINTS, whose text is number_of_points, so the
	 * two keys cannot stand in for each other.
	 */
	public static final String NUM_POINTS = "num_points";
	public static final String RUNTIME = "runtime";
	public static final String LASTBADPTINDEX = "lastbadptindex";
	public static final String RESULT_RECORD = "result_record";
	public static final String VARIABLE_COLOR = "variable_color";
}
