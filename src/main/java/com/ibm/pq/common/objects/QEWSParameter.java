/*
 * Key strings for QEWS analysis settings, such as acceptable and unacceptable levels, sigma,
 * number of points, run time, target, false alarm rate and type of control.
 */
package com.ibm.pq.common.objects;

public class QEWSParameter
{
  public static final String ACCEPTABLE_LEVEL="accept_level";
  public static final String UNACCEPTABLE_LEVEL="unaccept_level";
  public static final String SIGMA="sigma";
  public static final String NUMBER_POINTS="num_points";
  public static final String RUN_TIME="runtime";
  public static final String TARGET="target";
  public static final String FALSE_ALARM_RATE="false_alarm_rate";
  public static final String TYPE_OF_CONTROL="type_of_control";
  public static final String UNACCEPT_FACTOR_SIGMA="unaccept_factor_sigma";
  public static final String PARAMETERS="parameters";
}
