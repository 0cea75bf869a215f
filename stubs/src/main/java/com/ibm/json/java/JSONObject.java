/*
 * Stand-in for the maker's JSON library (not available): a HashMap that reads and writes JSON text.
 * The text work is done by json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONObject extends HashMap<Object, Object> {
	private static final long serialVersionUID = 1L;

	public static JSONObject parse(String text) throws IOException {
		Object value = convert(parseValue(text));
		if (!(value instanceof JSONObject)) {
			throw new IOException("Not a JSON object: " + text);
		}
		return (JSONObject) value;
	}

	static Object parseValue(String text) throws IOException {
		try {
			return new JSONParser().parse(text);
		} catch (ParseException e) {
			throw new IOException("Invalid JSON: " + e, e);
		} catch (RuntimeException e) {
			throw new IOException("Invalid JSON: " + e, e);
		}
	}

	/** Maps and lists (json-simple's, or any) become JSONObject and JSONArray, as callers cast them. */
	@SuppressWarnings("rawtypes")
	public static Object convert(Object value) {
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Object e : ((Map) value).entrySet()) {
				Map.Entry entry = (Map.Entry) e;
				obj.put(String.valueOf(entry.getKey()), convert(entry.getValue()));
			}
			return obj;
		}
		if (value instanceof java.util.List) {
			JSONArray arr = new JSONArray();
			for (Object o : (java.util.List) value) {
				arr.add(convert(o));
			}
			return arr;
		}
		return value;
	}

	public String serialize() {
		return JSONValue.toJSONString(this);
	}

	@Override
	public String toString() {
		return serialize();
	}
}
