/*
 * Maps numeric status codes, held as the strings "1" to "4", to the color words GREEN, YELLOW, RED
 * and BLUE, and holds the Error and Analyzing status labels.
 */
package com.ibm.pq.common.objects;

public class StatusColorDefinition
{
  /**
   * These constants hold numeric codes as strings; getActualColor turns them into words, so GREY's
   * code "1" comes out as GREEN.
   */
  public static final String BLUE="4";
  public static final String RED="3";
  public static final String YELLOW="2";
  public static final String GREY ="1";
  
  public static final String Error ="Error";
  public static final String Analyzing = "Analyzing";
  
  public static final String ALERT="RED";
  public static final String CAUTION="YELLOW";
  public static final String ACCEPTABLE="GREEN";
  public static final String ALERT_BUT_IMPROVING = "BLUE";
  
  public static String getActualColor(String colorNum)
  {
    String colorStr = "";
    // A non-numeric code, or null, throws NumberFormatException here.
    switch(Integer.valueOf(colorNum))
    {
      case 1:
        colorStr = StatusColorDefinition.ACCEPTABLE;
        break;
      case 2:
        colorStr = StatusColorDefinition.CAUTION;
        break;
      case 3:
        colorStr = StatusColorDefinition.ALERT;
        break;
      case 4:
        colorStr = StatusColorDefinition.ALERT_BUT_IMPROVING;
        break;
      // Codes outside 1 to 4, such as "7", are shown as GREEN, the same as code 1.
      default:
        colorStr = StatusColorDefinition.ACCEPTABLE;
    }
    
    return colorStr;
  }
}
