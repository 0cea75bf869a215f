/*
 * Holds one shared constant naming the UTF-8 character encoding for reuse.
 */
package com.ibm.iot.common.objects;

public class EncodeCommon {
       
	public final static String UTF_8  = "UTF-8";
}
