/*
 * Names of the input file kinds: event, attribute and parameter files, plus IoT attribute and
 * variable data.
 */
package com.ibm.pq.common.objects;

public class FileTypeDefinition
{
  public static final String EVENT = "event";
  public static final String ATTRIBUTE_EVENT = "attribute_event";
  public static final String ATTRIBUTE_PARAMETER = "attribute_parameter";
  public static final String PARAMETER = "parameter";
  public static final String IOT_ATTRIBUTE = "iot_attribute";
  public static final String IOT_VARIABLE = "iot_variable";
}
