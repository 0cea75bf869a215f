/*
 * Refresh flag values for notifications about files, variables and attributes.
 */
package com.ibm.pq.common.objects;

public class NotificationRefreshFlag
{
  public static final String FILE="file";
  public static final String VARIABLE="variable";
  public static final String ATTRIBUTE="attribute";
}
