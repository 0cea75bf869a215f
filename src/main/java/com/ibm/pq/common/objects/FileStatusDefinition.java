/*
 * Display strings for where an uploaded file stands: collecting, parsing, or the parse outcome.
 */
package com.ibm.pq.common.objects;

public class FileStatusDefinition
{
  public static final String PARSING = "Parsing..."; //parsing
  public static final String PARSER_SUCCEED = "parser succeed"; //parser succeed
  public static final String PARSER_FAILED = "parser failed"; //parser failed
  public static final String COLLECTING_PARSING = "Collecting & Parsing...";
  public static final String COLLECTING = "Collecting...";
}
