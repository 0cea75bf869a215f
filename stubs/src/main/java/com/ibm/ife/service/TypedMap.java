/*
 * Stand-in for the maker's service framework (not available): one row of a service's input or output.
 */
package com.ibm.ife.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class TypedMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public TypedMap() {
	}

	public TypedMap(PropertyDefinitions definitions) {
	}

	/** The row as JSON; nested maps and lists become JSONObject and JSONArray. */
	public JSONObject toJSON() {
		return (JSONObject) toJSONValue(this);
	}

	@SuppressWarnings("rawtypes")
	private static Object toJSONValue(Object value) {
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Object e : ((Map) value).entrySet()) {
				Map.Entry entry = (Map.Entry) e;
				obj.put(String.valueOf(entry.getKey()), toJSONValue(entry.getValue()));
			}
			return obj;
		}
		if (value instanceof List) {
			JSONArray arr = new JSONArray();
			for (Object o : (List) value) {
				arr.add(toJSONValue(o));
			}
			return arr;
		}
		return value;
	}
}
