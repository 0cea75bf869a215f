/*
 * Charset name for code that needs UTF-8 by name.
 */
package com.ibm.pq.common.objects;

public class EncodeCommon
{
  public static final String UTF_8 = "UTF-8";
}
