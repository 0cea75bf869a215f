/*
 * Defines keys for parametric target records, grouped as the top layer, a variable index with
 * dimension, status and messages, and the card detail settings.
 */
package com.ibm.pmq.common.objects.pq;

public class ParametricTargetObj {
	// top layer
	public final static String RECORD_DETAIL = "record_detail";
	
	// variable index
	public final static String VARIABLE_NAME = "variable_name";
	public final static String DIMENSION_NAME = "dim_name";
	public final static String DIMENSION_VALUE = "dim_value";
	public final static String STATUS = "status";
	/**
	 * The STATUS_ constants hold status words, not field names; STATUS_JOB_STARTED contains a
	 * space, so any comparison has to keep it.
	 */
	public final static String STATUS_INITIAL = "initial";
	public final static String STATUS_JOB_STARTED = "job started";
	public final static String STATUS_FAILED = "failed";
	public final static String STATUS_SUCCEEDED = "succeeded";
	public final static String STATUS_COMPLETED = "completed";
	public final static String ERROR_MSG = "error_message";
	public final static String WARNING_MSG = "warning_message";
	
	// card detail
	public final static String QEWS_TARGET = "target";
	public final static String QEWS_ACCEPT_LEVEL = "accept_level";
	public final static String QEWS_UNACCEPT_LEVEL = "unaccept_level";
	public final static String QEWS_SIGMA = "sigma";
	public final static String QEWS_TYPE_OF_CONTROL = "type_of_control";
	public final static String QEWS_MODE = "mode";
	/**
	 * The constant name differs from its text: QEWS_SPEC holds spec_deviation.
	 */
	public final static String QEWS_SPEC = "spec_deviation";
	public final static String QEWS_LIMITATION = "limitation";
	public final static String QEWS_NUM_OF_POINTS = "number_of_points";
	public final static String RUNTIME = "runtime";
	/**
	 * Kept apart from QEWS_NUM_OF_POINTS, which has its own text, number_of_points.
	 */
	public final static String ACTUAL_POINTS = "actual_points";
}
