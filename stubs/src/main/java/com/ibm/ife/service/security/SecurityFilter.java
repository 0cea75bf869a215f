/*
 * Stand-in for the maker's service framework (not available): makes the user the container signed in on
 * a request (or null) SecurityHelper's user while the request runs, for the services, the servlets and
 * the other filters alike (mapped first, to every URL).
 */
package com.ibm.ife.service.security;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SecurityFilter implements Filter {

	public void init(FilterConfig filterConfig) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		SecurityHelper.setUserId(((HttpServletRequest) request).getRemoteUser());
		try {
			chain.doFilter(request, response);
		} finally {
			SecurityHelper.setUserId(null);
		}
	}

	public void destroy() {
	}
}
