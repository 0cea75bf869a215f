/*
 * Stand-in for the maker's service framework (not available): a GET call to a service.
 */
package com.ibm.ife.service.impl;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GetRequest extends Request {
	public GetRequest(List<Object> body, Map<String, Object> namedParameters, Map<String, Object> headers, Locale locale) {
		super(body, namedParameters, headers, locale);
	}
}
