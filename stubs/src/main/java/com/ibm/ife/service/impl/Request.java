/*
 * Stand-in for the maker's service framework (not available): what a service gets from one HTTP call.
 */
package com.ibm.ife.service.impl;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ibm.ife.service.PropertyDefinitions;

public class Request {
	private final List<Object> body;
	private final Map<String, Object> namedParameters;
	private final Map<String, Object> headers;
	private final Locale locale;
	private final PropertyDefinitions propertyDefinitions = new PropertyDefinitions();

	public Request(List<Object> body, Map<String, Object> namedParameters, Map<String, Object> headers, Locale locale) {
		this.body = body;
		this.namedParameters = namedParameters;
		this.headers = headers;
		this.locale = locale;
	}

	/** The rows of the request body, each a TypedMap. */
	public List<Object> getBody() {
		return body;
	}

	public Map<String, Object> getNamedParameters() {
		return namedParameters;
	}

	public Map<String, Object> getHeaders() {
		return headers;
	}

	public Locale getLocale() {
		return locale;
	}

	public PropertyDefinitions getPropertyDefinitions() {
		return propertyDefinitions;
	}
}
