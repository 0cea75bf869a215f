/*
 * Stand-in for the maker's JSON library (not available): an ArrayList that reads and writes JSON text.
 * The text work is done by json-simple.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

import org.json.simple.JSONValue;

public class JSONArray extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	public static JSONArray parse(String text) throws IOException {
		Object value = JSONObject.convert(JSONObject.parseValue(text));
		if (!(value instanceof JSONArray)) {
			throw new IOException("Not a JSON array: " + text);
		}
		return (JSONArray) value;
	}

	public String serialize() {
		return JSONValue.toJSONString(this);
	}

	@Override
	public String toString() {
		return serialize();
	}
}
