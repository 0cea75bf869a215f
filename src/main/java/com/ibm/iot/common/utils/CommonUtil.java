/*
 * Static helpers that join and split comma-separated strings and shift epoch times by the JVM
 * default zone's offset, including DST, taken at the given instant.
 */
package com.ibm.iot.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class CommonUtil {

	/**
	 * Builds ",a,b" by putting a comma before every element, then drops the first character, so
	 * [a, b] gives "a,b"; an empty list gives "" and a null list throws NullPointerException.
	 */
	public static String list2String(List<String> paramList) {
		String returnStr = "";

		if (paramList.isEmpty()) {
			return returnStr;
		} else {
			for (String strObject : paramList) {
				returnStr += "," + strObject;
			}
			return returnStr.substring(1);
		}

	}

	public static List<String> string2List(String paramStr) {

		List<String> returnList = new ArrayList<String>();

		// String.split drops trailing empty parts, so "a,,b," gives [a, , b], and "" gives a
		// one-element list holding an empty string.
		String[] strList = paramStr.split(",");
		returnList.addAll(Arrays.asList(strList));

		return returnList;
	}
	
	public static Date getUTCTime( Long millionSecond )
	{
		Calendar calendar = GregorianCalendar.getInstance();  
        calendar.setTimeInMillis(millionSecond);  
        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);  
        int dstOffset = calendar.get(Calendar.DST_OFFSET);  
        // Subtracts the offset in force at that instant: with UTC+8 and no DST, 28800000 ms is
        // taken off.
        calendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
		return calendar.getTime(); 
		
	}
	
	public static Date mapBackLocalTime(Long millionSecond) {

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeInMillis(millionSecond);
		int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        calendar.add(Calendar.MILLISECOND, -(zoneOffset + dstOffset));
		return calendar.getTime();
	}
	
	
	public static Long mapToUTCTime( Long millionSecond )
	{	
		 // mapping to UTC format
	    Calendar c = GregorianCalendar.getInstance();  
        c.setTimeInMillis(millionSecond);  
        int zoneOffset = c.get(Calendar.ZONE_OFFSET);  
        int dstOffset = c.get(Calendar.DST_OFFSET);  
        // Adds the offset, the opposite direction of getUTCTime; a null argument throws on
        // unboxing.
        millionSecond += (zoneOffset + dstOffset);
        
        return millionSecond;
	
	}
	
	public static Long getLocalTimeFromUTC( Date date )
	{
		Calendar calendar = GregorianCalendar.getInstance();
	    calendar.setTime(date);
	    int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);  
	    int dstOffset = calendar.get(Calendar.DST_OFFSET);  
	    // Shifts forward by the offset and returns epoch millis rather than a Date.
	    calendar.add(Calendar.MILLISECOND, zoneOffset + dstOffset); 
	    return calendar.getTimeInMillis();
	}
}
