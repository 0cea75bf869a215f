/*
 * Group card type names; P and A are single-letter forms matching the first letters of parametric
 * and attribute.
 */
package com.ibm.pq.common.objects;

public class GroupCardTypeDefinition
{
  //group card type
  public static final String PARAMETRIC = "parametric";
  public static final String ATTRIBUTE = "attribute";
  public static final String ATTRIBUTE_ADDING = "attribute_adding";
  public static final String PARAMETRIC_ADDING = "parametric_adding";
  public static final String P = "p";
  public static final String A = "a";
}
