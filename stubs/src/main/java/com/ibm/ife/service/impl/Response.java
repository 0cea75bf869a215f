/*
 * Stand-in for the maker's service framework (not available): the rows a service answers. A row is
 * taken as it is when added (a copy, nested lists and maps too): services clear or reuse what they
 * added afterwards.
 */
package com.ibm.ife.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.ife.service.TypedMap;

public class Response {
	private final List<TypedMap> rows = new ArrayList<TypedMap>();

	public void addRow(TypedMap row) {
		TypedMap copy = new TypedMap();
		for (java.util.Map.Entry<Object, Object> e : row.toJSON().entrySet()) {
			copy.put(String.valueOf(e.getKey()), e.getValue());
		}
		rows.add(copy);
	}

	public List<TypedMap> getRows() {
		return rows;
	}
}
