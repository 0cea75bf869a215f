/*
 * Stand-in for the maker's service framework (not available): the base of every REST service.
 * A service overrides what it answers; the rest does nothing.
 */
package com.ibm.ife.service.impl;

public class DefaultServiceImpl {

	public void init(Request request) {
	}

	public void doGet(GetRequest request, Response response) {
	}

	public void doCreate(CreateRequest request, Response response) {
	}
}
