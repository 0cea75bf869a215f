/*
 * Job run status codes: single digits 0 to 5 mark progress stages, and each two-digit code ending
 * in 9 marks a failure at the stage named by its first digit, so 29 is a QEWS error.
 */
package com.ibm.pq.common.objects;

public class ExecutionStatus
{
  public static final String INITIAL="0";
  public static final String CALL_QEWS_SPARK_JOB="1";
  public static final String QEWS_COMPLETE="2";
  public static final String ETL_START="3";
  public static final String ETL_COMPLETE="4";
  public static final String RERUN_ERROR="5";
  
  public static final String INITIAL_ERROR="09";
  public static final String CALL_QEWS_SPARK_BEFORE_ERRROR="19";
  public static final String QEWS_ERROR="29";
  public static final String CALL_ETL_BEFORE_ERROR="39";
  public static final String ETL_ERROR="49";
}
