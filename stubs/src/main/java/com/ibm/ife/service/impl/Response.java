/*
 * Stand-in for the maker's service framework (not available): the rows a service answers.
 */
package com.ibm.ife.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.ibm.ife.service.TypedMap;

public class Response {
	private final List<TypedMap> rows = new ArrayList<TypedMap>();

	public void addRow(TypedMap row) {
		rows.add(row);
	}

	public List<TypedMap> getRows() {
		return rows;
	}
}
