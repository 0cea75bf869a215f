package com.ibm.pq.common.objects;

/**
 * Keys for variable job parameters. Most values match AttributeJobParameter, and RUNTIME equals
 * QEWSParameter.RUN_TIME.
 */
public class VariableJobParameter
{
  public static final String VARIABLE_NAME = "variablename";   //variable name
  public static final String VARIABLE_LIST = "variablelist";
  public static final String DIMENSION_LIST = "dimensionlist"; //dimension list
  public static final String DIMENSION_VALUE_LIST = "dimensionvallist"; //dimension value list
  public static final String TENANT = "tenantid";
  public static final String USER_NAME = "username"; //user name
  public static final String EVENT_FILE_LIST = "eventfilelist"; //event file list
  public static final String FILE_NAME = "filename"; //file name
  public static final String TIMESTAMP ="timestamp"; //timestamp
  public static final String KAFKA_HOST = "kafkahost";
  public static final String KAFKA_PORT = "kafkaport";
  public static final String PARAMETERS = "parameters";
  public static final String PERIODICAL_FLAG ="periodicalflag"; //periodical flag
  public static final String COLLECTING_FLAG ="collectingflag"; //collecting flag
  public static final String LAST_RUNTIME = "lastruntime"; //last time collect data. timestamp 
  public static final String RUNTIME = "runtime"; //this time start collect data. timestamp
}
