package com.ibm.pq.common.objects;

/**
 * Values are plain display text, so editing one changes both what users see and which string
 * comparisons match.
 */
public class NotificationMsgTopic
{
  public static final String FILE_UPLOAD="File Uploaded"; //File Uploading notification
  public static final String MISSING_PARAMETER="Missing Parameters"; //Missing Parameter notification
  public static final String VARIABLE_TYPES_ADDED="Variable Types Added"; //Variables is loaded successfully.
  public static final String VARIABLE_ANALYSIS_COMPLETE="Variable Analysis Completed"; //At least one variable has been fully processed and is ready for qews process
  public static final String ERRORS_FOUND="Errors Found"; //error message for parse the variable
  public static final String FILE_DELETED="File Deleted"; //File deleted notification
  
  //notification type
  public static final String SYSTEM="System"; //System type for notification
  public static final String WARNING="Warning"; //Warning type for notification
  public static final String INFO="Information"; //Information type for notification
}
