/*
 * Stand-in for the maker's service framework (not available): the servlet that makes the services
 * reachable at /services/<Name>. The names and classes come from services.properties on the class path.
 * POST: init, then doCreate with the JSON body (an object or an array of objects) as rows.
 * GET: init, then doGet with the query parameters as named parameters and as the one row.
 * The rows are answered as a JSON array; an exception a service lets out gives status 500.
 */
package com.ibm.ife.service.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.ife.service.TypedMap;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class ServiceDispatcherServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(ServiceDispatcherServlet.class.getName());
	private final Properties services = new Properties();

	@Override
	public void init() throws ServletException {
		InputStream in = getClass().getClassLoader().getResourceAsStream("services.properties");
		if (in == null) {
			throw new ServletException("services.properties is not on the class path");
		}
		try {
			services.load(in);
			in.close();
		} catch (IOException e) {
			throw new ServletException(e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		DefaultServiceImpl service = lookup(req, resp);
		if (service == null) {
			return;
		}
		String text = read(req).trim();
		List<Object> body = new ArrayList<Object>();
		try {
			if (text.startsWith("[")) {
				for (Object o : JSONArray.parse(text)) {
					body.add(toRow((Map<?, ?>) o));
				}
			} else if (!text.isEmpty()) {
				body.add(toRow(JSONObject.parse(text)));
			}
		} catch (Exception e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON body: " + e.getMessage());
			return;
		}
		CreateRequest request = new CreateRequest(body, parameters(req), headers(req), req.getLocale());
		Response response = new Response();
		try {
			service.init(request);
			service.doCreate(request, response);
		} catch (RuntimeException e) {
			fail(req, resp, e);
			return;
		}
		answer(resp, response);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		DefaultServiceImpl service = lookup(req, resp);
		if (service == null) {
			return;
		}
		Map<String, Object> parameters = parameters(req);
		List<Object> body = new ArrayList<Object>();
		body.add(toRow(parameters));
		GetRequest request = new GetRequest(body, parameters, headers(req), req.getLocale());
		Response response = new Response();
		try {
			service.init(request);
			service.doGet(request, response);
		} catch (RuntimeException e) {
			fail(req, resp, e);
			return;
		}
		answer(resp, response);
	}

	/** A new instance of the service named by the path, or null after answering 404/500. */
	private DefaultServiceImpl lookup(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		String className = services.getProperty(name);
		if (className == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No service " + name);
			return null;
		}
		try {
			return (DefaultServiceImpl) Class.forName(className.trim()).newInstance();
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Service " + name + " (" + className + ") cannot be loaded", e);
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Service " + name + " is not available: " + e);
			return null;
		}
	}

	private void fail(HttpServletRequest req, HttpServletResponse resp, RuntimeException e) throws IOException {
		LOGGER.log(Level.SEVERE, "Service " + req.getPathInfo() + " failed", e);
		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
	}

	private static void answer(HttpServletResponse resp, Response response) throws IOException {
		JSONArray rows = new JSONArray();
		for (TypedMap row : response.getRows()) {
			rows.add(row.toJSON());
		}
		resp.setContentType("application/json");
		resp.setCharacterEncoding("UTF-8");
		resp.getWriter().write(rows.serialize());
	}

	private static String read(HttpServletRequest req) throws IOException {
		StringBuilder sb = new StringBuilder();
		java.io.Reader reader = new java.io.InputStreamReader(req.getInputStream(), "UTF-8");
		char[] buf = new char[8192];
		for (int n; (n = reader.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		return sb.toString();
	}

	private static TypedMap toRow(Map<?, ?> values) {
		TypedMap row = new TypedMap();
		for (Map.Entry<?, ?> e : values.entrySet()) {
			row.put(String.valueOf(e.getKey()), e.getValue());
		}
		return row;
	}

	private static Map<String, Object> parameters(HttpServletRequest req) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
			parameters.put(e.getKey(), e.getValue()[0]);
		}
		return parameters;
	}

	/** Header names as sent, looked up without regard to case. */
	private static Map<String, Object> headers(HttpServletRequest req) {
		Map<String, Object> headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		for (Enumeration<String> names = req.getHeaderNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			headers.put(name, req.getHeader(name));
		}
		return headers;
	}
}
