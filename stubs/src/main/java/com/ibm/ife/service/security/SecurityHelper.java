/*
 * Stand-in for the maker's service framework (not available): the user the container signed in on the
 * current request, or null for a caller that did not sign in.
 */
package com.ibm.ife.service.security;

public class SecurityHelper {
	private static final SecurityHelper INSTANCE = new SecurityHelper();
	private static final ThreadLocal<String> USER = new ThreadLocal<String>();

	public static SecurityHelper getInstance() {
		return INSTANCE;
	}

	/** Set for the current request by the framework's filter; null when nobody signed in. */
	public static void setUserId(String userId) {
		USER.set(userId);
	}

	public String getUserId() {
		return USER.get();
	}
}
