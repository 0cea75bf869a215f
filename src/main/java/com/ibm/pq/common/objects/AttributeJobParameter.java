package com.ibm.pq.common.objects;

/**
 * Keys used in job parameter JSON for attribute jobs. Most values equal those in
 * VariableJobParameter, so either class names the same key.
 */
public class AttributeJobParameter
{
  public static final String ATTRIBUTE_NAME = "attributename";   //attribute name
  public static final String ATTRIBUTE_LIST = "attributelist";  //attribute list
  public static final String DIMENSION_LIST = "dimensionlist"; //dimension list
  public static final String DIMENSION_VALUE_LIST = "dimensionvallist"; //dimension value list
  
  public static final String TENANT = "tenantid"; //tenant id
  public static final String USER_NAME = "username"; //user name
  public static final String EVENT_FILE_LIST = "eventfilelist"; //event file list
  public static final String KAFKA_HOST = "kafkahost"; //kafka host
  public static final String KAFKA_PORT = "kafkaport"; //kafka port
    
  /**
   * Same string as QEWSParameter.PARAMETERS and VariableJobParameter.PARAMETERS.
   */
  public static final String PARAMETERS = "parameters"; //parameters for job
  public static final String LAM0 = "lam0"; //initial lambda for ewma
  public static final String LAM1 = "lam1"; //initial lambda for ewma
  public static final String PROB = "prob"; //probability for null hypotheses
  public static final String NUMBER_OF_VINTAGES = "numberofvintages";
  
  public static final String RUNDATE = "rundate"; //data processed by how many date
  public static final String FILE_NAME = "filename"; //file name
  public static final String TIMESTAMP ="timestamp"; //timestamp
  
  public static final String PERIODICAL_FLAG ="periodicalflag"; //periodical flag
  public static final String COLLECTING_FLAG ="collectingflag"; //collecting flag
}
