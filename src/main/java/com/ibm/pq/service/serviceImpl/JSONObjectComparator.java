/*
 * Orders JSON objects by their deviceType or deviceId string, ascending or, when reverse is set,
 * descending; for any other sortBy key both values stay empty, so every pair compares equal.
 */
package com.ibm.pq.service.serviceImpl;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

public class JSONObjectComparator implements Comparator {
	String sortBy;
	boolean reverse;
	
	public JSONObjectComparator(String sortBy, boolean reverse){
		this.sortBy = sortBy;
		this.reverse = reverse;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		JSONObject item1 = (JSONObject) o1;
		JSONObject item2 = (JSONObject) o2;
		
		String value1 = "", value2 = "";
		if (sortBy.equals("deviceType") || sortBy.equals("deviceId")) {
		 value1 = (String) item1.get(sortBy);
		 value2 = (String) item2.get(sortBy);
		}
		if (!reverse)
			return value1.compareTo(value2);
		else
			return value2.compareTo(value1);
	}

}
