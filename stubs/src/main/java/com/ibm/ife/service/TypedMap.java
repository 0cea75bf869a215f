/*
 * Stand-in for the maker's service framework (not available): one row of a service's input or output.
 */
package com.ibm.ife.service;

import java.util.HashMap;

import com.ibm.json.java.JSONObject;

public class TypedMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public TypedMap() {
	}

	public TypedMap(PropertyDefinitions definitions) {
	}

	/** The row as JSON; nested maps and lists become JSONObject and JSONArray. */
	public JSONObject toJSON() {
		return (JSONObject) JSONObject.convert(this);
	}
}
